/*
 * Builds a free-hand stroke on a slide from a list of points. Each kept point becomes a pair of
 * x/y properties that bind one path element and are handed to one AnchorPoint handle. The stroke's
 * center is derived from the extremes of those properties. The start and end anchors mark the
 * index range that rotation, shear and move edits act on, and the anchor dialog can split the
 * stroke or move those markers. getDto/fromDto save and restore anchor positions in list order.
 * buildTransitions and onAnimationEnd rely on that order to animate or snap anchors toward a
 * target DTO.
 */
package app.animation;

import anchor.AnchorPoint;
import anchor.AnchorType;
import anchor.CanvasPoint;
import action.ActionType;
import mode.EditMode;
import canvas.SlideDocument;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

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
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Shear;
import javafx.util.Duration;
import javafx.util.Pair;

public final class DraggableFreeDraw extends DraggableObject {

    private final Path path;
    private AnchorPoint startAnchor;
    private AnchorPoint endAnchor;

    private final List<AnchorPoint> anchors = new ArrayList<>();

    /**
     * allPaint false thins the input to every tenth point plus the last; fromDto, splitting and
     * merging pass true so their points are kept one for one.
     */
    public DraggableFreeDraw(SlideDocument handler, List<Point2D> points, boolean allPaint) {
        this.handler = handler;
        // Fewer than two points cannot form a MoveTo plus a LineTo, so the user sees a toast and
        // construction fails; internal callers check sizes above one before calling.
        if (points.size() < 2) {
            new Toast(bundle.getString("draggable.freedraw.exception.lackpath")).show();
            throw new IllegalArgumentException(bundle.getString("draggable.freedraw.exception.lackpath"));
        }
        List<Pair<DoubleProperty, DoubleProperty>> pointsProperties = new ArrayList<>();
        // Example with 25 input points and allPaint false: indices 0, 10, 20 and 24 survive,
        // giving 4 anchors and 4 path elements.
        for (int i = 0; i < points.size(); i++) {
            // keep every tenth point unless all points are painted; the last point is always kept
            if (!allPaint && i % 10 != 0 && i != points.size() - 1) {
                continue;
            }
            Point2D point = points.get(i);
            DoubleProperty xProperty = new SimpleDoubleProperty(point.getX());
            DoubleProperty yProperty = new SimpleDoubleProperty(point.getY());
            pointsProperties.add(new Pair<>(xProperty, yProperty));
        }

        // The coordinate properties are also gathered into arrays so the center bindings below can
        // depend on every point at once.
        DoubleProperty[] xProperties = new DoubleProperty[pointsProperties.size()];
        DoubleProperty[] yProperties = new DoubleProperty[pointsProperties.size()];
        List<PathElement> pathList = new ArrayList<>();
        for (int i = 0; i < pointsProperties.size(); i++) {
            DoubleProperty xProperty = pointsProperties.get(i).getKey();
            DoubleProperty yProperty = pointsProperties.get(i).getValue();
            xProperties[i] = xProperty;
            yProperties[i] = yProperty;
            // Only the first element is a MoveTo; every later one is a LineTo from the previous
            // point. Both branches bind the element to the same properties the anchor receives,
            // and both tie anchor visibility to the selection state.
            if (i == 0) {
                MoveTo corner = new MoveTo();
                corner.xProperty().bind(xProperty);
                corner.yProperty().bind(yProperty);
                AnchorPoint anchor = new AnchorPoint(AnchorType.PATH, this, Color.PALEGREEN, xProperty, yProperty);
                anchor.visibleProperty().bind(selected);
                anchors.add(anchor);
                pathList.add(corner);
            } else {
                LineTo corner = new LineTo();
                corner.xProperty().bind(xProperty);
                corner.yProperty().bind(yProperty);
                AnchorPoint anchor = new AnchorPoint(AnchorType.PATH, this, Color.PALEGREEN, xProperty, yProperty);
                anchor.visibleProperty().bind(selected);
                anchors.add(anchor);
                pathList.add(corner);
            }
        }

        // Initially the edit range spans the whole stroke, first anchor green and last anchor red.
        startAnchor = anchors.get(0);
        markStart(startAnchor);
        endAnchor = anchors.get(anchors.size() - 1);
        markEnd(endAnchor);
        // Center x is the midpoint of the smallest and largest x, recomputed whenever any x
        // property changes. Example: xs 10, 40, 30 give min 10, max 40, center 10 + 15 = 25.
        DoubleBinding bindingCenterX = new DoubleBinding() {
            { super.bind(xProperties); }
            @Override protected final double computeValue() {
                double min = Double.MAX_VALUE, max = 0;
                for (DoubleProperty p : xProperties) {
                    if (p.get() > max) { max = p.get(); }
                    if (p.get() < min) { min = p.get(); }
                }
                return min + (max - min) / 2;
            }
        };
        // Same midpoint rule as the x binding, applied to the y properties.
        DoubleBinding bindingCenterY = new DoubleBinding() {
            { super.bind(yProperties); }
            @Override protected final double computeValue() {
                double min = Double.MAX_VALUE, max = 0;
                for (DoubleProperty p : yProperties) {
                    if (p.get() > max) { max = p.get(); }
                    if (p.get() < min) { min = p.get(); }
                }
                return min + (max - min) / 2;
            }
        };

        centerX.bind(bindingCenterX);
        centerY.bind(bindingCenterY);

        // The marker receives the center values as they stand now rather than a binding;
        // onRecordPath moves it again in SHEER mode, and rotateBy uses its position as the pivot.
        centerMarker = new CanvasPoint(this, Color.LIGHTYELLOW, centerX.get(), centerY.get());
        centerMarker.visibleProperty().bind(selected);

        // Children are added path first, then anchors, then the marker, so the handles draw on top
        // of the line.
        path = new Path(pathList);
        getChildren().addAll(path);
        getChildren().addAll(anchors);
        getChildren().add(centerMarker);

        initView();
        // linkedNode is the node that split and merge remove from its parent, and the random id is
        // the key passed to handler.putEntry.
        linkedNode = this;
        setId(UUID.randomUUID().toString());
    }

