/*
 * Draws a draggable rectangle whose four corners are anchor handles built on four shared
 * coordinate properties: startX/startY for the upper-left and endX/endY for the lower-right. The
 * rectangle node, its center and the base class's centerX/centerY are all bindings over those
 * properties, so anything that moves an anchor also reshapes the rectangle. Resizing,
 * bound-setting and animation end all work by setting anchor centers. Snapshots go out through
 * DraggableRectangleDto, and animations built from one dto are finished by onAnimationEnd, which
 * puts the corners at the dto's coordinates.
 */
package app.animation;

import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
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
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * Attached with four anchors as its children.
 */
public final class RectangleShape extends DraggableObject {

    /**
     * The visible shape; its position and size are bound, so it is never set directly.
     */
    private final Rectangle      rectangle;

    /**
     * The four corner handles; each pair sharing a row or column is built on the same start or end
     * property.
     */
    private final AnchorPoint    upperLeftAnchor;
    private final AnchorPoint    upperRightAnchor;
    private final AnchorPoint    lowerLeftAnchor;
    private final AnchorPoint    lowerRightAnchor;

    /**
     * Corner coordinates passed in by the creator; create passes the dto's own properties, so both
     * objects refer to the same properties.
     */
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;


    public RectangleShape(
            SlideDocument handler,
            DoubleProperty startX,
            DoubleProperty startY,
            DoubleProperty endX,
            DoubleProperty endY
    ) {
        // Stores the owning document in the inherited handler field before the anchors are built.
        this.handler = handler;

        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;

        // Each anchor takes the x and y property of its corner and is only shown while the shape
        // is selected.
        upperLeftAnchor = new AnchorPoint(AnchorType.UPPER_LEFT, this, Color.PALEGREEN, startX, startY);
        upperLeftAnchor.visibleProperty().bind(selected);
        upperRightAnchor = new AnchorPoint(AnchorType.UPPER_RIGHT, this, Color.TOMATO, endX, startY);
        upperRightAnchor.visibleProperty().bind(selected);
        lowerLeftAnchor = new AnchorPoint(AnchorType.LOWER_LEFT, this, Color.PALEGREEN, startX, endY);
        lowerLeftAnchor.visibleProperty().bind(selected);
        lowerRightAnchor = new AnchorPoint(AnchorType.LOWER_RIGHT, this, Color.TOMATO, endX, endY);
        lowerRightAnchor.visibleProperty().bind(selected);

        // Width is endX minus startX with no clamping, e.g. startX 30 and endX 130 give 100; it
        // goes negative if the end lies left of the start.
        final DoubleBinding rectWidth = new DoubleBinding() {
            {
                super.bind(RectangleShape.this.startX, RectangleShape.this.endX);
            }

            @Override
            protected final double computeValue() {
                return RectangleShape.this.endX.get() - RectangleShape.this.startX.get();
            }
        };
        final DoubleBinding rectHeight = new DoubleBinding() {
            {
                super.bind(RectangleShape.this.startY, RectangleShape.this.endY);
            }

            @Override
            protected final double computeValue() {
                return RectangleShape.this.endY.get() - RectangleShape.this.startY.get();
            }
        };

        // The marker starts at the midpoint of the current coordinates, e.g. start (0,0) and end
        // (100,60) place it at (50,30).
        centerMarker = new CanvasPoint(
                this,
                Color.LIGHTYELLOW,
                startX.get() + (endX.get() - startX.get()) / 2,
                startY.get() + (endY.get() - startY.get()) / 2
        );
        centerMarker.visibleProperty().bind(selected);

        // Binding x, y, width and height makes the rectangle follow every anchor change with no
        // listener code.
        rectangle = new Rectangle();
        rectangle.xProperty().bind(startX);
        rectangle.yProperty().bind(startY);
        rectangle.widthProperty().bind(rectWidth);
        rectangle.heightProperty().bind(rectHeight);

        // Midpoint bindings feed the inherited centerX/centerY, so the center always tracks the
        // corners.
        final DoubleBinding rectCenterX = new DoubleBinding() {
            {
                super.bind(RectangleShape.this.startX, RectangleShape.this.endX);
            }

            @Override
            protected final double computeValue() {
                return RectangleShape.this.startX.get() + (RectangleShape.this.endX.get() - RectangleShape.this.startX.get()) / 2;
            }
        };
        final DoubleBinding rectCenterY = new DoubleBinding() {
            {
                super.bind(RectangleShape.this.startY, RectangleShape.this.endY);
            }

            @Override
            protected final double computeValue() {
                return RectangleShape.this.startY.get() + (RectangleShape.this.endY.get() - RectangleShape.this.startY.get()) / 2;
            }
        };

        centerX.bind(rectCenterX);
        centerY.bind(rectCenterY);

        // Anchors and the marker are added after the rectangle so they draw on top of it.
        getChildren().addAll(
                rectangle,
                upperLeftAnchor,
                upperRightAnchor,
                lowerLeftAnchor,
                lowerRightAnchor,
                centerMarker
        );

        // initView runs only after the children exist, since it may read them.
        initView();

        linkedNode = this;

        // A fresh random id is assigned on every construction, so two shapes made from one dto
        // still get different ids.
        setId(UUID.randomUUID().toString());
    }

