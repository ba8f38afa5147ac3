/*
 * Draws a draggable ellipse on a slide whose geometry lives in four edge coordinates (left, top,
 * right, bottom) that the four corner anchors are built on. The JavaFX ellipse's center and radii
 * are bindings over those edges, and the base class's center follows the ellipse, so moving
 * corners is how every method here reshapes or moves it. Dragging one corner updates its two
 * neighbours to keep the box rectangular and snaps a nearly round ellipse into a circle. The shape
 * converts to and from DraggableEllipseDto, and animations, group detachment and bounds changes
 * all work by setting corner centers from a target center and radii.
 */
package app.animation;

import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import anchor.AnchorPoint;
import anchor.AnchorType;
import anchor.CanvasPoint;
import canvas.SlideDocument;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.MoveTo;
import javafx.util.Duration;
import javafx.util.Pair;

public final class EllipseShape extends DraggableObject {

    /**
     * Drawn node whose center and radii are bound in the constructor, so they are only changed
     * through the edge properties and corners.
     */
    private final Ellipse ellipse;

    /**
     * Corner handles, shown only while the shape is selected; each corner is built on one
     * horizontal and one vertical edge property, e.g. this one on leftX and topY.
     */
    private final AnchorPoint upperLeft;

    private final AnchorPoint upperRight;

    private final AnchorPoint lowerLeft;

    private final AnchorPoint lowerRight;

    /**
     * Edge coordinates of the bounding box, shared by the two corners on that edge and read by the
     * ellipse bindings below.
     */
    private final DoubleProperty leftX;

    private final DoubleProperty topY;

    private final DoubleProperty rightX;

    private final DoubleProperty bottomY;

    public EllipseShape(SlideDocument handler, double centerX, double centerY, double radiusX, double radiusY) {
        this.handler = handler;
        // Edges come from center and radius: center (100,50) with radii (40,20) gives left 60, top
        // 30, right 140, bottom 70.
        this.leftX = new SimpleDoubleProperty(centerX - radiusX);
        this.topY = new SimpleDoubleProperty(centerY - radiusY);
        this.rightX = new SimpleDoubleProperty(centerX + radiusX);
        this.bottomY = new SimpleDoubleProperty(centerY + radiusY);
        this.upperLeft = new AnchorPoint(AnchorType.UPPER_LEFT, this, Color.PALEGREEN, leftX, topY);
        this.upperLeft.visibleProperty().bind(super.selected);
        this.upperRight = new AnchorPoint(AnchorType.UPPER_RIGHT, this, Color.TOMATO, rightX, topY);
        this.upperRight.visibleProperty().bind(super.selected);
        this.lowerLeft = new AnchorPoint(AnchorType.LOWER_LEFT, this, Color.PALEGREEN, leftX, bottomY);
        this.lowerLeft.visibleProperty().bind(super.selected);
        this.lowerRight = new AnchorPoint(AnchorType.LOWER_RIGHT, this, Color.TOMATO, rightX, bottomY);
        this.lowerRight.visibleProperty().bind(super.selected);
        // The center marker is placed once from the current edges here and is not bound to them in
        // this constructor.
        this.centerMarker = new CanvasPoint(this, Color.LIGHTYELLOW, leftX.get() + (rightX.get() - leftX.get()) / 2,
                topY.get() + (bottomY.get() - topY.get()) / 2);
        this.centerMarker.visibleProperty().bind(super.selected);
        // Recomputed whenever either horizontal edge changes; with left 60 and right 140 the
        // center is 60 + 80/2 = 100.
        DoubleBinding elliseCenterX = new DoubleBinding() {
            {
                super.bind(leftX, rightX);
            }

            @Override
            protected final double computeValue() {
                return leftX.get() + (rightX.get() - leftX.get()) / 2;
            }
        };
        DoubleBinding elliseCenterY = new DoubleBinding() {
            {
                super.bind(topY, bottomY);
            }

            @Override
            protected final double computeValue() {
                return topY.get() + (bottomY.get() - topY.get()) / 2;
            }
        };
        // Half the box width, so the 60..140 box gives a horizontal radius of 40.
        DoubleBinding elliseRadiusX = new DoubleBinding() {
            {
                super.bind(leftX, rightX);
            }

            @Override
            protected final double computeValue() {
                return (rightX.get() - leftX.get()) / 2;
            }
        };
        DoubleBinding elliseRadiusY = new DoubleBinding() {
            {
                super.bind(topY, bottomY);
            }

            @Override
            protected final double computeValue() {
                return (bottomY.get() - topY.get()) / 2;
            }
        };
        this.ellipse = new Ellipse();
        this.ellipse.centerXProperty().bind(elliseCenterX);
        this.ellipse.centerYProperty().bind(elliseCenterY);
        this.ellipse.radiusXProperty().bind(elliseRadiusX);
        this.ellipse.radiusYProperty().bind(elliseRadiusY);
        // Lets base-class logic read the live ellipse center rather than a stored copy.
        super.centerX.bind(ellipse.centerXProperty());
        super.centerY.bind(ellipse.centerYProperty());
        // The ellipse is added first so the corner handles and center marker are drawn on top of
        // it.
        super.getChildren().addAll(this.ellipse, this.upperLeft, this.upperRight, this.lowerLeft, this.lowerRight,
                super.centerMarker);
        // Runs after the children exist so the base view setup sees the whole group.
        super.initView();
        super.linkedNode = this;
        super.setId(UUID.randomUUID().toString());
    }

