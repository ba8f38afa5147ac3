/*
 * Draws a straight segment on a slide whose two endpoints live in four shared DoubleProperty
 * values: the Line node is bound to them, the two end anchors are built from them, and the
 * inherited center is bound to their midpoint. Dragging an anchor runs resize, which snaps nearly
 * vertical or horizontal lines straight before the base class handles the drag. For playback,
 * getDto captures the endpoints, buildTransitions animates the anchor centers toward a target DTO,
 * and onAnimationEnd or detachGroup then places the anchors at final coordinates and clears any
 * transform left on the line.
 */
package app.animation;

import com.jalderel.animation.paint.dto.DraggableLineDto;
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
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * A resizable line, which can be dragged and resized
 */
public final class DraggableLine extends DraggableObject {
    /** The node to use to render the actual line */
    private final Line line;

    // Intermediate anchors
    /** Upper left anchor*/
    private final AnchorPoint upperLeftAnchor;
    /** Lower right anchor */
    private final AnchorPoint lowerRightAnchor;
    // Properties of intermediate anchors
    private final DoubleProperty startX;
    /**
     * Together with startX, these hold the line's two endpoints; the same property objects go to
     * the anchors and are bound into the Line node.
     */
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;

    /**
     * C'tor
     * @param handler The handler whose canvas contains this DraggableLine.
     */
    public DraggableLine(final SlideDocument handler,
                  final DoubleProperty startX, final DoubleProperty startY,
                  final DoubleProperty endX, final DoubleProperty endY) {
        // Sets the canvas handler
        this.handler = handler;
        // Sets the main X and Y properties
        this.startX = startX;
        // The caller's properties are kept as given, not copied, so whoever created them shares
        // the line's geometry.
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        // Instantiates the associated anchors
        upperLeftAnchor = new AnchorPoint(AnchorType.UPPER_LEFT, this, Color.PALEGREEN,
                startX, startY);
        // Each anchor is shown only while the line is selected, because its visibility stays bound
        // to the selected property.
        upperLeftAnchor.visibleProperty().bind(selected);
        lowerRightAnchor = new AnchorPoint(AnchorType.LOWER_RIGHT, this, Color.TOMATO,
                endX, endY);
        lowerRightAnchor.visibleProperty().bind(selected);
        // The end anchor is created with TOMATO and then given a light gray fill here.
        lowerRightAnchor.setFill(Color.LIGHTGRAY);
        // Central marker placed at the middle of the line
        centerMarker = new CanvasPoint(this, Color.LIGHTYELLOW,
                startX.get() + (endX.get() - startX.get()) / 2.0, startY.get() + (endY.get() - startY.get()) / 2.0);
        // The marker starts at the current midpoint; the midpoint bindings below keep the
        // inherited center in step with later moves.
        centerMarker.visibleProperty().bind(selected);
        // Binds the line rendering node to the endpoint properties
        line = new Line();
        // Binding rather than setting makes the rendered line follow every later change of the
        // four endpoint properties.
        line.startXProperty().bind(this.startX);
        line.startYProperty().bind(this.startY);
        line.endXProperty().bind(this.endX);
        line.endYProperty().bind(this.endY);

        // Binds the center to the middle of the line
        final DoubleBinding rectCenterX = new DoubleBinding(){
            {
                // Binding both x properties makes this value recompute whenever either endpoint
                // moves.
                super.bind(startX, endX);
            }
            @Override
            protected final double computeValue() {
                // The midpoint is start plus half the span, e.g. start 10 and end 30 give 10 + 20
                // / 2 = 20; this also holds when end is less than start.
                return startX.get() + (endX.get() - startX.get()) / 2.0;
            }
        };
        final DoubleBinding rectCenterY = new DoubleBinding(){
            {
                super.bind(startY, endY);
            }
            @Override
            protected final double computeValue() {
                return startY.get() + (endY.get() - startY.get()) / 2.0;
            }
        };
        // Binding the center here keeps it on the midpoint, so centerX and centerY must not be set
        // directly afterwards.
        centerX.bind(rectCenterX);
        centerY.bind(rectCenterY);

        // Adds all of the child elements to the container
        getChildren().addAll(line, upperLeftAnchor, lowerRightAnchor, centerMarker);

        // Initializes the view
        initView();
        // Links the node to this object
        linkedNode = this;
        // Sets a random ID
        setId(UUID.randomUUID().toString());
    }

