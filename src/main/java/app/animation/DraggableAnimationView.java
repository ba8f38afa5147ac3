/*
 * Shows an animation inside an on-canvas rectangle whose four corner anchors are built from the
 * dto's start and end coordinate properties. The constructor derives width, height and center
 * bindings from those properties and sizes a transparent scroll pane to them. The pane is a
 * viewport onto a large content pane that a hidden SlideContainer fills with the dto's slides.
 * Scroll offsets are written back into the dto and recorded as an INIT entry only while the view
 * is selected. A double-click dialog edits duration and scale, and playback is the container's
 * single timeline returned from buildTransitions.
 */
package app.animation;

import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideContainer;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import action.ActionType;
import anchor.AnchorPoint;
import anchor.AnchorType;
import anchor.CanvasPoint;
import canvas.SlideDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import javafx.util.Pair;

/**
 * 可拖动的动画
 */
public final class DraggableAnimationView extends DraggableObject {

    /**
     * Corner anchors are created from the dto's coordinate properties: left corners from startX,
     * right ones from endX, upper ones from startY and lower ones from endY.
     */
    private final AnchorPoint upperLeftAnchor;
    private final AnchorPoint upperRightAnchor;
    private final AnchorPoint lowerLeftAnchor;
    private final AnchorPoint lowerRightAnchor;

    /**
     * Taken straight from the dto rather than read once, so later changes to them move rootBox and
     * resize the scroll pane through the listeners and bindings set up in the constructor.
     */
    private final DoubleProperty startX;
    private final DoubleProperty startY;
    private final DoubleProperty endX;
    private final DoubleProperty endY;
    /**
     * Kept so getDto can copy the slides, scale, scroll start values and durations into each
     * snapshot it builds.
     */
    private final DraggableAnimationDto animationDto;
    private final AnchorPane contentPane;
    private final SlideContainer slideContainer;
    private final ScrollPane scrollPane;
    private final VBox rootBox;
    /**
     * True only between setSelected(true) and setSelected(false); while false, scroll changes are
     * neither written into the dto nor recorded with the handler.
     */
    private boolean scrollable = false;
    
