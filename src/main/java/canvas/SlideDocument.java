package canvas;

import anchor.AnchorType;

import action.ActionType;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.slide.SlideView;

import java.io.File;
import java.util.Set;

import javafx.scene.paint.Color;

public interface SlideDocument {
  void putEntry(String id, ActionType type);
  void bindPair(String parentName, AnchorType parentType, String childName, AnchorType childType);
  Set<AnchorBindDto> getAnchors();
  SlideView getSlide();
  void save();
  void setSlide(SlideView slide);
  void setZoom(double zoom);
  void setOffset(double x, double y);
  double getZoom();
  void setSlideWithRefresh(SlideView slide, boolean force);
  void setFlags(boolean hasUndo, boolean hasRedo, boolean hasTitle);
  void refresh();
  void setDirty(boolean dirty);
  void close();
  void undo();
  void redo();
  void clear2();
  void setTitle2(String title);
  SlideView duplicateSlide(SlideView slide);
  void load(File file);
  void saveAs(File file);
  void setIndex(int idx);
  int getCount();
  Color getBackgroundColor();
}