    /**
     * Moves the corners that share a row or column with the dragged corner, checks whether the
     * result is close to a square, then lets the base class finish the move and pick the returned
     * anchor.
     */
    @Override
    public final AnchorPoint resize(
            final Object target,
            final double newCenterX,
            final double newCenterY,
            final double sceneX,
            final double sceneY
    ) {
        // The lower-left corner shares its x with the upper-left and its y with the lower-right,
        // so exactly those two coordinates follow it; the other branches pair corners the same
        // way.
        if (target == lowerLeftAnchor) {
            upperLeftAnchor.setCenterX(newCenterX);
            lowerRightAnchor.setCenterY(newCenterY);
        } else if (target == lowerRightAnchor) {
            upperRightAnchor.setCenterX(newCenterX);
            lowerLeftAnchor.setCenterY(newCenterY);
        } else if (target == upperLeftAnchor) {
            upperRightAnchor.setCenterY(newCenterY);
            lowerLeftAnchor.setCenterX(newCenterX);
        } else if (target == upperRightAnchor) {
            upperLeftAnchor.setCenterY(newCenterY);
            lowerRightAnchor.setCenterX(newCenterX);
        }

        // snap to a square when width and height are nearly equal
        if (rectangle.getWidth() == rectangle.getHeight()) {
            centerMarker.setStroke(Color.YELLOW);
        } else if (isNear(rectangle.getWidth(), rectangle.getHeight())) {
            // If width is 100 and height is 97, diff is 3 and both lower corners move down by 3.
            // Because they are built on endY, the height grows to 100.
            final double diff = rectangle.getWidth() - rectangle.getHeight();

            centerMarker.setStroke(Color.YELLOW);

            lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + diff);
            lowerLeftAnchor.setCenterY(lowerLeftAnchor.getCenterY() + diff);
        } else {
            centerMarker.setStroke(Color.LIGHTYELLOW);
        }