    public DraggableAnimationView(SlideDocument handler, final DraggableAnimationDto dto) {
        this.handler = handler;
        startX = dto.getStartXProperty();
        startY = dto.getStartYProperty();
        endX = dto.getEndXProperty();
        endY = dto.getEndYProperty();
        animationDto = dto;
        upperLeftAnchor = new AnchorPoint(AnchorType.UPPER_LEFT, this, Color.PALEGREEN, startX, startY);
        upperLeftAnchor.visibleProperty().bind(selected);
        upperRightAnchor = new AnchorPoint(AnchorType.UPPER_RIGHT, this, Color.TOMATO, endX, startY);
        upperRightAnchor.visibleProperty().bind(selected);
        lowerLeftAnchor = new AnchorPoint(AnchorType.LOWER_LEFT, this, Color.PALEGREEN, startX, endY);
        lowerLeftAnchor.visibleProperty().bind(selected);
        lowerRightAnchor = new AnchorPoint(AnchorType.LOWER_RIGHT, this, Color.TOMATO, endX, endY);
        lowerRightAnchor.visibleProperty().bind(selected);
        
        // Width is endX minus startX, for example startX 100 and endX 400 give 300; it recomputes
        // whenever either property changes.
        DoubleBinding rectWidth = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected final double computeValue() {
                return endX.get() - startX.get();
            }
        };
        DoubleBinding rectHeight = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected final double computeValue() {
                return endY.get() - startY.get();
            }
        };
        // Center is start plus half the span: with startX 100 and endX 400 it is 100 + 300 / 2 =
        // 250.
        DoubleBinding rectCenterX = new DoubleBinding() {
            {
                super.bind(startX, endX);
            }

            @Override
            protected final double computeValue() {
                return startX.get() + (endX.get() - startX.get()) / 2;
            }
        };
        DoubleBinding rectCenterY = new DoubleBinding() {
            {
                super.bind(startY, endY);
            }

            @Override
            protected final double computeValue() {
                return startY.get() + (endY.get() - startY.get()) / 2;
            }
        };
        this.centerX.bind(rectCenterX);
        this.centerY.bind(rectCenterY);
        // The marker starts at the center computed once from the current values, while centerX and
        // centerY above stay bound and follow later changes.
        centerMarker = new CanvasPoint(this, Color.LIGHTYELLOW, startX.get() + (endX.get() - startX.get()) / 2,
                startY.get() + (endY.get() - startY.get()) / 2);
        centerMarker.visibleProperty().bind(selected);
        
        contentPane = new AnchorPane();
        // The content pane is far larger than any visible rectangle, so the scroll pane shows only
        // a window onto it.
        contentPane.setPrefSize(3_500, 3_800);
        contentPane.setBackground(Background.EMPTY);
        contentPane.setStyle("-fx-background-color: transparent;");
        scrollPane = new ScrollPane(contentPane);
        scrollPane.setBackground(Background.EMPTY);
        scrollPane.setStyle("-fx-background-color: transparent;-fx-box-border: transparent;");
        // 0.5 places the viewport at the middle of the scroll range on both axes.
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);
        // While selected, each vertical scroll first runs calculateStartVH, then stores the new
        // vvalue, then runs deStandardize, and finally records an INIT entry under this view's id.
        scrollPane.vvalueProperty().addListener((ObservableValue<? extends Number> observable, 
                Number oldValue, Number newValue) -> {
            if (this.scrollable) {
                dto.calculateStartVH();
                dto.setStartVvalue(newValue.doubleValue());
                dto.deStandardize();
                handler.putEntry(getId(), ActionType.INIT);
            }
        });
        // Same sequence as the vertical listener, but it stores the new hvalue.
        scrollPane.hvalueProperty().addListener((ObservableValue<? extends Number> observable, 
                Number oldValue, Number newValue) -> {
            if (this.scrollable) {
                dto.calculateStartVH();
                dto.setStartHvalue(newValue.doubleValue());
                dto.deStandardize();
                handler.putEntry(getId(), ActionType.INIT);
            }
        });
        // 隐藏滚动条
        scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
        // 禁用平移
        scrollPane.setPannable(false);
        // The viewport takes its size from the rectangle's width and height bindings, so dragging
        // a corner resizes it.
        scrollPane.prefHeightProperty().bind(rectHeight);
        scrollPane.prefWidthProperty().bind(rectWidth);
        
        // The container is kept tiny and invisible. It holds the content pane and scroll pane
        // through setCanvas and supplies the slide data and the timeline used for playback.
        slideContainer = new SlideContainer();
        slideContainer.setPrefWidth(10);
        slideContainer.setPrefHeight(10);
        HBox slideBox = new HBox();
        slideContainer.setCenter(slideBox);
        slideContainer.setCanvas(contentPane, scrollPane);
        slideContainer.setSlideBox(slideBox);
        slideContainer.setVisible(false);
        
        rootBox = new VBox(scrollPane, slideContainer);
        rootBox.setBackground(Background.EMPTY);
        rootBox.setStyle("-fx-background-color: transparent;");
        // Only the start corner places rootBox; the end corner affects only its size, through the
        // bindings.
        rootBox.setLayoutX(startX.get());
        rootBox.setLayoutY(startY.get());
        startX.addListener((observable, oldValue, newValue) -> {
            rootBox.setLayoutX(startX.get());
        });
        startY.addListener((observable, oldValue, newValue) -> {
            rootBox.setLayoutY(startY.get());
        });
        
        // 双击调整动画播放时长和大小
        rootBox.setOnMouseClicked((MouseEvent event) -> {
            // Only a double click with the primary button opens the property dialog; other clicks
            // pass through unconsumed.
            if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
                Dialog dialog = new Dialog();
                Label message = new Label("动画属性修改");
                message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
                dialog.setTitle(message);
                
                // The opening text concatenates a double, so a scale of 1.5 shows as "150.0%",
                // while the slider listener later writes whole numbers such as "150%".
                Label scaleLable = new Label("缩放比例: " + dto.getScaleX() * 100 + "%");
                scaleLable.setPadding(new Insets(0, 10, 0, 10));
                // The range is 0 to 300 percent. The initial 5 is replaced at once by the current
                // scale, for example 1.2 becomes 120.
                Slider sizeSlider = new Slider(0, 300, 5);
                sizeSlider.setPrefSize(159, 14);                
                
                sizeSlider.setValue(dto.getScaleX() * 100);
                // Captured before any change so Cancel can put the slider back.
                final double initialSize = sizeSlider.getValue();
                // Each slider move applies at once: 150 becomes 1.5 on both content-pane axes.
                // adjustScale runs while the dto still holds the previous scale, and only
                // afterwards are the new values stored and an INIT entry recorded.
                sizeSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
                    scaleLable.setText("缩放比例: " + newValue.intValue() + "%");
                    contentPane.setScaleX(newValue.doubleValue() / 100);
                    contentPane.setScaleY(newValue.doubleValue() / 100);
                    dto.adjustScale(contentPane.getScaleX());
                    dto.setScaleX(contentPane.getScaleX());
                    dto.setScaleY(contentPane.getScaleY());
                    handler.putEntry(getId(), ActionType.INIT);
                });
                Label durationLable = new Label(bundle.getString(  //播放时长
                        "button.changeDuration.text"));
                durationLable.setPadding(new Insets(0, 10, 0, 10));
                TextField durationText = new TextField(dto.getTotalDuration() + "");
                durationText.setPrefWidth(100);
                durationText.setMaxWidth(100);
                dialog.setContent(new VBox(durationLable, durationText, scaleLable, sizeSlider));
                Button okButton = new Button("确定");
                // A duration that does not parse shows a toast and leaves the dialog open with
                // nothing recorded. Scale changes have already been recorded by the slider
                // listener either way.
                okButton.setOnAction(e -> {
                    try {
                        dto.setTotalDuration(Double.parseDouble(durationText.getText()));
                    } catch (Exception ex) {
                        new Toast("播放时长必须是数字").show();
                        return;
                    }
                    handler.putEntry(getId(), ActionType.INIT);
                    dialog.hide();
                });
                Button cancelButton = new Button(bundle.getString("dialog.save.cancelbutton"));
                cancelButton.setOnAction(e -> {
                    // Moving the slider back fires its listener only if the value actually
                    // differs, which reapplies the old scale and records another INIT entry.
                    sizeSlider.setValue(initialSize); // takes back the scale already applied
                    dialog.hide();
                });
                dialog.getButtons().addAll(okButton, cancelButton);
                // Blocks until OK or Cancel calls hide; the click is consumed only after the
                // dialog closes.
                dialog.showAndWait();
                event.consume();
            }
        });
        
        // rootBox is added first so the anchors and center marker are drawn above the animation
        // content.
        getChildren().addAll(rootBox, upperLeftAnchor, upperRightAnchor, 
                lowerLeftAnchor, lowerRightAnchor, centerMarker);

        // Runs after all children are attached. The random id is assigned here, before any scroll
        // or dialog handler can call getId, and the dto's start values are computed before the
        // first slide is appended and loaded.
        initView();
        this.linkedNode = this;
        setId(UUID.randomUUID().toString());
        dto.calculateStartVH();
        dto.deStandardize();
        slideContainer.appendSlide();
        slideContainer.load(dto);
    }
    
    @Override
    public final void setSelected(boolean selected) {
        // The superclass updates its selected state first; scroll bars then appear only while
        // selected, and scrollable is switched to match.
        super.setSelected(selected);
        if (selected) {
            scrollPane.setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
            scrollPane.setVbarPolicy(ScrollBarPolicy.AS_NEEDED);
            this.scrollable = true;
        } else {
            scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
            this.scrollable = false;
        }
    }

    @Override
    public final boolean hitTest(MouseEvent event, Point2D screenCoords) {
        // Only rootBox's bounds count, converted to screen coordinates to match screenCoords, so a
        // click on an anchor lying outside the rectangle is not a hit.
        Bounds bound = this.rootBox.getBoundsInParent();
        bound = localToScreen(bound);
        return bound.contains(screenCoords);
    }

    @Override
    public final AnchorPoint anchorFor(String type) {
        // Matches the enum constant's name exactly; any other string returns null.
        if (type.equals(AnchorType.UPPER_LEFT.name())) {
            return this.upperLeftAnchor;
        }
        if (type.equals(AnchorType.UPPER_RIGHT.name())) {
            return this.upperRightAnchor;
        }
        if (type.equals(AnchorType.LOWER_LEFT.name())) {
            return this.lowerLeftAnchor;
        }
        if (type.equals(AnchorType.LOWER_RIGHT.name())) {
            return this.lowerRightAnchor;
        }
        return null;
    }

    @Override
    public final void connectAnchor(String type, AnchorPoint anchor) {
        if (type.equals(AnchorType.UPPER_LEFT.name())) {
            this.upperLeftAnchor.bindCenterTo(anchor);
            return;
        }
        if (type.equals(AnchorType.UPPER_RIGHT.name())) {
            this.upperRightAnchor.bindCenterTo(anchor);
            return;
        }
        if (type.equals(AnchorType.LOWER_LEFT.name())) {
            this.lowerLeftAnchor.bindCenterTo(anchor);
            return;
        }
        if (type.equals(AnchorType.LOWER_RIGHT.name())) {
            this.lowerRightAnchor.bindCenterTo(anchor);
        }
    }

    @Override
    public final AnchorPoint resize(Object target, double newCenterX, 
            double newCenterY, double sceneX, double sceneY) {
        // Dragging one corner moves its two neighbours so the rectangle stays axis-aligned; for
        // example, dragging the lower-left corner gives upper-left its new X and lower-right its
        // new Y.
        if (target == this.lowerLeftAnchor) {
            this.upperLeftAnchor.setCenterX(newCenterX);
            this.lowerRightAnchor.setCenterY(newCenterY);
        } else if (target == this.lowerRightAnchor) {
            this.upperRightAnchor.setCenterX(newCenterX);
            this.lowerLeftAnchor.setCenterY(newCenterY);
        } else if (target == this.upperLeftAnchor) {
            this.upperRightAnchor.setCenterY(newCenterY);
            this.lowerLeftAnchor.setCenterX(newCenterX);
        } else if (target == this.upperRightAnchor) {
            this.upperLeftAnchor.setCenterY(newCenterY);
            this.lowerRightAnchor.setCenterX(newCenterX);
        }
        // An exactly square box turns the marker yellow. A box that isNear square is snapped by
        // lowering both lower corners by the width-minus-height difference: width 300 and height
        // 295 give +5, making the height 300.
        if (this.rootBox.getWidth() == this.rootBox.getHeight()) {
            this.centerMarker.setStroke(Color.YELLOW);
        } else if (isNear(this.rootBox.getWidth(), this.rootBox.getHeight())) {
            double difference = this.rootBox.getWidth() - this.rootBox.getHeight();
            this.centerMarker.setStroke(Color.YELLOW);
            this.lowerRightAnchor.setCenterY(this.lowerRightAnchor.getCenterY() + difference);
            this.lowerLeftAnchor.setCenterY(this.lowerLeftAnchor.getCenterY() + difference);
        } else {
            this.centerMarker.setStroke(Color.LIGHTYELLOW);
        }
        // The superclass finishes the resize and decides which anchor is returned.
        return super.resize(target, newCenterX, newCenterY, sceneX, sceneY);
    }

    @Override
    public final void dragEnded(boolean isPivot) {
        super.dragEnded(isPivot);
        // A pivot drag keeps the marker's colour; any other drag end resets it from the
        // square-highlight yellow.
        if (!isPivot) {
            this.centerMarker.setStroke(Color.LIGHTYELLOW);
        }
    }

    @Override
    public final Node getNode() {
        return this.rootBox;
    }

    @Override
    public final DraggableObjectDto getDto() {
        // Builds a new dto from the current corner coordinates, copies the animation settings from
        // the constructor's dto, then lets writeTo fill in the common fields.
        DraggableAnimationDto dto = new DraggableAnimationDto(
                startX.get(), startY.get(), endX.get(), endY.get());
        dto.setSlides(this.animationDto.getSlides());
        dto.setScaleX(this.animationDto.getScaleX());
        dto.setScaleY(this.animationDto.getScaleY());
        dto.setStartHvalue(this.animationDto.getStartHvalue());
        dto.setStartVvalue(this.animationDto.getStartVvalue());
        dto.setThisDuration(this.animationDto.getThisDuration());
        dto.setDuration(this.animationDto.getDuration());
        dto.setTotalDuration(this.animationDto.getTotalDuration());
        writeTo(dto);
        return dto;
    }
    
    @Override
    public final List<Animation> buildTransitions(DraggableObjectDto preDod, 
            DraggableObjectDto dto, Duration time, int subTimes) {
        // The arguments play no part here; the result always holds exactly one timeline, built by
        // the slide container.
        List<Animation> timelines = new ArrayList<>();
        timelines.add(slideContainer.buildTimeline());
        return timelines;
    }

    @Override
    protected final void onAnimationEnd(DraggableObjectDto dto) {
    }

    @Override
    protected final void detachGroup(Group group) {
    }

    /**
     * Applies the dto's common fields through readFrom after construction, the counterpart of
     * writeTo in getDto.
     */
    public static DraggableAnimationView create(
            SlideDocument handler, final DraggableAnimationDto dto) {
        final DraggableAnimationView view = new DraggableAnimationView(handler, dto);
        view.readFrom(dto);
        return view;
    }

    @Override
    public final void setBounds(
            int changeX, int changeY,  int newCenterX, int newCenterY, boolean composite) {
        // Shifts all four corners by the same offset, so changeX 10 and changeY -5 move the whole
        // rectangle right 10 and up 5 without resizing it.
        this.upperLeftAnchor.setCenterX(this.upperLeftAnchor.getCenterX() + changeX);
        this.upperLeftAnchor.setCenterY(this.upperLeftAnchor.getCenterY() + changeY);
        this.upperRightAnchor.setCenterX(this.upperRightAnchor.getCenterX() + changeX);
        this.upperRightAnchor.setCenterY(this.upperRightAnchor.getCenterY() + changeY);
        this.lowerLeftAnchor.setCenterX(this.lowerLeftAnchor.getCenterX() + changeX);
        this.lowerLeftAnchor.setCenterY(this.lowerLeftAnchor.getCenterY() + changeY);
        this.lowerRightAnchor.setCenterX(this.lowerRightAnchor.getCenterX() + changeX);
        this.lowerRightAnchor.setCenterY(this.lowerRightAnchor.getCenterY() + changeY);
    }

    @Override
    public final boolean fitsBounds(
            int changeX, int changeY,  int newCenterX, int newCenterY, boolean composite) {
        // Only the upper-left corner is tested: at X 5, a changeX of -10 gives -5 and returns
        // false.
        if (this.upperLeftAnchor.getCenterX() + changeX < 0 
                || this.upperLeftAnchor.getCenterY() + changeY < 0) {
            return false;
        } 
        return true;
    }

    @Override
    final Pair<XYDto, AnchorPoint> alignPoint(double sceneX, double sceneY) {
        // Corners are tried in the order upper-left, upper-right, lower-left, lower-right; the
        // first one snapPoint accepts is returned with its snapped point, and null means none
        // matched.
        XYDto xy = snapPoint(this.upperLeftAnchor.localToScene(this.upperLeftAnchor.getCenterX(),
                this.upperLeftAnchor.getCenterY()), sceneX, sceneY);
        if (xy != null) {
            return new Pair<>(xy, this.upperLeftAnchor);
        }
        xy = snapPoint(this.upperRightAnchor.localToScene(this.upperRightAnchor.getCenterX(), 
                this.upperRightAnchor.getCenterY()), sceneX, sceneY);
        if (xy != null) {
            return new Pair<>(xy, this.upperRightAnchor);
        }
        xy = snapPoint(this.lowerLeftAnchor.localToScene(this.lowerLeftAnchor.getCenterX(), 
                this.lowerLeftAnchor.getCenterY()), sceneX, sceneY);
        if (xy != null) {
            return new Pair<>(xy, this.lowerLeftAnchor);
        }
        xy = snapPoint(this.lowerRightAnchor.localToScene(this.lowerRightAnchor.getCenterX(), 
                this.lowerRightAnchor.getCenterY()), sceneX, sceneY);
        if (xy != null) {
            return new Pair<>(xy, this.lowerRightAnchor);
        }
        return null;
    }
    
    @Override
    public final void setScale(double scale) {
        super.setScale(scale);
        // Anchor radius is ten times the scale, so a scale of 0.5 gives radius 5 on all four
        // corners.
        this.upperLeftAnchor.setRadius(scale * 10);
        this.upperRightAnchor.setRadius(scale * 10);
        this.lowerLeftAnchor.setRadius(scale * 10);
        this.lowerRightAnchor.setRadius(scale * 10);
    }

}