    @Override
    public final AnchorPoint resize(Object target, double newCenterX, double newCenterY, double sceneX, double sceneY) {
        // The dragged corner's two neighbours take its new x or y, and the opposite corner stays
        // put; dragging lowerLeft to (x,y) moves upperLeft's x and lowerRight's y.
        if (target == lowerLeft) {
            this.upperLeft.setCenterX(newCenterX);
            this.lowerRight.setCenterY(newCenterY);
        } else if (target == lowerRight) {
            this.upperRight.setCenterX(newCenterX);
            this.lowerLeft.setCenterY(newCenterY);
        } else if (target == upperLeft) {
            this.upperRight.setCenterY(newCenterY);
            this.lowerLeft.setCenterX(newCenterX);
        } else if (target == upperRight) {
            this.upperLeft.setCenterY(newCenterY);
            this.lowerRight.setCenterX(newCenterX);
        }
        // A yellow center marker signals that the two radii are equal, i.e. the shape is a circle.
        if (this.ellipse.getRadiusX() == this.ellipse.getRadiusY()) {
            this.centerMarker.setStroke(Color.YELLOW);
        } else if (isNear(this.ellipse.getRadiusX(), this.ellipse.getRadiusY())) {
            // nearly round: snap the vertical radius so the ellipse becomes a circle
            double delta = (this.ellipse.getRadiusX() - this.ellipse.getRadiusY()) * 2;
            this.centerMarker.setStroke(Color.YELLOW);
            this.lowerRight.setCenterY(this.lowerRight.getCenterY() + delta);
            this.lowerLeft.setCenterY(this.lowerLeft.getCenterY() + delta);
        } else {
            this.centerMarker.setStroke(Color.LIGHTYELLOW);
        }
        // Corner bookkeeping is done; the base class decides which anchor to report.
        return super.resize(target, newCenterX, newCenterY, sceneX, sceneY);
    }

    @Override
    public final void dragEnded(boolean isPivot) {
        super.dragEnded(isPivot);
        // A pivot drag keeps the marker colour; any other drag end restores the non-circle colour.
        if (!isPivot) {
            this.centerMarker.setStroke(Color.LIGHTYELLOW);
        }
    }

    @Override
    public final DraggableObjectDto getDto() {
        // Captures the current center and radii; the base class then writes the fields common to
        // all shapes.
        final DraggableEllipseDto dto = new DraggableEllipseDto(this.ellipse.getCenterX(), this.ellipse.getCenterY(),
                this.ellipse.getRadiusX(), this.ellipse.getRadiusY());
        super.writeTo(dto);
        return dto;
    }