        // The base class still sees the original target and coordinates after the adjustments
        // above.
        return super.resize(target, newCenterX, newCenterY, sceneX, sceneY);
    }

    /**
     * Restores the marker's normal color once a non-pivot drag ends, clearing the square highlight
     * set during resize.
     */
    @Override
    public final void dragEnded(final boolean isPivot) {
        super.dragEnded(isPivot);

        if (!isPivot) {
            centerMarker.setStroke(Color.LIGHTYELLOW);
        }
    }

    /**
     * Returns the rectangle alone rather than this group with its anchors.
     */
    @Override
    public final Node getNode() {
        return rectangle;
    }

    /**
     * Snapshots the current coordinates into a new dto; writeTo then adds the attributes kept by
     * the base class.
     */
    @Override
    public final DraggableObjectDto getDto() {
        final DraggableRectangleDto dto = new DraggableRectangleDto(
                startX.get(),
                startY.get(),
                endX.get(),
                endY.get()
        );
        writeTo(dto);

        return dto;
    }

    /**
     * Returns an empty list when the target dto is not a rectangle. Otherwise it merges the base
     * transitions with corner key values and one timeline that applies border or fill at its end.
     */
    @Override
    public final List<Animation> buildTransitions(
            final DraggableObjectDto preDod,
            final DraggableObjectDto dto,
            final Duration time,
            final int subTimes
    ) {
        final ArrayList<Animation> tls = new ArrayList<>();

        if (!(dto instanceof DraggableRectangleDto)) {

            return tls;
        }

        final Pair<
                Pair<List<KeyValue>, List<Transition>>,
                Pair<PathTransition, Timeline>
                > base = buildBaseTransitions(preDod, dto, time, subTimes);
        final List<KeyValue> keyValueList = base.getKey().getKey();

        if (base.getKey().getValue() != null) {
            tls.addAll(base.getKey().getValue());
        }

        final PathTransition pathTransition = base.getValue().getKey();
        final Timeline rotateTransition = base.getValue().getValue();
        final DraggableRectangleDto rdto = (DraggableRectangleDto) dto;

        final List<KeyValue> keyValuePosList = new ArrayList<>();

        // Corner key values are only built when at least one coordinate differs from the target;
        // identical coordinates add nothing.
        if (startX.get() != rdto.getStartX()
                || startY.get() != rdto.getStartY()
                || endX.get() != rdto.getEndX()
                || endY.get() != rdto.getEndY()) {
            keyValuePosList.add(new KeyValue(upperLeftAnchor.centerXProperty(), rdto.getStartX()));
            keyValuePosList.add(new KeyValue(upperLeftAnchor.centerYProperty(), rdto.getStartY()));
            keyValuePosList.add(new KeyValue(upperRightAnchor.centerXProperty(), rdto.getEndX()));
            keyValuePosList.add(new KeyValue(upperRightAnchor.centerYProperty(), rdto.getStartY()));
            keyValuePosList.add(new KeyValue(lowerLeftAnchor.centerXProperty(), rdto.getStartX()));
            keyValuePosList.add(new KeyValue(lowerLeftAnchor.centerYProperty(), rdto.getEndY()));
            keyValuePosList.add(new KeyValue(lowerRightAnchor.centerXProperty(), rdto.getEndX()));
            keyValuePosList.add(new KeyValue(lowerRightAnchor.centerYProperty(), rdto.getEndY()));
        }

        // A path transition takes priority, then a rotation. Only when neither exists are the
        // corner key values animated, and in the other cases onAnimationEnd places the corners
        // instead.
        if (pathTransition == null) {
            if (rotateTransition != null) {
                tls.add(rotateTransition);
            } else {
                keyValueList.addAll(keyValuePosList);
            }
        } else {
            tls.add(pathTransition);
        }

        // With no key values at all, no timeline is created and the border or fill update is not
        // scheduled.
        if (keyValueList.size() > 0) {
            final Timeline animation = new Timeline(
                    new KeyFrame(
                            scaleDuration(time, subTimes),
                            event -> {
                                // A stroke value of 1 applies the paint as a border; any other
                                // value applies it as a fill.
                                if (dto.getStroke() == 1) {
                                    applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                                } else {
                                    applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                                }
                            },
                            keyValueList.toArray(new KeyValue[0])
                    )
            );
            // The single key frame lasts scaleDuration(time, subTimes) and repeats
            // scaleCycles(subTimes) times.
            animation.setCycleCount(scaleCycles(subTimes));
            tls.add(animation);
        }

        return tls;
    }

    /**
     * Finishes an animation by clearing the translation and transforms that path or rotate
     * transitions leave on the rectangle, then placing each corner at the dto's coordinates.
     */
    @Override
    protected final void onAnimationEnd(final DraggableObjectDto dto) {
        super.onAnimationEnd(dto);

        if (!(dto instanceof DraggableRectangleDto)) {

            return;
        }

        final DraggableRectangleDto rdto = (DraggableRectangleDto) dto;

        // Translation is reset before the corners move, so the new coordinates are not offset by
        // an earlier path transition.
        rectangle.setTranslateX(0);
        rectangle.setTranslateY(0);
        rectangle.getTransforms().clear();
        upperLeftAnchor.setCenterX(rdto.getStartX());
        upperLeftAnchor.setCenterY(rdto.getStartY());
        upperRightAnchor.setCenterX(rdto.getEndX());
        upperRightAnchor.setCenterY(rdto.getStartY());
        lowerLeftAnchor.setCenterX(rdto.getStartX());
        lowerLeftAnchor.setCenterY(rdto.getEndY());
        lowerRightAnchor.setCenterX(rdto.getEndX());
        lowerRightAnchor.setCenterY(rdto.getEndY());
    }

    /**
     * Keeps the shape where it appears when it leaves a group by turning its center into the
     * enclosing coordinates and rebuilding the corners around that point.
     */
    @Override
    protected final void detachGroup(final Group group) {
        // When a group is given, its mapping replaces the rectangle's own one. Example: center
        // (50,40) mapped to (150,140) with width 100 and height 60 yields start (100,110) and end
        // (200,170).
        Point2D orbit = rectangle.localToParent(centerX.get(), centerY.get());

        if (group != null) {
            orbit = group.localToParent(centerX.get(), centerY.get());
        }

        final DraggableRectangleDto dto = new DraggableRectangleDto(
                orbit.getX() - rectangle.getWidth() / 2,
                orbit.getY() - rectangle.getHeight() / 2,
                orbit.getX() + rectangle.getWidth() / 2,
                orbit.getY() + rectangle.getHeight() / 2
        );

        // Reuses onAnimationEnd, so transforms are cleared and all four corners are set in one
        // place.
        onAnimationEnd(dto);
    }

    /**
     * Builds the shape on the dto's own coordinate properties, then readFrom applies the dto's
     * remaining attributes.
     */
    public static RectangleShape create(final SlideDocument handler, final DraggableRectangleDto dto) {
        final RectangleShape shape = new RectangleShape(
                handler,
                dto.getStartXProperty(),
                dto.getStartYProperty(),
                dto.getEndXProperty(),
                dto.getEndYProperty()
        );
        shape.readFrom(dto);

        return shape;
    }

    /**
     * In composite mode every corner shifts by (changeX, changeY). Otherwise the rectangle is
     * recentered on the new center at its current size; e.g. width 100, height 60 and center
     * (200,150) give corners from (150,120) to (250,180).
     */
    @Override
    public final void setBounds(
            final int changeX,
            final int changeY,
            final int newCenterX,
            final int newCenterY,
            final boolean composite
    ) {
        if (composite) {
            upperLeftAnchor.setCenterX(upperLeftAnchor.getCenterX() + changeX);
            upperLeftAnchor.setCenterY(upperLeftAnchor.getCenterY() + changeY);

            upperRightAnchor.setCenterX(upperRightAnchor.getCenterX() + changeX);
            upperRightAnchor.setCenterY(upperRightAnchor.getCenterY() + changeY);

            lowerLeftAnchor.setCenterX(lowerLeftAnchor.getCenterX() + changeX);
            lowerLeftAnchor.setCenterY(lowerLeftAnchor.getCenterY() + changeY);

            lowerRightAnchor.setCenterX(lowerRightAnchor.getCenterX() + changeX);
            lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + changeY);

            return;
        }

        // Half extents are read before any corner moves, because each move changes the bound width
        // and height.
        final double w = rectangle.getWidth() / 2;
        final double h = rectangle.getHeight() / 2;

        upperLeftAnchor.setCenterX(newCenterX - w);
        upperLeftAnchor.setCenterY(newCenterY - h);

        upperRightAnchor.setCenterX(newCenterX + w);
        upperRightAnchor.setCenterY(newCenterY - h);

        lowerLeftAnchor.setCenterX(newCenterX - w);
        lowerLeftAnchor.setCenterY(newCenterY + h);

        lowerRightAnchor.setCenterX(newCenterX + w);
        lowerRightAnchor.setCenterY(newCenterY + h);
    }

    /**
     * Checks whether a move would keep the upper-left corner inside the positive quadrant; only
     * that corner is tested.
     */
    @Override
    public final boolean fitsBounds(
            final int changeX,
            final int changeY,
            final int newCenterX,
            final int newCenterY,
            final boolean composite
    ) {
        // Composite moves allow zero and only reject a negative coordinate after adding the
        // change.
        if (composite) {
            if (upperLeftAnchor.getCenterX() + changeX < 0 || upperLeftAnchor.getCenterY() + changeY < 0) {

                return false;
            }

            return true;
        }

        final double w = rectangle.getWidth() / 2;
        final double h = rectangle.getHeight() / 2;

        // Non-composite moves also subtract the anchor radius and need a strictly positive result.
        // Width 100, center x 60 and radius 10 give 60-50-10 = 0, which is rejected.
        if (newCenterX - w - upperLeftAnchor.getRadius() > 0 && newCenterY - h - upperLeftAnchor.getRadius() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Maps an AnchorType name to its corner; any other string returns null. A null type throws,
     * because equals is called on it.
     */
    @Override
    public final AnchorPoint anchorFor(final String type) {
        if (type.equals(AnchorType.UPPER_LEFT.name())) {
            return upperLeftAnchor;
        } else if (type.equals(AnchorType.UPPER_RIGHT.name())) {
            return upperRightAnchor;
        } else if (type.equals(AnchorType.LOWER_LEFT.name())) {
            return lowerLeftAnchor;
        } else if (type.equals(AnchorType.LOWER_RIGHT.name())) {
            return lowerRightAnchor;
        }

        return null;
    }

    /**
     * Binds the named corner's center to another anchor; an unknown name changes nothing.
     */
    @Override
    public final void connectAnchor(final String type, final AnchorPoint anchor) {
        if (type.equals(AnchorType.UPPER_LEFT.name())) {
            upperLeftAnchor.bindCenterTo(anchor);
        } else if (type.equals(AnchorType.UPPER_RIGHT.name())) {
            upperRightAnchor.bindCenterTo(anchor);
        } else if (type.equals(AnchorType.LOWER_LEFT.name())) {
            lowerLeftAnchor.bindCenterTo(anchor);
        } else if (type.equals(AnchorType.LOWER_RIGHT.name())) {
            lowerRightAnchor.bindCenterTo(anchor);
        }
    }

    /**
     * Tries snapPoint on the rectangle center first and then on each corner in a fixed order; the
     * first non-null result wins. A center snap pairs with a null anchor, and null means nothing
     * snapped.
     */
    @Override
    final Pair<XYDto, AnchorPoint> alignPoint(
            final double sceneX,
            final double sceneY
    ) {
        XYDto xy;

        // The center is computed from the rectangle's own bounds and converted to scene
        // coordinates so it compares with sceneX/sceneY.
        if ((xy = snapPoint(
                rectangle.localToScene(
                        rectangle.getX() + rectangle.getWidth() / 2,
                        rectangle.getY() + rectangle.getHeight() / 2
                ),
                sceneX,
                sceneY
        )) != null) {

            return new Pair<>(xy, null);
        }

        if ((xy = snapPoint(
                upperLeftAnchor.localToScene(
                        upperLeftAnchor.getCenterX(),
                        upperLeftAnchor.getCenterY()
                ),
                sceneX,
                sceneY
        )) != null) {

            return new Pair<>(xy, upperLeftAnchor);
        }
        if ((xy = snapPoint(
                upperRightAnchor.localToScene(
                        upperRightAnchor.getCenterX(),
                        upperRightAnchor.getCenterY()
                ),
                sceneX,
                sceneY
        )) != null) {

            return new Pair<>(xy, upperRightAnchor);
        }
        if ((xy = snapPoint(
                lowerLeftAnchor.localToScene(
                        lowerLeftAnchor.getCenterX(),
                        lowerLeftAnchor.getCenterY()
                ),
                sceneX,
                sceneY
        )) != null) {

            return new Pair<>(xy, lowerLeftAnchor);
        }
        if ((xy = snapPoint(
                lowerRightAnchor.localToScene(
                        lowerRightAnchor.getCenterX(),
                        lowerRightAnchor.getCenterY()
                ),
                sceneX,
                sceneY
        )) != null) {

            return new Pair<>(xy, lowerRightAnchor);
        }

        return null;
    }

    /**
     * Anchor radius scales from a base of 10, e.g. scale 1.5 gives radius 15; fitsBounds uses this
     * radius.
     */
    @Override
    public final void setScale(final double scale) {
        super.setScale(scale);

        upperLeftAnchor.setRadius(10 * scale);
        upperRightAnchor.setRadius(10 * scale);
        lowerLeftAnchor.setRadius(10 * scale);
        lowerRightAnchor.setRadius(10 * scale);
    }

    /**
     * After the base setup, the scribe canvas is placed and sized to cover the rectangle's bounds
     * exactly.
     */
    @Override
    protected final void showCanvas() {
        super.showCanvas();

        scribeCanvas.setLayoutX(rectangle.getX());
        scribeCanvas.setLayoutY(rectangle.getY());
        scribeCanvas.setWidth(rectangle.getWidth());
        scribeCanvas.setHeight(rectangle.getHeight());
    }

    /**
     * The upper-left corner serves as the shape's start point.
     */
    @Override
    protected final Point2D startPoint() {
        return new Point2D(upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY());
    }

    @Override
    protected final boolean supportsScribe() {
        return true;
    }

    /**
     * Returns one closed path that visits the corners clockwise from upper-left and returns to it,
     * with every point offset by 64.0 on both axes.
     */
    @Override
    protected final List<Path> scribePaths() {

        return Collections.singletonList(new Path(
                new MoveTo(upperLeftAnchor.getCenterX() + 64.0,
                        upperLeftAnchor.getCenterY() + 64.0),
                new LineTo(upperRightAnchor.getCenterX() + 64.0, upperRightAnchor.getCenterY() + 64.0),
                new LineTo(lowerRightAnchor.getCenterX() + 64.0, lowerRightAnchor.getCenterY() + 64.0),
                new LineTo(lowerLeftAnchor.getCenterX() + 64.0, lowerLeftAnchor.getCenterY() + 64.0),
                new LineTo(upperLeftAnchor.getCenterX() + 64.0, upperLeftAnchor.getCenterY() + 64.0)
        ));
    }
}
