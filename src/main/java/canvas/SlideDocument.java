/*
 * Declares the operations of a slide presentation as a whole: adding, deleting and switching
 * slides, playback and recording, undo and redo, and anchor bindings between objects. It also
 * covers timing and sub-animation count, voice and background-music files, and the background
 * color.
 */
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
  /**
   * Has the same signature as bindPair in BoundsEditor, pairing two objects' anchors by object id
   * and anchor type.
   */
  void bindPair(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType);
  Set<AnchorBindDto> getAnchors();
  SlideView addSlide();
  void deleteCurrentSlide();
  void deleteSlide(SlideView slide);
  void setDuration(double duration);
  void setScrollPosition(double vvalue, double hvalue);
  double getDuration();
  void setSlideWithRefresh(SlideView slide, boolean refresh);
  void play(boolean first, boolean looping, boolean autoSave);
  void stop();
  void slidePlayed(boolean first);
  void startRecording();
  void stopRecording();
  void undo();
  void redo();
  void restoreObject(String id);
  SlideView previousSlide(SlideView slide);
  void setVoice(File file);
  void setBackgroundMusic(File file);
  void setSubAnimationTimes(int times);
  int getSubAnimationTimes();
  Color getBackgroundColor();
}
