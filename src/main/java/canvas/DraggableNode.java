package canvas;

import mode.EditMode;

import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;

import javafx.animation.Animation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Duration;

import anchor.AnchorPoint;

public interface DraggableNode {
  String getTitle();
  void setSelected(boolean selected);
  boolean isLocked();
  boolean hitTest(MouseEvent e, Point2D p);
  DraggableObjectDto getDto();
  List<Animation> buildTransitions(DraggableObjectDto previous, DraggableObjectDto current, Duration duration, int step);
  Animation createEnterAnimation(Duration duration);
  Animation createExitAnimation(Duration duration);
  void setHandler(EditMode handler);
  Node getNode();
  void setBounds(int x, int y, int w, int h, boolean animate);
  boolean fitsBounds(int x, int y, int w, int h, boolean animate);
  boolean isShapeVisible();
  Color getColor();
  double getShapeOpacity();
  boolean hasStroke();
  double getStrokeWidth();
  EditMode getHandler();
  void applyFill(Paint fill, double stroke, boolean animate);
  void applyBorder(Paint fill, double stroke, boolean animate);
  void clearSelection();
  AnchorPoint findChild(String id);
  void addChild(String id, AnchorPoint anchor);
  void setScale(double scale);
}
