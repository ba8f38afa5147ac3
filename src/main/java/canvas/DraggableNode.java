/*
 * Declares the contract for an object drawn on the canvas. Such an object can be selected,
 * hit-tested against a mouse event, resized and styled with a fill and a border. It is described
 * by a DTO and animated between two DTO states, or on entry and exit.
 */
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
  String getObjectId();
  void setSelected(boolean selected);
  boolean isSelected();
  boolean hitTest(MouseEvent e, Point2D screenCoords);
  DraggableObjectDto getDto();
  /**
   * Returns a list, so one change between two DTO states may yield several animations.
   */
  List<Animation> buildTransitions(DraggableObjectDto previous, DraggableObjectDto current, Duration duration, int subTimes);
  Animation createExitAnimation(Duration duration);
  Animation createEnterAnimation(Duration duration);
  void setMode(EditMode mode);
  Node getNode();
  void setBounds(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite);
  /**
   * Takes the same parameters as setBounds, so the same proposed change can be checked and then
   * applied.
   */
  boolean fitsBounds(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite);
  boolean isShapeVisible();
  Color getColor();
  double getShapeOpacity();
  boolean hasStroke();
  double getStrokeWidth();
  EditMode getMode();
  void applyFill(Paint value, double width, boolean change);
  void applyBorder(Paint value, double width, boolean change);
  void clearRecordedMotion();
  AnchorPoint anchorFor(String type);
  void connectAnchor(String type, AnchorPoint anchor);
  void setScale(double scale);
}
