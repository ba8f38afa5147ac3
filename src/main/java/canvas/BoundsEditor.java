/*
 * Declares what an editor of one object's bounds offers: resizing, dragging its center, anchor
 * actions and binding anchors across objects by id.
 */
package canvas;

import anchor.AnchorPoint;
import anchor.AnchorType;

public interface BoundsEditor {
  AnchorPoint resize(Object target, double newCenterX, double newCenterY, double sceneX, double sceneY);
  boolean dragCenter(double sceneX, double sceneY);
  void anchorAction(AnchorPoint anchor);
  void showSettingsDialog();
  String getObjectId();
  void dragEnded(boolean isPivot);
  void bindPair(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType);
}