    /**
     * Opens a blocking dialog for the clicked anchor with four choices: split the stroke at it,
     * make it the start marker, make it the end marker, or cancel.
     */
    @Override
    public final void anchorAction(AnchorPoint anchor) {
        Dialog<Boolean> dialog = new Dialog<>();
        Label message = new Label(bundle.getString("draggable.freedraw.anchor.action"));
        message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
        dialog.setTitle(message);
        Button deleteButton = new Button(bundle.getString("draggable.freedraw.anchor.action.delete"));
        deleteButton.setOnAction(event -> {
            // The first and last anchors cannot be deleted; the dialog just closes and the stroke
            // stays as it is.
            int index = anchors.indexOf(anchor);
            if (index <= 0 || index >= anchors.size() - 1) {
                dialog.hide();
                return;
            }
            // Deleting splits the stroke: points before the anchor form the head, points after it
            // form the tail. Example with 5 anchors and index 2: head and tail get 2 points each,
            // giving two strokes. With index 1 the head has only 1 point and is dropped.
            List<Point2D> head = new ArrayList<>();
            for (int i = 0; i < index; i++) {
                head.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
            }
            List<Point2D> tail = new ArrayList<>();
            for (int i = index + 1; i < anchors.size(); i++) {
                tail.add((new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY())));
            }
            List<DraggableFreeDraw> split = new ArrayList<>();
            // The size check keeps the constructor from throwing on a one-point piece.
            if (head.size() > 1) {
                split.add(new DraggableFreeDraw(handler, head, true));
            }
            if (tail.size() > 1) {
                split.add(new DraggableFreeDraw(handler, tail, true));
            }
            // The pieces take this stroke's place in its parent. Only AnchorPane and Group parents
            // are handled; with any other parent the scene is left unchanged.
            if (linkedNode.getParent() instanceof AnchorPane) {
                AnchorPane parent = (AnchorPane) linkedNode.getParent();
                parent.getChildren().remove(linkedNode);
                parent.getChildren().addAll(split);
            } else if (linkedNode.getParent() instanceof Group) {
                Group parent = (Group) linkedNode.getParent();
                parent.getChildren().remove(linkedNode);
                parent.getChildren().addAll(split);
            }
            // Pieces inherit this stroke's border color, stroke width and scale.
            for (DraggableFreeDraw free : split) {
                free.applyBorder(getColor(), getStrokeWidth(), true);
                free.setScale(scale);
            }
            // The removal of this stroke is recorded under its id before the dialog closes.
            handler.putEntry(getId(), ActionType.DELETE);
            dialog.hide();
        });
        // The two marker buttons only recolor and reassign start/end. Whether start precedes end
        // is checked later, when rotateBy or setBounds use them.
        Button sheerStartAnchor = new Button(bundle.getString("draggable.freedraw.anchor.action.start"));
        sheerStartAnchor.setOnAction(event -> {
            setEndpoint(anchor, true);
            dialog.hide();
        });
        Button sheerEndAnchor = new Button(bundle.getString("draggable.freedraw.anchor.action.end"));
        sheerEndAnchor.setOnAction(event -> {
            setEndpoint(anchor, false);
            dialog.hide();
        });
        Button cancelButton = new Button(bundle.getString("dialog.export.cancelbutton"));
        cancelButton.setOnAction(event -> dialog.hide());
        dialog.getButtons().addAll(deleteButton, sheerStartAnchor, sheerEndAnchor, cancelButton);
        dialog.showAndWait();
    }

    /**
     * The old marker goes back to the intermediate color before the new anchor is marked, so each
     * stroke shows one start and one end marker at a time.
     */
    private void setEndpoint(AnchorPoint anchor, boolean start) {
        if (start) {
            if (startAnchor != null) {
                markIntermediate(startAnchor);
            }
            markStart(anchor);
            startAnchor = anchor;
        } else {
            if (endAnchor != null) {
                markIntermediate(endAnchor);
            }
            markEnd(anchor);
            endAnchor = anchor;
        }
    }

    /**
     * The marker colors have their opacity halved so the path stays visible under a handle.
     */
    private static void markIntermediate(AnchorPoint anchor) {
        anchor.setFill(Color.PALEGREEN.deriveColor(1, 1, 1, 0.5));
    }

    private static void markStart(AnchorPoint anchor) {
        anchor.setFill(Color.GREEN.deriveColor(1, 1, 1, 0.5));
    }

    private static void markEnd(AnchorPoint anchor) {
        anchor.setFill(Color.RED.deriveColor(1, 1, 1, 0.5));
    }

    /**
     * Dots are written in anchor order; buildTransitions and onAnimationEnd match dots to anchors
     * by index, so that order must be kept. writeTo then fills in the shared properties.
     */
    @Override
    public final DraggableObjectDto getDto() {
        List<XYDto> dots = new ArrayList<>();
        for (AnchorPoint anchor : anchors) {
            dots.add(new XYDto(anchor.getCenterX(), anchor.getCenterY()));
        }
        DraggableFreeDrawDto dto = new DraggableFreeDrawDto(dots);
        writeTo(dto);
        return dto;
    }

    /**
     * Starts from the superclass's base animations: shared key values, extra transitions, an
     * optional path transition and an optional rotate timeline. It then adds anchor moves for this
     * stroke.
     */
    @Override
    public final List<Animation> buildTransitions(DraggableObjectDto preDod, DraggableObjectDto dto, Duration time, int subTimes) {
        ArrayList<Animation> tls = new ArrayList<>();
        if (dto instanceof DraggableFreeDrawDto) {
            Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildBaseTransitions(preDod, dto, time, subTimes);
            List<KeyValue> keyValueList = base.getKey().getKey();

            if (base.getKey().getValue() != null) {
                tls.addAll(base.getKey().getValue());
            }
            PathTransition pathTransition = base.getValue().getKey();
            Timeline rotateTransition = base.getValue().getValue();

            DraggableFreeDrawDto fddto = (DraggableFreeDrawDto) dto;
            List<KeyValue> keyValuePosList = new ArrayList<>();
            // dots is read by anchor index, so the target DTO must hold at least as many dots as
            // this stroke has anchors. Anchors already at their target produce no key values.
            List<XYDto> dots = fddto.getDots();
            for (int i = 0; i < anchors.size(); i++) {
                AnchorPoint anchor = anchors.get(i);
                XYDto dot = dots.get(i);
                if (anchor.getCenterX() == dot.getX() && anchor.getCenterY() == dot.getY()) {
                    continue;
                }
                keyValuePosList.add(new KeyValue(anchor.centerXProperty(), dot.getX()));
                keyValuePosList.add(new KeyValue(anchor.centerYProperty(), dot.getY()));
            }
            // Precedence: a path transition wins, otherwise a rotate timeline. Only when neither
            // exists are the anchor moves merged into the shared key values and animated. In every
            // case onAnimationEnd later snaps the anchors to the dots.
            if (pathTransition == null) {
                if (rotateTransition != null) {
                    tls.add(rotateTransition);
                } else {
                    keyValueList.addAll(keyValuePosList);
                }
            } else {
                tls.add(pathTransition);
            }
            // A single timeline carries the collected key values to one key frame at the scaled
            // duration. When the frame is reached it applies the target paint as a border when
            // stroke is 1 and as a fill otherwise.
            if (keyValueList.size() > 0) {
                Timeline animation = new Timeline(new KeyFrame(scaleDuration(time, subTimes), event -> {
                    if (dto.getStroke() == 1) {
                        applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    } else {
                        applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                    }
                }, keyValueList.toArray(new KeyValue[0])));
                animation.setCycleCount(scaleCycles(subTimes));
                tls.add(animation);
            }
        }
        return tls;
    }

    /**
     * Clears the translation and transforms that animations may have put on the path, then writes
     * the DTO positions into the anchors so the final shape lives in the anchor coordinates.
     */
    @Override
    protected final void onAnimationEnd(DraggableObjectDto dto) {
        super.onAnimationEnd(dto);
        if (!(dto instanceof DraggableFreeDrawDto)) {
            return;
        }
        DraggableFreeDrawDto fddto = (DraggableFreeDrawDto) dto;
        List<XYDto> dots = fddto.getDots();
        path.setTranslateX(0);
        path.setTranslateY(0);
        path.getTransforms().clear();
        for (int i = 0; i < anchors.size(); i++) {
            AnchorPoint anchor = anchors.get(i);
            XYDto dot = dots.get(i);
            if (anchor.getCenterX() == dot.getX() && anchor.getCenterY() == dot.getY()) {
                continue;
            }
            anchor.setCenterX(dot.getX());
            anchor.setCenterY(dot.getY());
        }
    }

    /**
     * The angle is cut to whole degrees before use: 12.7 becomes 12, and -12 when cockwise is
     * false. Only anchors from the start index to the end index rotate, around the center marker.
     */
    @Override
    protected final void rotateBy(boolean cockwise, double dAngle) {
        int angle = (int) dAngle;
        if (!cockwise) {
            angle = -angle;
        }
        int startIdx = anchors.indexOf(startAnchor);
        int endIdx = anchors.indexOf(endAnchor);
        // A start marker at or after the end marker leaves no valid range, so the user sees a
        // toast and nothing moves.
        if (startIdx >= endIdx) {
            new Toast(bundle.getString("draggable.freedraw.anchor.exception")).show();
            return;
        }
        // Coordinates are interleaved as x0, y0, x1, y1, and so on. Example: start 1 and end 3
        // give 3 points, so 6 doubles, with point i at slots 2i and 2i+1.
        double[] originalPoints = new double[(endIdx - startIdx + 1) << 1];
        for (int i = 0; i <= endIdx - startIdx; i++) {
            originalPoints[i << 1] = anchors.get(startIdx + i).getCenterX();
            originalPoints[(i << 1) + 1] = anchors.get(startIdx + i).getCenterY();
        }
        double[] rotatedPoints = new double[(endIdx - startIdx + 1) << 1];
        Rotate rotate = new Rotate(angle, centerMarker.getCenterX(), centerMarker.getCenterY());
        rotate.transform2DPoints(originalPoints, 0, rotatedPoints, 0, endIdx - startIdx + 1);
        for (int i = 0; i <= endIdx - startIdx; i++) {
            AnchorPoint anchor = anchors.get(startIdx + i);
            anchor.setCenterX(rotatedPoints[i << 1]);
            anchor.setCenterY(rotatedPoints[(i << 1) + 1]);
        }
        // The rotation is recorded under this stroke's id after the anchors move.
        handler.putEntry(getId(), ActionType.ROTATE);
    }

    /**
     * Converts each anchor to parent coordinates, through the group when one is given and
     * otherwise through the path. onAnimationEnd then moves the anchors there and clears the path
     * transforms.
     */
    @Override
    protected final void detachGroup(Group group) {
        List<XYDto> dots = new ArrayList<>();
        for (AnchorPoint anchor : anchors) {
            Point2D orbit = path.localToParent(anchor.getCenterX(), anchor.getCenterY());
            if (group != null) {
                orbit = group.localToParent(anchor.getCenterX(), anchor.getCenterY());
            }
            dots.add(new XYDto(orbit.getX(), orbit.getY()));
        }
        DraggableFreeDrawDto dto = new DraggableFreeDrawDto(dots);
        onAnimationEnd(dto);
    }

    /**
     * Rebuilds with allPaint true so every saved dot becomes an anchor again; readFrom then
     * restores the shared properties.
     */
    public static DraggableFreeDraw fromDto(SlideDocument handler, DraggableFreeDrawDto dto) {
        List<Point2D> points = new ArrayList<>();
        for (XYDto dot : dto.getDots()) {
            points.add(new Point2D(dot.getX(), dot.getY()));
        }
        DraggableFreeDraw freeDraw = new DraggableFreeDraw(handler, points, true);
        freeDraw.readFrom(dto);
        return freeDraw;
    }

    /**
     * In SHEER mode the range from start to end is rotated onto an axis, sheared a small fixed
     * step, and rotated back. Otherwise the range is simply moved by changeX and changeY.
     */
    @Override
    public final void setBounds(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        if (mode.equals(EditMode.SHEER)) {
            path.getTransforms().clear();
            Point2D d1, d2, d3, d4; // d1-d2 line change from d3-d4, results as sheer angle
            int axis;
            // Axis 1 (y) is used when the start-to-end line is more vertical than horizontal; a
            // tie or a flatter line picks axis 0 (x). d3-d4 is the axis-parallel reference through
            // the start anchor.
            if (Math.abs(startAnchor.getCenterX() - endAnchor.getCenterX()) < Math.abs(startAnchor.getCenterY() - endAnchor.getCenterY())) {
                axis = 1;
                d1 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
                d2 = new Point2D(endAnchor.getCenterX(), endAnchor.getCenterY());
                d3 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
                d4 = new Point2D(startAnchor.getCenterX(), endAnchor.getCenterY());
            } else {
                axis = 0;
                d1 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
                d2 = new Point2D(endAnchor.getCenterX(), endAnchor.getCenterY());
                d3 = new Point2D(startAnchor.getCenterX(), startAnchor.getCenterY());
                d4 = new Point2D(endAnchor.getCenterX(), startAnchor.getCenterY());
            }
            float angle, angle1, angle2;
            angle1 = (float) Math.atan2(d2.getY() - d1.getY(), d1.getX() - d2.getX());
            angle2 = (float) Math.atan2(d4.getY() - d3.getY(), d3.getX() - d4.getX());
            // Example: start (0,0), end (10,10) ties, so axis 0 and d4 = (10,0). angle1 =
            // atan2(10, -10) = 135 degrees, angle2 = atan2(0, -10) = 180 degrees, so the angle is
            // -45.
            angle = (float) Math.toDegrees(angle1 - angle2);

            int startIdx = anchors.indexOf(startAnchor);
            int endIdx = anchors.indexOf(endAnchor);
            if (startIdx >= endIdx) {
                new Toast(bundle.getString("draggable.freedraw.anchor.exception")).show();
                return;
            }
            double[] originalPoints = new double[(endIdx - startIdx + 1) << 1];
            for (int i = 0; i <= endIdx - startIdx; i++) {
                originalPoints[i << 1] = anchors.get(startIdx + i).getCenterX();
                originalPoints[(i << 1) + 1] = anchors.get(startIdx + i).getCenterY();
            }
            double[] rotatedPoints = new double[(endIdx - startIdx + 1) << 1];
            // Rotating about the start anchor leaves that anchor fixed, so it can serve as the
            // shear pivot right after.
            Rotate rotate = new Rotate(angle, startAnchor.getCenterX(), startAnchor.getCenterY());
            rotate.transform2DPoints(originalPoints, 0, rotatedPoints, 0, endIdx - startIdx + 1);
            for (int i = 0; i <= endIdx - startIdx; i++) {
                AnchorPoint anchor = anchors.get(startIdx + i);
                anchor.setCenterX(rotatedPoints[i << 1]);
                anchor.setCenterY(rotatedPoints[(i << 1) + 1]);
            }

            Shear shear = new Shear();
            shear.setPivotX(startAnchor.getCenterX());
            shear.setPivotY(startAnchor.getCenterY());
            // Only the sign of the drag counts: each call shears by 0.01 in that direction
            // whatever the size of the drag. A zero change leaves the shear as identity, so the
            // points are only rotated and rotated back.
            if (axis != 0) {
                // adjust axis y
                if (changeY > 0) {
                    shear.setY(0.01);
                } else if (changeY < 0) {
                    shear.setY(-0.01);
                }
            } else {
                // adjust axis x
                if (changeX > 0) {
                    shear.setX(0.01);
                } else if (changeX < 0) {
                    shear.setX(-0.01);
                }
            }
            // The anchors are read again after the first rotation, so the shear acts on the
            // aligned shape. For an x shear, x' = x + 0.01 * (y - pivotY).
            double[] copyOrigin = new double[(endIdx - startIdx + 1) << 1];
            for (int i = 0; i <= endIdx - startIdx; i++) {
                copyOrigin[i << 1] = anchors.get(startIdx + i).getCenterX();
                copyOrigin[(i << 1) + 1] = anchors.get(startIdx + i).getCenterY();
            }
            shear.transform2DPoints(copyOrigin, 0, copyOrigin, 0, endIdx - startIdx + 1);
            Rotate rotate2 = new Rotate(-angle, startAnchor.getCenterX(), startAnchor.getCenterY());
            rotate2.transform2DPoints(copyOrigin, 0, copyOrigin, 0, endIdx - startIdx + 1);
            for (int i = 0; i <= endIdx - startIdx; i++) {
                AnchorPoint anchor = anchors.get(startIdx + i);
                anchor.setCenterX(copyOrigin[i << 1]);
                anchor.setCenterY(copyOrigin[(i << 1) + 1]);
            }
        } else {
            // Plain moves shift only the anchors between the markers, inclusive; anchors outside
            // the range stay where they are.
            int startIdx = anchors.indexOf(startAnchor);
            int endIdx = anchors.indexOf(endAnchor);
            if (startIdx >= endIdx) {
                new Toast(bundle.getString("draggable.freedraw.anchor.exception")).show();
                return;
            }
            for (int i = startIdx; i <= endIdx; i++) {
                AnchorPoint anchor = anchors.get(i);
                anchor.setCenterX(anchor.getCenterX() + changeX);
                anchor.setCenterY(anchor.getCenterY() + changeY);
            }
        }
    }

    /**
     * Only in SHEER mode is the center marker moved to the current bound center.
     */
    @Override
    protected final void onRecordPath() {
        if (mode.equals(EditMode.SHEER)) {
            centerMarker.setCenterX(centerX.get());
            centerMarker.setCenterY(centerY.get());
        }
    }

    /**
     * Checks every anchor, not just the marked range. Example: an anchor at x 5 with changeX -6
     * would land at -1, so the move is refused.
     */
    @Override
    public final boolean fitsBounds(int changeX, int changeY, int newCenterX, int newCenterY, boolean composite) {
        for (AnchorPoint anchor : anchors) {
            if (anchor.getCenterX() + changeX < 0 || anchor.getCenterY() + changeY < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for every type.
     */
    @Override
    public final AnchorPoint anchorFor(String type) {
        return null;
    }

    @Override
    public final void connectAnchor(String type, AnchorPoint anchor) {
    }

    /**
     * Anchors are tried in list order, and the first one snapPoint accepts is returned with the
     * snapped point; null means none was close enough.
     */
    @Override
    final Pair<XYDto, AnchorPoint> alignPoint(double sceneX, double sceneY) {
        for (AnchorPoint anchor : anchors) {
            XYDto xy = snapPoint(anchor.localToScene(anchor.getCenterX(), anchor.getCenterY()), sceneX, sceneY);
            if (xy != null) {
                return new Pair<>(xy, anchor);
            }
        }
        return null;
    }

    /**
     * Handle radius follows the scale, for example 1.5 gives 15, and toFront keeps each handle
     * above the path after the radius change.
     */
    @Override
    public final void setScale(double scale) {
        super.setScale(scale);
        for (AnchorPoint anchor : anchors) {
            anchor.setRadius(scale * 10);
            anchor.toFront();
        }
    }

    /**
     * Joins only at endpoints, the first or last anchor of each stroke; any other pair returns
     * false and changes nothing.
     */
    public final boolean merge(DraggableFreeDraw target, AnchorPoint thisAnchor, AnchorPoint targetAnchor) {
        if ((thisAnchor == anchors.get(0) || thisAnchor == anchors.get(anchors.size() - 1))
                && (targetAnchor == target.anchors.get(0) || targetAnchor == target.anchors.get(target.anchors.size() - 1))) {
            List<Point2D> points = new ArrayList<>();

            // Each case orders the points so the two touching ends meet in the middle. Example:
            // this end to the target start gives this stroke in order followed by the target in
            // order. Start to start reverses this stroke first. The touching ends are both kept.
            if (thisAnchor == anchors.get(0) && targetAnchor == target.anchors.get(0)) {
                for (int i = anchors.size() - 1; i >= 0; i--) {
                    points.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
                }
                for (int i = 0; i < target.anchors.size(); i++) {
                    points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
                }
            } else if (thisAnchor == anchors.get(0) && targetAnchor == target.anchors.get(target.anchors.size() - 1)) {
                for (int i = 0; i < target.anchors.size(); i++) {
                    points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
                }
                for (int i = 0; i < anchors.size(); i++) {
                    points.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
                }
            } else if (thisAnchor == anchors.get(anchors.size() - 1) && targetAnchor == target.anchors.get(0)) {
                for (int i = 0; i < anchors.size(); i++) {
                    points.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
                }
                for (int i = 0; i < target.anchors.size(); i++) {
                    points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
                }
            } else if (thisAnchor == anchors.get(anchors.size() - 1) && targetAnchor == target.anchors.get(target.anchors.size() - 1)) {
                for (int i = 0; i < anchors.size(); i++) {
                    points.add(new Point2D(anchors.get(i).getCenterX(), anchors.get(i).getCenterY()));
                }
                for (int i = target.anchors.size() - 1; i >= 0; i--) {
                    points.add(new Point2D(target.anchors.get(i).getCenterX(), target.anchors.get(i).getCenterY()));
                }
            }
            // The joined stroke replaces this one in its parent and the target is removed. Both
            // old ids are recorded as deleted, and the new stroke takes this stroke's color, width
            // and scale.
            DraggableFreeDraw free = new DraggableFreeDraw(handler, points, true);
            if (target.getParent() instanceof AnchorPane) {
                ((AnchorPane) target.getParent()).getChildren().remove(target);
            } else if (target.getParent() instanceof Group) {
                ((Group) target.getParent()).getChildren().remove(target);
            }
            handler.putEntry(target.getId(), ActionType.DELETE);
            if (linkedNode.getParent() instanceof AnchorPane) {
                AnchorPane parent = (AnchorPane) linkedNode.getParent();
                parent.getChildren().remove(linkedNode);
                parent.getChildren().add(free);
            } else if (linkedNode.getParent() instanceof Group) {
                Group parent = (Group) linkedNode.getParent();
                parent.getChildren().remove(linkedNode);
                parent.getChildren().add(free);
            }
            handler.putEntry(getId(), ActionType.DELETE);
            free.applyBorder(getColor(), getStrokeWidth(), true);
            free.setScale(scale);
            return true;
        }
        return false;
    }

    /**
     * Sizes the scribe canvas to the bounding box of the anchors. Example: anchors (10,20) and
     * (50,5) give layout (10,5), width 40 and height 15.
     */
    @Override
    protected final void showCanvas() {
        super.showCanvas();
        double startX = Double.MAX_VALUE;
        double startY = Double.MAX_VALUE;
        double endX = 0;
        double endY = 0;
        for (AnchorPoint anchor : anchors) {
            if (anchor.getCenterX() < startX) {
                startX = anchor.getCenterX();
            }
            if (anchor.getCenterY() < startY) {
                startY = anchor.getCenterY();
            }
            if (anchor.getCenterX() > endX) {
                endX = anchor.getCenterX();
            }
            if (anchor.getCenterY() > endY) {
                endY = anchor.getCenterY();
            }
        }
        scribeCanvas.setLayoutX(startX);
        scribeCanvas.setLayoutY(startY);
        scribeCanvas.setWidth(endX - startX);
        scribeCanvas.setHeight(endY - startY);
    }

    @Override
    protected final Point2D startPoint() {
        double startX = Double.MAX_VALUE;
        double startY = Double.MAX_VALUE;
        for (AnchorPoint anchor : anchors) {
            if (anchor.getCenterX() < startX) {
                startX = anchor.getCenterX();
            }
            if (anchor.getCenterY() < startY) {
                startY = anchor.getCenterY();
            }
        }
        return new Point2D(startX, startY);
    }

    @Override
    protected final boolean supportsScribe() {
        return true;
    }

    /**
     * Builds a fresh path through the anchors, offset by 64 on both axes, rather than reusing the
     * displayed path. Returns null for fewer than two anchors.
     */
    @Override
    protected final List<Path> scribePaths() {
        if (anchors.size() < 2) {
            return null;
        }
        Path path = new Path(new MoveTo(anchors.get(0).getCenterX() + 64, anchors.get(0).getCenterY() + 64));
        for (int i = 1; i < anchors.size(); i++) {
            AnchorPoint anchor = anchors.get(i);
            path.getElements().add(new LineTo(anchor.getCenterX() + 64, anchor.getCenterY() + 64));
        }
        return Collections.singletonList(path);
    }

    @Override
    public final Node getNode() {
        return path;
    }
}