    /** @see DraggableObject#resize(Object, double, double, double, double) */
    @SuppressWarnings("WeakerAccess")
    @Override
    public final AnchorPoint resize(final Object anchor, final double newCenterX, final double newCenterY,
                              final double sceneX, final double sceneY) {
        // If the line is already exactly vertical or horizontal, the marker is highlighted and no
        // snapping is applied.
        if(line.getStartX() == line.getEndX() || line.getStartY() == line.getEndY()) {
            centerMarker.setStroke(Color.YELLOW);
        } else {
            // When isNear reports the coordinates as close, the end anchor is shifted by the gap
            // so the line lands exactly straight; e.g. start x 100 with the anchor at 103 gives
            // diff -3, moving it to 100.
            final boolean nearlyVertical = isNear(line.getStartX(), line.getEndX());
            final boolean nearlyHorizontal = isNear(line.getStartY(), line.getEndY());
            if(!nearlyVertical && !nearlyHorizontal) {
                // A line that is clearly diagonal gets the normal marker color, undoing any
                // earlier highlight.
                centerMarker.setStroke(Color.LIGHTYELLOW);
            } else {
                centerMarker.setStroke(Color.YELLOW);
                if(nearlyVertical) {
                    final double diff = line.getStartX() - line.getEndX();
                    lowerRightAnchor.setCenterX(lowerRightAnchor.getCenterX() + diff);
                }
                if(nearlyHorizontal) {
                    final double diff = line.getStartY() - line.getEndY();
                    lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + diff);
                }
            }
        }
        // Snapping happens before the base resize, so that call sees the adjusted end anchor.
        return super.resize(anchor, newCenterX, newCenterY, sceneX, sceneY);
    }

    /** @see DraggableObject#dragEnded(boolean) */
    @Override
    public final void dragEnded(final boolean isPivot) {
        super.dragEnded(isPivot);
        // The highlight from resize is cleared only for a non-pivot drag; a pivot drag keeps the
        // marker color as it is.
        if(!isPivot) {
            centerMarker.setStroke(Color.LIGHTYELLOW);
        }
    }

    /** @see DraggableObject#getDto() */
    @Override
    public final DraggableObjectDto getDto() {
        // The DTO is built from the current endpoint values; writeTo then adds the state held by
        // the base class.
        final DraggableLineDto dto = new DraggableLineDto(startX.get(), startY.get(), endX.get(), endY.get());
        writeTo(dto);
        return dto;
    }

    /** @see DraggableObject#buildTransitions(DraggableObjectDto, DraggableObjectDto, Duration, int) */
    @Override
    public final List<Animation> buildTransitions(DraggableObjectDto preDod, final DraggableObjectDto dto,
                                 final Duration time, final int subTimes) {
        final ArrayList<Animation> tls = new ArrayList<>();
        // A target DTO that is not a line DTO yields an empty list, so nothing is animated.
        if(dto instanceof DraggableLineDto) {
            final Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> base = buildBaseTransitions(preDod, dto, time, subTimes);
            final List<KeyValue> keyValueList = base.getKey().getKey();
            if(base.getKey().getValue() != null) {
                // Any extra transitions from the base step are added first.
                tls.addAll(base.getKey().getValue());
            }
            final PathTransition pathTransition = base.getValue().getKey();
            final Timeline rotateTransition = base.getValue().getValue();
            final DraggableLineDto ldto = (DraggableLineDto) dto;
            // Line moved
            final List<KeyValue> keyValuePosList = new ArrayList<>();
            // Key values are made only if at least one endpoint differs; they drive the anchor
            // centers, which carry the line with them.
            if (line.getStartX() != ldto.getStartX()
                    || line.getStartY() != ldto.getStartY()
                    || line.getEndX() != ldto.getEndX()
                    || line.getEndY() != ldto.getEndY()) {
                keyValuePosList.add(new KeyValue(upperLeftAnchor.centerXProperty(), ldto.getStartX()));
                keyValuePosList.add(new KeyValue(upperLeftAnchor.centerYProperty(), ldto.getStartY()));
                keyValuePosList.add(new KeyValue(lowerRightAnchor.centerXProperty(), ldto.getEndX()));
                keyValuePosList.add(new KeyValue(lowerRightAnchor.centerYProperty(), ldto.getEndY()));
            }
            // A path transition wins over a rotation; the endpoint key values join the shared
            // timeline only when neither exists, and the final endpoints are then set by
            // onAnimationEnd.
            if (pathTransition == null) {
                if (rotateTransition != null) {
                    tls.add(rotateTransition);
                } else {
                    keyValueList.addAll(keyValuePosList);
                }
            } else {
                tls.add(pathTransition);
            }
            // With no key values at all, no timeline is made.
            if(keyValueList.size() > 0) {
                final Timeline animation = new Timeline(
                        new KeyFrame(scaleDuration(time, subTimes),
                        event -> {
                            // When the key frame is reached, a stroke flag of 1 applies the DTO
                            // paint as a border, and any other value applies it as a fill.
                            if(dto.getStroke() == 1) {
                                applyBorder(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                            } else {
                                applyFill(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
                            }
                        }, keyValueList.toArray(new KeyValue[0]))
                );
                // The timeline repeats scaleCycles(subTimes) times, each cycle lasting
                // scaleDuration(time, subTimes).
                animation.setCycleCount(scaleCycles(subTimes));
                tls.add(animation);
            }
        }
        return tls;
    }

    /** @see DraggableObject#onAnimationEnd(DraggableObjectDto) */
    @Override
    protected final void onAnimationEnd(final DraggableObjectDto dto) {
        super.onAnimationEnd(dto);
        // Base state is restored first; the line-specific reset runs only for a line DTO.
        if(!(dto instanceof DraggableLineDto)) {
            return;
        }
        final DraggableLineDto ldto = (DraggableLineDto) dto;
        // Translation and transforms are cleared so that, after a path or rotation transition,
        // only the anchor positions below place the line.
        line.setTranslateX(0.0);
        line.setTranslateY(0.0);
        line.getTransforms().clear();
        upperLeftAnchor.setCenterX(ldto.getStartX());
        upperLeftAnchor.setCenterY(ldto.getStartY());
        lowerRightAnchor.setCenterX(ldto.getEndX());
        lowerRightAnchor.setCenterY(ldto.getEndY());
    }

    /** @see DraggableObject#detachGroup(Group) */
    @Override
    protected final void detachGroup(final Group group) {
        Point2D upperLeftOrbit;
        Point2D lowerRightOrbit;

        // Each end is mapped to parent coordinates through the line; when a group is given, the
        // group's mapping replaces it.
        upperLeftOrbit = line.localToParent(upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY());
        if(group != null) {
            upperLeftOrbit = group.localToParent(upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY());
        }

        lowerRightOrbit = line.localToParent(lowerRightAnchor.getCenterX(), lowerRightAnchor.getCenterY());
        if(group != null) {
            lowerRightOrbit = group.localToParent(lowerRightAnchor.getCenterX(), lowerRightAnchor.getCenterY());
        }

        // Feeding the mapped points through onAnimationEnd clears the line's transforms and puts
        // the anchors at those points, keeping the line where it appeared.
        final DraggableLineDto dto = new DraggableLineDto(upperLeftOrbit.getX(), upperLeftOrbit.getY(),
                lowerRightOrbit.getX(), lowerRightOrbit.getY());
        onAnimationEnd(dto);
    }

    /**
     * Converts a DraggableLineDto type to a DraggableLine type.
     * @param handler The canvas handler to handle this object
     * @param dto     The DTO to use as a source to create the new DraggableLine
     * @return A new DraggableLine object
     */
    public static DraggableLine create(final SlideDocument handler, final DraggableLineDto dto) {
        // The DTO's endpoint properties are passed to the constructor, and readFrom then applies
        // the DTO to the new line.
        final DraggableLine created = new DraggableLine(handler, dto.getStartXProperty(), dto.getStartYProperty(),
                                dto.getEndXProperty(), dto.getEndYProperty());
        created.readFrom(dto);
        return created;
    }

    /** @see DraggableObject#setBounds(int, int, int, int, boolean) */
    @Override
    public final void setBounds(final int changeX, final int changeY, final int newCenterX, final int newCenterY,
                                final boolean composite) {
        // In a composite move both anchors shift by the same change, so length and direction are
        // kept.
        if(composite) {
            upperLeftAnchor.setCenterX(upperLeftAnchor.getCenterX() + changeX);
            upperLeftAnchor.setCenterY(upperLeftAnchor.getCenterY() + changeY);
            lowerRightAnchor.setCenterX(lowerRightAnchor.getCenterX() + changeX);
            lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + changeY);
        } else {
            // Otherwise the signed half-extents are kept and centered on the new point; e.g. a
            // line from (10,20) to (50,40) recentered at (100,100) runs from (80,90) to (120,110).
            final double radiusX = (line.getEndX() - line.getStartX()) / 2.0;
            final double radiusY = (line.getEndY() - line.getStartY()) / 2.0;
            upperLeftAnchor.setCenterX(newCenterX - radiusX);
            upperLeftAnchor.setCenterY(newCenterY - radiusY);
            lowerRightAnchor.setCenterX(newCenterX + radiusX);
            lowerRightAnchor.setCenterY(newCenterY + radiusY);
        }
    }

    /** @see DraggableObject#fitsBounds(int, int, int, int, boolean) */
    @Override
    public final boolean fitsBounds(final int changeX, final int changeY, final int newCenterX, final int newCenterY,
                                    final boolean composite) {
        // In a composite move only the upper left anchor is checked, and it must not go below zero
        // on either axis.
        if(composite) {
            return !(upperLeftAnchor.getCenterX() + changeX < 0) &&
                    !(upperLeftAnchor.getCenterY() + changeY < 0);
        } else {
            // Otherwise the new start, less the anchor radius, must stay above zero; e.g. radiusX
            // 20 and anchor radius 10 pass at center 31 but fail at 30.
            final double radiusX = (line.getEndX() - line.getStartX()) / 2.0;
            final double radiusY = (line.getEndY() - line.getStartY()) / 2.0;
            return newCenterX - radiusX - upperLeftAnchor.getRadius() > 0 &&
                    newCenterY - radiusY - upperLeftAnchor.getRadius() > 0;
        }
    }

    /** @see DraggableObject#anchorFor(String) */
    @Override
    public final AnchorPoint anchorFor(final String type) {
        // Anchors are matched by enum name; any other string gives null, and a null type throws
        // NullPointerException.
        if(type.equals(AnchorType.UPPER_LEFT.name())) {
            return upperLeftAnchor;
        } else if(type.equals(AnchorType.LOWER_RIGHT.name())) {
            return lowerRightAnchor;
        }
        return null;
    }

    /** @see DraggableObject#connectAnchor(String, AnchorPoint) */
    @Override
    public final void connectAnchor(final String type, final AnchorPoint anchor) {
        // An unrecognized type leaves both anchors unbound.
        if(type.equals(AnchorType.UPPER_LEFT.name())) {
            upperLeftAnchor.bindCenterTo(anchor);
        } else if(type.equals(AnchorType.LOWER_RIGHT.name())) {
            lowerRightAnchor.bindCenterTo(anchor);
        }
    }

    /** @see DraggableObject#alignPoint(double, double) */
    @Override
    final Pair<XYDto, AnchorPoint> alignPoint(final double sceneX, final double sceneY) {
        XYDto xy;
        // The midpoint is tried first, then the upper left anchor, then the lower right; the first
        // point snapPoint accepts wins.
        Point2D c = line.localToScene(line.getStartX() + (line.getEndX() - line.getStartX()) / 2.0,
                line.getStartY() + (line.getEndY() - line.getStartY()) / 2.0);
        if((xy = snapPoint(c, sceneX, sceneY)) != null) {
            // A midpoint match returns no anchor, which tells the caller no endpoint was hit.
            return new Pair<>(xy, null);
        }
        c = upperLeftAnchor.localToScene(upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY());
        if((xy = snapPoint(c, sceneX, sceneY)) != null) {
            return new Pair<>(xy, upperLeftAnchor);
        }
        c = lowerRightAnchor.localToScene(lowerRightAnchor.getCenterX(), lowerRightAnchor.getCenterY());
        if((xy = snapPoint(c, sceneX, sceneY)) != null) {
            return new Pair<>(xy, lowerRightAnchor);
        }
        return null;
    }

    /** @see DraggableObject#setScale(double) */
    @Override
    public final void setScale(final double scale) {
        super.setScale(scale);
        // Only the two end anchors are resized here, to ten times the scale, e.g. 1.5 gives radius
        // 15.
        upperLeftAnchor.setRadius(scale * 10);
        lowerRightAnchor.setRadius(scale * 10);
    }

    /** @see DraggableObject#showCanvas() */
    @Override
    protected final void showCanvas() {
        super.showCanvas();

        // The scribe canvas covers the line's bounding box whatever the endpoint order; e.g.
        // (50,80) to (10,20) gives origin (10,20) and size 40 by 60, and a horizontal line gives
        // height 0.
        scribeCanvas.setLayoutX(Math.min(line.getStartX(), line.getEndX()));
        scribeCanvas.setLayoutY(Math.min(line.getStartY(), line.getEndY()));

        scribeCanvas.setWidth(Math.abs(line.getEndX() - line.getStartX()));
        scribeCanvas.setHeight(Math.abs(line.getEndY() - line.getStartY()));
    }

    /** @see DraggableObject#startPoint() */
    @Override
    protected final Point2D startPoint() {
        // The top-left corner of the bounding box is taken from the anchor centers, so it does not
        // depend on which end comes first.
        return new Point2D(Math.min(upperLeftAnchor.getCenterX(), lowerRightAnchor.getCenterX()),
                Math.min(upperLeftAnchor.getCenterY(), lowerRightAnchor.getCenterY()));
    }

    /**
     * Returns true if this class supports drawing with a pen
     * @return true
     */
    @Override
    protected final boolean supportsScribe() { return true; }

    /**
     * Returns the list of paths associated with scribe events.
     * @return A path that draws a straight line
     */
    @Override
    protected final List<Path> scribePaths() {
        // A single path runs from the upper left anchor to the lower right one; both ends get the
        // same offset of 64 on each axis, so the path keeps the line's length and direction.
        return Collections.singletonList(new Path(new MoveTo(upperLeftAnchor.getCenterX() + 64, upperLeftAnchor.getCenterY() + 64),
                    new LineTo(lowerRightAnchor.getCenterX() + 64, lowerRightAnchor.getCenterY() + 64)));
    }

    /** @see DraggableObject#getNode()  */
    @Override
    public final Node getNode() {
        // The bare Line node is returned, not this group with its anchors and marker.
        return line;
    }
}
