package canvas;

import anchor.AnchorPoint;
import anchor.AnchorType;

public interface BoundsEditor {
  AnchorPoint resize(Object target, double x, double y, double w, double h);
  boolean isWithin(double x, double y);
  void attach(AnchorPoint anchor);
  void reset();
  String getTitle();
  void setEnabled(boolean enabled);
  void bindPair(String parentName, AnchorType parentType, String childName, AnchorType childType);
}