    @Override
    public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time, int subTimes) {
        final ArrayList<Animation> tls = new ArrayList<>();
        if (dto instanceof DraggableEllipseDto) {
            // The base result holds the shared key values and extra transitions on its key side,
            // and an optional path transition and rotation timeline on its value side.
            Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = super
                    .buildBaseTransitions(preDod, dto, time, subTimes);
            List<KeyValue> keyValueList = base.getKey().getKey();
            if (base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }
            PathTransition pathTransition = base.getValue().getKey();
            Timeline rotateTransition = base.getValue().getValue();
            DraggableEllipseDto edto = (DraggableEllipseDto) dto;
            List<KeyValue> keyValuePosList = new ArrayList<>();
            // Corner key values are added only when the target center or radii differ from the
            // current ones; each corner target is center ± radius, so (100,50) with radii (40,20)
            // sends upperLeft to (60,30).
            if (this.ellipse.getCenterX() != edto.getCenterX() || this.ellipse.getCenterY() != edto.getCenterY()
                    || this.ellipse.getRadiusX() != edto.getRadiusX() || this.ellipse.getRadiusY() != edto.getRadiusY()) {
                keyValuePosList.add(new KeyValue(this.upperLeft.centerXProperty(), edto.getCenterX() - edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.upperLeft.centerYProperty(), edto.getCenterY() - edto.getRadiusY()));
                keyValuePosList.add(new KeyValue(this.upperRight.centerXProperty(), edto.getCenterX() + edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.upperRight.centerYProperty(), edto.getCenterY() - edto.getRadiusY()));
                keyValuePosList.add(new KeyValue(this.lowerLeft.centerXProperty(), edto.getCenterX() - edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.lowerLeft.centerYProperty(), edto.getCenterY() + edto.getRadiusY()));
                keyValuePosList.add(new KeyValue(this.lowerRight.centerXProperty(), edto.getCenterX() + edto.getRadiusX()));
                keyValuePosList.add(new KeyValue(this.lowerRight.centerYProperty(), edto.getCenterY() + edto.getRadiusY()));
            }
            // A path transition takes precedence over the rotation, and either one replaces the
            // corner key values; those join the shared timeline only when neither exists.
            if (pathTransition == null) {
                if (rotateTransition != null) {
                    tls.add(rotateTransition);
                } else {
                    keyValueList.addAll(keyValuePosList);
                }
            } else {
                tls.add(pathTransition);
            }
            // No timeline is built if there is nothing to interpolate; its single frame ends at
            // the scaled duration and then applies the target paint as border when stroke is 1,
            // otherwise as fill.
            if (keyValueList.size() > 0) {
                Timeline animation = new Timeline(
                        new KeyFrame(super.scaleDuration(time, subTimes),
                                event -> {
                                    if (dto.getStroke() == 1) {
                                        super.applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                                    } else {
                                        super.applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                                    }
                                },
                                keyValueList.toArray(new KeyValue[0])));
                // Cycle count and frame duration both come from the same subTimes scaling in the
                // base class.
                animation.setCycleCount(super.scaleCycles(subTimes));
                tls.add(animation);
            }
        }
        return tls;
    }

    @Override
    protected final void onAnimationEnd(DraggableObjectDto dto) {
        super.onAnimationEnd(dto);
        // Base cleanup always runs; the geometry reset below only applies to ellipse DTOs.
        if (!(dto instanceof DraggableEllipseDto)) {
            return;
        }
        DraggableEllipseDto edto = (DraggableEllipseDto) dto;
        // Offsets and transforms left on the ellipse node are dropped first, so its final position
        // is carried only by the corner coordinates set next.
        this.ellipse.setTranslateX(0);
        this.ellipse.setTranslateY(0);
        this.ellipse.getTransforms().clear();
        this.upperLeft.setCenterX(edto.getCenterX() - edto.getRadiusX());
        this.upperLeft.setCenterY(edto.getCenterY() - edto.getRadiusY());
        this.upperRight.setCenterX(edto.getCenterX() + edto.getRadiusX());
        this.upperRight.setCenterY(edto.getCenterY() - edto.getRadiusY());
        this.lowerLeft.setCenterX(edto.getCenterX() - edto.getRadiusX());
        this.lowerLeft.setCenterY(edto.getCenterY() + edto.getRadiusY());
        this.lowerRight.setCenterX(edto.getCenterX() + edto.getRadiusX());
        this.lowerRight.setCenterY(edto.getCenterY() + edto.getRadiusY());
    }

    @Override
    protected final void detachGroup(Group group) {
        // Without a group the center is mapped to the ellipse's parent; with a group the same
        // local point is mapped through the group into the group's parent.
        Point2D orbit = this.ellipse.localToParent(this.ellipse.getCenterX(), this.ellipse.getCenterY());
        if (group != null) {
            orbit = group.localToParent(this.ellipse.getCenterX(), this.ellipse.getCenterY());
        }
        // Radii are reused unchanged, and onAnimationEnd both clears the node's transforms and
        // moves the corners to the mapped center.
        final DraggableEllipseDto dto = new DraggableEllipseDto(orbit.getX(), orbit.getY(), this.ellipse.getRadiusX(),
                this.ellipse.getRadiusY());
        this.onAnimationEnd(dto);
    }

    public static EllipseShape create(SlideDocument handler, DraggableEllipseDto dto) {
        // Geometry comes from the constructor; readFrom then copies the remaining common fields
        // from the DTO.
        EllipseShape ellipse = new EllipseShape(handler, dto.getCenterX(), dto.getCenterY(), dto.getRadiusX(),
                dto.getRadiusY());
        ellipse.readFrom(dto);
        return ellipse;
    }

    @Override
    public final void setBounds(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // Composite moves shift every corner by the same delta; otherwise the ellipse is
        // re-centred keeping its radii, e.g. center (200,100) with radii (40,20) puts upperLeft at
        // (160,80).
        if (composite) {
            this.upperLeft.setCenterX(this.upperLeft.getCenterX() + changeX);
            this.upperLeft.setCenterY(this.upperLeft.getCenterY() + changeY);
            this.upperRight.setCenterX(this.upperRight.getCenterX() + changeX);
            this.upperRight.setCenterY(this.upperRight.getCenterY() + changeY);
            this.lowerLeft.setCenterX(this.lowerLeft.getCenterX() + changeX);
            this.lowerLeft.setCenterY(this.lowerLeft.getCenterY() + changeY);
            this.lowerRight.setCenterX(this.lowerRight.getCenterX() + changeX);
            this.lowerRight.setCenterY(this.lowerRight.getCenterY() + changeY);
        } else {
            double radiusX = ellipse.getRadiusX();
            double radiusY = ellipse.getRadiusY();
            this.upperLeft.setCenterX(newCenterX - radiusX);
            this.upperLeft.setCenterY(newCenterY - radiusY);
            this.upperRight.setCenterX(newCenterX + radiusX);
            this.upperRight.setCenterY(newCenterY - radiusY);
            this.lowerLeft.setCenterX(newCenterX - radiusX);
            this.lowerLeft.setCenterY(newCenterY + radiusY);
            this.lowerRight.setCenterX(newCenterX + radiusX);
            this.lowerRight.setCenterY(newCenterY + radiusY);
        }
    }

    @Override
    public final boolean fitsBounds(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        // Only the upper-left handle is checked, against the left and top canvas edges, using the
        // handle's outer edge (center minus handle radius).
        if (composite) {
            // A composite shift is allowed when the handle edge lands exactly on 0.
            if (this.upperLeft.getCenterX() - this.upperLeft.getRadius() + changeX < 0
                    || this.upperLeft.getCenterY() - this.upperLeft.getRadius() + changeY < 0) {
                return false;
            }
        } else {
            // A new center fits only when both left and top clearances are strictly positive:
            // center x 50, radius 40 and handle radius 10 gives 0, which is rejected.
            if (newCenterX - this.ellipse.getRadiusX() - this.upperLeft.getRadius() > 0
                    && newCenterY - this.ellipse.getRadiusY() - this.upperLeft.getRadius() > 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final AnchorPoint anchorFor(String type) {
        // Matches on the enum constant name; any unmatched name gives null, and a null type throws
        // on the equals call.
        if (type.equals(AnchorType.UPPER_LEFT.name())) {
            return this.upperLeft;
        } else if (type.equals(AnchorType.UPPER_RIGHT.name())) {
            return this.upperRight;
        } else if (type.equals(AnchorType.LOWER_LEFT.name())) {
            return this.lowerLeft;
        } else if (type.equals(AnchorType.LOWER_RIGHT.name())) {
            return this.lowerRight;
        }
        return null;
    }

    @Override
    public final void connectAnchor(String type, AnchorPoint anchor) {
        // Binds the named corner's center to another anchor; unmatched names change nothing.
        if (type.equals(AnchorType.UPPER_LEFT.name())) {
            this.upperLeft.bindCenterTo(anchor);
        } else if (type.equals(AnchorType.UPPER_RIGHT.name())) {
            this.upperRight.bindCenterTo(anchor);
        } else if (type.equals(AnchorType.LOWER_LEFT.name())) {
            this.lowerLeft.bindCenterTo(anchor);
        } else if (type.equals(AnchorType.LOWER_RIGHT.name())) {
            this.lowerRight.bindCenterTo(anchor);
        }
    }

    @Override
    final Pair<XYDto, AnchorPoint> alignPoint(double sceneX, double sceneY) {
        XYDto xy;
        // Candidates are tried in order, ellipse center first and then each corner, all in scene
        // coordinates; the first snap wins and a center snap returns no anchor.
        if ((xy = super.snapPoint(this.ellipse.localToScene(this.ellipse.getCenterX(), this.ellipse.getCenterY()),
                sceneX, sceneY)) != null) {
            return new Pair<>(xy, null);
        } else if ((xy = super.snapPoint(
                this.upperLeft.localToScene(this.upperLeft.getCenterX(), this.upperLeft.getCenterY()), sceneX,
                sceneY)) != null) {
            return new Pair<>(xy, this.upperLeft);
        } else if ((xy = super.snapPoint(
                this.upperRight.localToScene(this.upperRight.getCenterX(), this.upperRight.getCenterY()), sceneX,
                sceneY)) != null) {
            return new Pair<>(xy, this.upperRight);
        } else if ((xy = super.snapPoint(
                this.lowerLeft.localToScene(this.lowerLeft.getCenterX(), this.lowerLeft.getCenterY()), sceneX,
                sceneY)) != null) {
            return new Pair<>(xy, this.lowerLeft);
        } else if ((xy = super.snapPoint(
                this.lowerRight.localToScene(this.lowerRight.getCenterX(), this.lowerRight.getCenterY()), sceneX,
                sceneY)) != null) {
            return new Pair<>(xy, this.lowerRight);
        }
        // No candidate snapped.
        return null;
    }

    @Override
    public final void setScale(double scale) {
        super.setScale(scale);
        // Handle radius scales from a base of 10, so scale 1.5 gives 15.
        this.upperLeft.setRadius(scale * 10.0);
        this.upperRight.setRadius(scale * 10.0);
        this.lowerLeft.setRadius(scale * 10.0);
        this.lowerRight.setRadius(scale * 10.0);
    }

    @Override
    protected final void showCanvas() {
        super.showCanvas();
        // The scribe canvas covers the bounding box from the upper-left corner, sized as right
        // minus left by bottom minus top.
        super.scribeCanvas.setLayoutX(this.upperLeft.getCenterX());
        super.scribeCanvas.setLayoutY(this.upperLeft.getCenterY());
        super.scribeCanvas.setWidth(this.upperRight.getCenterX() - this.upperLeft.getCenterX());
        super.scribeCanvas.setHeight(this.lowerLeft.getCenterY() - this.upperLeft.getCenterY());
    }

    @Override
    protected final Point2D startPoint() {
        return new Point2D(this.upperLeft.getCenterX(), this.upperLeft.getCenterY());
    }

    @Override
    protected final boolean supportsScribe() {
        return true;
    }

    @Override
    protected final List<javafx.scene.shape.Path> scribePaths() {
        // Traces the full outline with two large, clockwise half-ellipse arcs from the leftmost
        // point to the rightmost and back, every point shifted by 64 in x and y; cx 100, cy 50, rx
        // 40 starts at (124,114) and the first arc ends at (204,114).
        double cx = this.ellipse.getCenterX();
        double cy = this.ellipse.getCenterY();
        double rx = this.ellipse.getRadiusX();
        double ry = this.ellipse.getRadiusY();
        ArcTo arcTo = new ArcTo();
        arcTo.setX(cx + rx + 64.0);
        arcTo.setY(cy + 64.0);
        arcTo.setSweepFlag(true);
        arcTo.setLargeArcFlag(true);
        arcTo.setRadiusX(rx);
        arcTo.setRadiusY(ry);
        arcTo.setXAxisRotation(0);
        ArcTo arcTo2 = new ArcTo();
        arcTo2.setX(cx - rx + 64.0);
        arcTo2.setY(cy + 64.0);
        arcTo2.setSweepFlag(true);
        arcTo2.setLargeArcFlag(true);
        arcTo2.setRadiusX(rx);
        arcTo2.setRadiusY(ry);
        arcTo2.setXAxisRotation(0);
        return Collections.singletonList(new javafx.scene.shape.Path(new MoveTo(cx - rx + 64.0, cy + 64.0), arcTo,
                arcTo2));
    }

    @Override
    public final Node getNode() {
        // Returns only the ellipse, not the group with its handles and marker.
        return this.ellipse;
    }

}
