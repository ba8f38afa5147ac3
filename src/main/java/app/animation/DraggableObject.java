/*
 * Implements the shared behaviour of an editable, animated canvas object: dragging its center
 * marker with snapping to other objects' anchor points, flipping and rotating it, recording a
 * motion path and rotation, and picking enter and exit animations through dialogs. writeTo and
 * readFrom move that state to and from a DraggableObjectDto. buildBaseTransitions turns the
 * difference between the live object and a target DTO into key values, color transitions, a path
 * transition and a rotate timeline. The static methods drive whole slides: loadSlide rebuilds the
 * canvas and reconnects anchor bindings, transitionIn plays the opening slide, and
 * transitionBetween animates from one SlideDto to the next. Each edit is reported to the
 * SlideDocument handler through putEntry with an ActionType, and the scale factor is one static
 * value shared by every instance.
 */
package app.animation;

import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableCompositionDto;
import com.jalderel.animation.paint.dto.DraggableEllipseDto;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.DraggableTextDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.paint.dto.XYDto;
import com.jalderel.animation.slide.SlideView;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.FillTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.PathTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.StrokeTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;
import javafx.util.Pair;

import anchor.AnchorPoint;
import anchor.AnchorType;
import anchor.CanvasPoint;
import canvas.BoundsEditor;
import canvas.DraggableNode;
import canvas.SlideDocument;
import action.ActionType;
import mode.EditMode;
import model.InAnimation;
import model.OutAnimation;
import i18n.BundleProvider;

/**
 * Base class for every draggable canvas object. Subclasses supply the displayed node returned by
 * getNode, alignPoint and detachGroup, and may override the scribe, center, path-recording and
 * animation-end hooks.
 */
abstract public class DraggableObject extends AnchorPane implements BoundsEditor, DraggableNode {

	protected SimpleBooleanProperty selected = new SimpleBooleanProperty(false);

	/**
	 * Node that anchorAction removes from its AnchorPane parent; it must be set before
	 * anchorAction runs, because that method dereferences it without a null check.
	 */
	protected DraggableObject linkedNode;
	/**
	 * Marker moved by dragCenter when a snap happens, re-centered by resize, used as the rotation
	 * origin by rotateBy and resized by setScale, so it must exist before any of these are called.
	 */
	protected CanvasPoint centerMarker;

	protected SlideDocument handler;
	/**
	 * Selects what dragCenter and dragEnded do: MOVE and SHEER drag the object, the FLIP modes
	 * mirror it, and any other mode sets the pivot and then opens the rotation dialog.
	 */
	protected EditMode mode = EditMode.MOVE;

	/**
	 * Last accepted drag position in parent coordinates, truncated to whole pixels. Null means the
	 * next drag event only records a start point; dragEnded resets it to null.
	 */
	private Point2D lastPoint = null;

	/**
	 * Center coordinates used as the flip axis, as the point appended to the recorded path, and as
	 * the default start of a path animation.
	 */
	protected SimpleDoubleProperty centerX = new SimpleDoubleProperty(0);
	protected SimpleDoubleProperty centerY = new SimpleDoubleProperty(0);
	/**
	 * Recorded motion (pivot, accumulated rotation in degrees, path points) that writeTo saves and
	 * readFrom restores.
	 */
	private XYDto pivot = new XYDto(0.0, 0.0);
	private double rotation = 0.0;
	private List<XYDto> paths = new ArrayList<XYDto>();

	@Override
	public void clearRecordedMotion() {
		// Fresh objects rather than in-place clearing, so the reset gives zero pivot, zero
		// rotation and an empty path.
		pivot = new XYDto(0.0, 0.0);
		rotation = 0.0;
		paths = new ArrayList<XYDto>();
	}

	@Override
	public void setSelected(boolean selected) {
		// A selected object is raised above its siblings before the flag changes, so listeners on
		// the property see it already in front.
		if (selected)
			this.toFront();
		this.selected.set(selected);
	}

	/**
	 * Static, so setScale on any object changes the scale that createNode applies to every object
	 * loaded afterwards.
	 */
	protected static double scale = 1;

	/**
	 * Defaults for a new object; readFrom falls back to these when a DTO lacks animation names,
	 * and to 100 when a length is zero.
	 */
	private InAnimation inAnimation = InAnimation.FadeIn;
	private OutAnimation outAnimation = OutAnimation.FadeOut;
	private double inLength = 100;
	private double outLength = 100;
	ResourceBundle bundle = BundleProvider.getBundle();

	/**
	 * Canvas and hand image used only by the scribe enter animation; showShape keeps both hidden
	 * while the real shape is displayed.
	 */
	protected Canvas scribeCanvas;
	protected ImageView handImage;

	/**
	 * Subclasses must call this once getNode returns the displayed node, because the final
	 * showShape call uses it. The hand picture is loaded from /img/hand.png, or from /pen-512.png
	 * when the first resource is absent.
	 */
	protected void initView() {
		scribeCanvas = new Canvas(35, 38);
		boolean isOld = false;
		InputStream istream = this.getClass().getResourceAsStream("/img/hand.png");
		if (istream == null) {
			isOld = true;
			istream = this.getClass().getResourceAsStream("/pen-512.png");
		}
		Image handImg;
		// Try-with-resources closes the stream once the image is decoded; an IOException is
		// rethrown unchecked so the caller needs no throws clause.
		try (InputStream in = istream) {
			handImg = new Image(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		handImage = new ImageView(handImg);
		// Only the fallback picture is mirrored vertically, via a Y scale of -1.
		if (isOld) {
			handImage.setScaleX(1);
			handImage.setScaleY(-1);
		}
		handImage.setFitWidth(128);
		handImage.setFitHeight(128);
		// Canvas is added before the hand image, so the hand is drawn on top of the strokes.
		getChildren().addAll(scribeCanvas, handImage);
		showShape();
	}

	/**
	 * Wipes strokes left by an earlier run and swaps the shape for the canvas and hand, ready for
	 * a scribe animation.
	 */
	protected void showCanvas() {
		scribeCanvas.getGraphicsContext2D().clearRect(0, 0, scribeCanvas.getWidth(), scribeCanvas.getHeight());
		scribeCanvas.setVisible(true);
		handImage.setVisible(true);
		getNode().setVisible(false);
	}

	/**
	 * Returns from scribe mode to the real shape: the canvas goes back to its initial 35 by 38
	 * size and any translation left on the node by an earlier animation is cleared.
	 */
	protected final void showShape() {
		scribeCanvas.setWidth(35);
		scribeCanvas.setHeight(38);
		scribeCanvas.setVisible(false);
		handImage.setVisible(false);
		getNode().setVisible(true);
		getNode().setOpacity(1); // the first slide plays every object's exit (a fade, maybe a flight) before it enters
		getNode().setTranslateX(0);
		getNode().setTranslateY(0);
	}

	@Override
	public void setMode(EditMode mode) {
		this.mode = mode;
	}

	/**
	 * Handles one drag event on the center marker and returns true only when the object moved or
	 * the pivot was set. Example in MOVE mode: lastPoint (100, 50) and a new point (103, 48) give
	 * offsets (3, -2); the move is applied only if width + 3 and height - 2 stay within the canvas
	 * preferred size and fitsBounds accepts it.
	 */
	@Override
	public final boolean dragCenter(double sceneX, double sceneY) {

		boolean result = false;

		Pair<Point2D, AnchorPoint> pair = findAlignment(sceneX, sceneY);
		Point2D alignedPoint = pair.getKey();
		// When another object offers a snap point, both the marker and the rest of this drag use
		// the snapped scene position instead of the pointer.
		if (alignedPoint != null) {
			sceneX = alignedPoint.getX();
			sceneY = alignedPoint.getY();
			Point2D localCoords = getParent().sceneToLocal(sceneX, sceneY);
			centerMarker.setCenterX(localCoords.getX());
			centerMarker.setCenterY(localCoords.getY());
		}

		if (mode.equals(EditMode.FLIP_UPDOWN)) {
			flip(true);
		} else if (mode.equals(EditMode.FLIP_LEFTRIGHT)) {
			flip(false);
		} else if (mode.equals(EditMode.MOVE) || mode.equals(EditMode.SHEER)) {

			Point2D localCoords = getParent().sceneToLocal(new Point2D(sceneX, sceneY));
			// Casting truncates, so offsets and lastPoint are always whole pixels.
			int newX = (int) localCoords.getX();
			int newY = (int) localCoords.getY();

			if (lastPoint != null) {
				int offsetX = newX - (int) lastPoint.getX();
				int offsetY = newY - (int) lastPoint.getY();
				if (getBoundsInParent().getWidth() + offsetX <= PrimaryPresenter.THE_CANVAS.getPrefWidth()
						&& getBoundsInParent().getHeight() + offsetY <= PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
					if (fitsBounds(offsetX, offsetY, newX, newY, false)) {
						setBounds(offsetX, offsetY, newX, newY, false);
						lastPoint = new Point2D(newX, newY);
						result = true;
					}
				}
			} else {
				lastPoint = new Point2D(newX, newY);
			}

		} else {
			// In the remaining modes the drag sets the pivot, and dragEnded then opens the
			// settings dialog.
			Point2D localCoords = getParent().sceneToLocal(new Point2D(sceneX, sceneY));
			pivot.setX(localCoords.getX());
			pivot.setY(localCoords.getY());
			result = true;
		}

		return result;
	}

	/**
	 * Appends an Affine that mirrors the node about the horizontal line y = centerY (updown) or
	 * the vertical line x = centerX. With centerY 40, y becomes -y + 80, so 30 maps to 50. The
	 * transforms accumulate, so flipping twice on the same axis restores the shape.
	 */
	private void flip(boolean updown) {
		if (updown) {
			Affine affine = new Affine(1.0, 0.0, 0.0001, 0.0, -1, centerY.get() * 2);
			getNode().getTransforms().add(affine);
		} else {
			Affine affine = new Affine(-1, 0.0, centerX.get() * 2, 0.0, 1.0, 0.0001);
			getNode().getTransforms().add(affine);
		}
		detachGroup(null);
		this.handler.putEntry(getId(), ActionType.FLIP);
	}

	/**
	 * Finishes a drag. For the center marker in MOVE or SHEER it clears lastPoint, appends the
	 * current center to the path when path recording is on, calls onRecordPath and logs PATH_MOVE;
	 * in other modes it opens the settings dialog. Ending any other drag logs a SIZE entry.
	 */
	@Override
	public void dragEnded(boolean isPivot) {

		PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();

		if (isPivot) {
			if (mode.equals(EditMode.MOVE) || mode.equals(EditMode.SHEER)) {
				lastPoint = null;
				if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordPath())
					paths.add(currentPoint());
				onRecordPath();
				this.handler.putEntry(getId(), ActionType.PATH_MOVE);
			} else
				showSettingsDialog();
		} else
			this.handler.putEntry(getId(), ActionType.SIZE);
	}

	/**
	 * Hook called after every move drag ends, whether or not a point was recorded; it does nothing
	 * by default.
	 */
	protected void onRecordPath() {
	}

	protected XYDto currentPoint() {
		return new XYDto(centerX.get(), centerY.get());
	}

	/**
	 * Style state: strokeFlag true means outline-only drawing, fillPaint feeds getColor and the
	 * DTO paint, and strokePaint is saved separately.
	 */
	private boolean strokeFlag = false;
	private Paint fillPaint = Color.BLUE;
	private Paint strokePaint = Color.BLUE;
	private double strokeWidth = 1.0;

	/**
	 * Switches to outline drawing: fill and stroke paints both become value, and a non-text Shape
	 * gets that stroke and a transparent fill. change false, as used by readFrom, skips the
	 * history entry.
	 */
	@Override
	public void applyBorder(final Paint value, final double width, final boolean change) {
		strokeFlag = true;

		fillPaint = value;
		strokePaint = value;
		strokeWidth = width;

		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape obj = ((Shape) getNode());
			obj.setStroke(value);
			obj.setStrokeWidth(width);
			obj.setFill(Color.TRANSPARENT);
		}
		this.toFront();
		if (change)
			this.handler.putEntry(getId(), ActionType.STROKE);
	}

	/**
	 * Switches to filled drawing and leaves strokePaint as it was. Only a non-text Shape is
	 * repainted, but the fields change for every node type.
	 */
	@Override
	public void applyFill(final Paint value, final double width, final boolean change) {
		strokeFlag = false;
		fillPaint = value;
		strokeWidth = width;
		if (getNode() instanceof Shape && !(getNode() instanceof Text)) {
			Shape shape = ((Shape) getNode());
			shape.setFill(value);
		}
		if (change)
			this.handler.putEntry(getId(), ActionType.FILL);
	}

	/**
	 * Removes the linked node from its AnchorPane parent and logs a DELETE entry under this
	 * object's own id.
	 */
	@Override
	public void anchorAction(AnchorPoint anchor) {
		if (linkedNode.getParent() instanceof AnchorPane) {
			AnchorPane parent = (AnchorPane) linkedNode.getParent();
			parent.getChildren().remove(linkedNode);
		}
		this.handler.putEntry(getId(), ActionType.DELETE);
	}

	/**
	 * Re-centers the marker on the current center and returns the anchor point of the best snap
	 * candidate, or null when there is none; findAlignment also shows or hides the guide line.
	 */
	@Override
	public AnchorPoint resize(Object target, double newCenterX, double newCenterY, double sceneX, double sceneY) {
		centerMarker.setCenterX(centerX.get());
		centerMarker.setCenterY(centerY.get());
		Pair<Point2D, AnchorPoint> pair = findAlignment(sceneX, sceneY);
		return pair.getValue();
	}

	@Override
	public final void bindPair(String sourceId, AnchorType sourceType, String targetId, AnchorType targetType) {
		this.handler.bindPair(sourceId, sourceType, targetId, targetType);
	}

	/**
	 * Scans the other DraggableObjects on the shared canvas for a snap point. A candidate
	 * qualifies when its x lies within 1 of sceneX or its y within 1 of sceneY; one minDiff spans
	 * both tests, so the candidate closest along the other axis wins and only one axis snaps.
	 * Example: pointer (200.4, 100) and candidate (200, 130) give alignedX 200, a distance of 30
	 * and the point (200, 100).
	 */
	private Pair<Point2D, AnchorPoint> findAlignment(double sceneX, double sceneY) {
		boolean aligned = false;
		Point2D alignedPoint = null;
		AnchorPoint alignedCircle = null;
		double minDiff = Double.MAX_VALUE;
		// a coordinate left at 0 means that axis was not snapped
		double alignedX = 0;
		double alignedY = 0;
		XYDto alignedXYDto = null;

		for (Node node : PrimaryPresenter.THE_CANVAS.getChildren()) {
			if (node instanceof DraggableObject) {
				final DraggableObject dragObj = (DraggableObject) node;
				// Skips this object by id, so every DraggableObject on the canvas needs a non-null
				// id here.
				if (dragObj.getId().equals(this.getId()))
					continue;

				Pair<XYDto, AnchorPoint> pairCircle = dragObj.alignPoint(sceneX, sceneY);
				if (pairCircle != null) {
					XYDto xyDto = pairCircle.getKey();
					if (xyDto != null) {
						if (isNear(sceneX, xyDto.getX()) && Math.abs(xyDto.getY() - sceneY) < minDiff) {
							alignedX = xyDto.getX();
							alignedY = 0;
							alignedCircle = pairCircle.getValue();
							alignedXYDto = xyDto;
							minDiff = Math.abs(xyDto.getY() - sceneY);
						}
						if (isNear(sceneY, xyDto.getY()) && Math.abs(xyDto.getX() - sceneX) < minDiff) {
							alignedY = xyDto.getY();
							alignedX = 0;
							alignedCircle = pairCircle.getValue();
							alignedXYDto = xyDto;
							minDiff = Math.abs(xyDto.getX() - sceneX);
						}
						aligned = true;
					}
				}
			}
		}
		// With no candidate the guide is hidden; otherwise a guide is drawn from the pointer to
		// the chosen candidate.
		if (!aligned)
			PrimaryPresenter.PRIMARY_PRESENTER.hideAlign();
		else {
			PrimaryPresenter.PRIMARY_PRESENTER.alignDraw(sceneX, sceneY, alignedXYDto.getX(), alignedXYDto.getY());
			alignedPoint = new Point2D(alignedX != 0 ? alignedX : sceneX, alignedY != 0 ? alignedY : sceneY);
		}
		return new Pair<Point2D, AnchorPoint>(alignedPoint, alignedCircle);
	}

	/**
	 * Returns this object's snap point and anchor for a scene position, or null when it offers
	 * none.
	 */
	abstract Pair<XYDto, AnchorPoint> alignPoint(double sceneX, double sceneY);

	@Override
	public final String getObjectId() {
		return getId();
	}

	/**
	 * Converts the node's bounds in its parent to screen coordinates and tests the given screen
	 * point against them.
	 */
	@Override
	public boolean hitTest(MouseEvent event, Point2D screenCoords) {
		Bounds bound = getNode().getBoundsInParent();
		bound = getNode().getParent().localToScreen(bound);
		return bound.contains(screenCoords);
	}

	@Override
	public final boolean isSelected() {
		return selected.get();
	}

	/**
	 * Passed to InAnimation.optionsFor to build the enter-animation choices; false by default.
	 */
	protected boolean supportsScribe() {
		return false;
	}

	/**
	 * Default of null makes scribeAnimation return null; scribing subclasses return one or more
	 * paths.
	 */
	protected List<Path> scribePaths() {
		return null;
	}

	/**
	 * Builds the scribe enter animation, or null when there are no paths. Each path is traced by
	 * the hand image; several paths split the time equally and play in sequence, so 3 s over 3
	 * paths gives 1 s each. When it finishes, showShape swaps the real shape back in.
	 */
	protected Animation scribeAnimation(Duration time) {
		List<Path> scribePaths = scribePaths();
		if (scribePaths == null || scribePaths.size() == 0)
			return null;
		this.showCanvas();
		if (scribePaths.size() == 1) {
			Path scribePath = scribePaths.get(0);
			Animation scribe = scribePathAnimation(scribePath, time);
			scribe.setOnFinished((e) -> {
				showShape();
			});
			return scribe;
		} else {
			List<Animation> scribes = new ArrayList<Animation>();
			for (Path path : scribePaths) {
				scribes.add(scribePathAnimation(path, time.divide(scribePaths.size())));
			}
			SequentialTransition st = new SequentialTransition(scribes.toArray(new Animation[0]));
			st.setOnFinished((e) -> {
				showShape();
			});
			return st;
		}
	}

	protected Point2D startPoint() {
		return new Point2D(0.0, 0.0);
	}

	/**
	 * The listener on the transition's current time receives this object, the start point and the
	 * canvas graphics context, and does the drawing as the hand moves.
	 */
	private Animation scribePathAnimation(Path scribePath, Duration time) {

		Point2D startPos = startPoint();
		GraphicsContext gc = scribeCanvas.getGraphicsContext2D();

		PathTransition pathTransition = new PathTransition(time, scribePath, handImage);
		pathTransition.currentTimeProperty().addListener(new ScribeStrokeListener(this, startPos, gc));
		return pathTransition;
	}

	/**
	 * In the rotate modes it asks for an angle and rotates by it; otherwise it opens the enter and
	 * exit animation dialog. showAndWait blocks until the dialog is hidden.
	 */
	@Override
	public final void showSettingsDialog() {

		if (mode.equals(EditMode.ROTATE_COCKWISE) || mode.equals(EditMode.ROTATE_UNCOCKWISE)) {

			// Starts as clockwise, so clockwise title and direction apply unless the mode is
			// ROTATE_UNCOCKWISE.
			boolean cockwise = true;

			String titleText = bundle.getString("button.rotateclockwise.angle");
			if (mode.equals(EditMode.ROTATE_COCKWISE))
				cockwise = true;
			if (mode.equals(EditMode.ROTATE_UNCOCKWISE)) {
				titleText = bundle.getString("button.rotateanticlockwise.angle");
				cockwise = false;
			}

			TextField angleField = new TextField();
			final Dialog<Double> dialog = new Dialog<Double>();

			Label message = new Label(titleText);
			message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
			dialog.setTitle(message);

			dialog.setContent(angleField);

			Button okButton = new Button(bundle.getString("button.rotate.start"));
			okButton.setOnAction(e -> {
				// Empty or unparsable text shows an error and keeps the dialog open with a result
				// of 0.
				if (angleField.getText() != null && !angleField.getText().trim().equals("")) {
					try {
						double angle = Double.parseDouble(angleField.getText());
						dialog.setResult(angle);
						dialog.hide();
					} catch (NumberFormatException ex) {
						message.setText(bundle.getString("button.rotate.invalid"));
						dialog.setResult(0.0);
					}
				} else {
					message.setText(bundle.getString("button.rotate.invalid"));
					dialog.setResult(0.0);
				}
			});

			Button cancelButton = new Button(bundle.getString("dialog.export.cancelbutton"));
			cancelButton.setOnAction(value -> {
				dialog.setResult(0.0);
				dialog.hide();
			});

			dialog.getButtons().addAll(okButton, cancelButton);

			dialog.setOnShown(value -> {
				angleField.requestFocus();
			});

			Optional<Double> result = dialog.showAndWait();
			// A missing result or 0 is treated as cancel, so entering 0 degrees also does nothing.
			if (!result.isPresent() || result.get() == 0.0)
				return;

			rotateBy(cockwise, result.get());
		} else {
			// Changes made here are stored in the fields as soon as they happen; OK only logs an
			// INIT entry and Cancel does not undo them.
			final Dialog dialog = new Dialog();

			Label message = new Label("进入和退出动画设置");
			message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");

			Label inLenMessage = new Label("进入距离");
			TextField inLenText = new TextField(String.valueOf(inLength));
			// A length is committed when its field loses focus; unparsable text shows a toast and
			// keeps the old value.
			inLenText.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					try {
						inLength = Double.parseDouble(inLenText.getText());
					} catch (NumberFormatException e1) {
						new Toast(bundle.getString("button.changeDuration.error")).show();
					}
				}
			});
			// The length field is shown only for animations that use a length.
			if (inAnimation.hasLength()) {
				inLenMessage.setVisible(true);
				inLenText.setVisible(true);
			} else {
				inLenMessage.setVisible(false);
				inLenText.setVisible(false);
			}
			Label inMessage = new Label("进入动画");
			ListView<String> inListView = new ListView<>(FXCollections.observableList(InAnimation.optionsFor(supportsScribe())));
			inListView.getSelectionModel().select(inAnimation == null ? InAnimation.FadeIn.getName() : inAnimation.getName());
			// Choosing an entry stores it, updates the length field's visibility and previews a
			// 2-second enter animation on the live node.
			inListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				InAnimation item = InAnimation.fromName(newValue);
				if (item != null) {
					inAnimation = item;
					if (inAnimation.hasLength()) {
						inLenMessage.setVisible(true);
						inLenText.setVisible(true);
					} else {
						inLenMessage.setVisible(false);
						inLenText.setVisible(false);
					}
					Animation animation = createEnterAnimation(new Duration(2000));
					animation.play();
				}
			});
			Label outLenMessage = new Label("退出距离");
			TextField outLenText = new TextField(String.valueOf(outLength));
			outLenText.focusedProperty().addListener((observable, oldValue, newValue) -> {
				if (!newValue) {
					try {
						outLength = Double.parseDouble(outLenText.getText());
					} catch (NumberFormatException e1) {
						new Toast(bundle.getString("button.changeDuration.error")).show();
					}
				}
			});
			if (outAnimation.hasLength()) {
				outLenMessage.setVisible(true);
				outLenText.setVisible(true);
			} else {
				outLenMessage.setVisible(false);
				outLenText.setVisible(false);
			}
			Label outMessage = new Label("退出动画");
			ListView<String> outListView = new ListView<>(FXCollections.observableList(OutAnimation.names()));
			outListView.getSelectionModel().select(outAnimation == null ? OutAnimation.FadeOut.getName() : outAnimation.getName());
			// Same as the enter list: the choice is stored at once and previewed with a 2-second
			// exit animation.
			outListView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
				OutAnimation item = OutAnimation.fromName(newValue);
				if (item != null) {
					outAnimation = item;
					if (outAnimation.hasLength()) {
						outLenMessage.setVisible(true);
						outLenText.setVisible(true);
					} else {
						outLenMessage.setVisible(false);
						outLenText.setVisible(false);
					}
					Animation animation = createExitAnimation(new Duration(2000));
					animation.play();
				}
			});

			dialog.setTitle(message);
			dialog.setContent(new HBox(new VBox(inMessage, inListView, inLenMessage, inLenText),
					new VBox(outMessage, outListView, outLenMessage, outLenText)));

			Button okButton = new Button("确定");
			okButton.setOnAction(e -> {
				this.handler.putEntry(getId(), ActionType.INIT);
				dialog.hide();
			});
			Button cancelButton = new Button("取消");
			cancelButton.setOnAction(value -> {
				dialog.hide();
			});
			dialog.getButtons().addAll(okButton, cancelButton);
			dialog.showAndWait();
		}
	}

	/**
	 * Appends a Rotate around the marker's center and animates it from 0 to the angle in 0.1 s.
	 * Fractions are truncated and anticlockwise negates, so 45.7 anticlockwise becomes -45. Each
	 * call adds another Rotate, so turns accumulate; when it finishes the angle is added to the
	 * recorded rotation if rotation recording is on, and ROTATE is logged.
	 */
	protected void rotateBy(boolean cockwise, double dAngle) {
		Rotate rotate = new Rotate(0, centerMarker.getCenterX(), centerMarker.getCenterY());
		getNode().getTransforms().add(rotate);

		int angle = (int) dAngle;
		if (!cockwise)
			angle = -angle;
		Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(.1), new KeyValue(rotate.angleProperty(), angle)));
		final int fAngle = angle;
		timeline.setCycleCount(1);
		timeline.setOnFinished(event -> {

			detachGroup(null);
			if (PrimaryPresenter.PRIMARY_PRESENTER.isRecordRotate())
				rotation += fAngle;

			this.handler.putEntry(getId(), ActionType.ROTATE);
		});
		timeline.play();
	}

	/**
	 * Called with null after each flip and rotation.
	 */
	abstract protected void detachGroup(Group group);

	@Override
	public boolean hasStroke() {
		return strokeFlag;
	}

	/**
	 * Falls back to blue when the fill paint is not a plain Color, such as a gradient.
	 */
	@Override
	public Color getColor() {
		if (fillPaint instanceof Color)
			return ((Color) fillPaint);
		return Color.BLUE;
	}

	@Override
	public boolean isShapeVisible() {
		return getNode().isVisible();
	}

	@Override
	public double getShapeOpacity() {
		return getNode().getOpacity();
	}

	@Override
	public double getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public EditMode getMode() {
		return mode;
	}

	/**
	 * Copies this object's state into the DTO; paints are stored as strings that readFrom parses
	 * back with Paint.valueOf. Rotation and path are written only when the id appears in no anchor
	 * binding; otherwise the path is empty and the DTO rotation is left unset.
	 */
	protected final void writeTo(DraggableObjectDto dto) {
		dto.setId(this.getId());
		dto.setStroke(strokeFlag ? 1 : 0);
		dto.setPaint(fillPaint.toString());
		dto.setStrokePaint(strokePaint.toString());
		dto.setWidth(strokeWidth);
		dto.setPivotX(pivot.getX());
		dto.setPivotY(pivot.getY());

		// A fresh list, so the DTO does not share the live paths list.
		List<XYDto> dtoPath = new ArrayList<XYDto>();
		Set<AnchorBindDto> anchors = handler.getAnchors();
		if (!AnchorBindDto.isContainedId(anchors, getId())) {
			dto.setRotate(rotation);
			dtoPath.addAll(paths);
		}
		dto.setPaths(dtoPath);
		dto.setPanelX(this.getLayoutX());
		dto.setPanelY(this.getLayoutY());
		dto.setCenterMeX(this.centerX.get());
		dto.setCenterMeY(this.centerY.get());
		dto.setInAnmtType(inAnimation.name());
		dto.setOutAnmtType(outAnimation.name());
		dto.setInAnmtLen(inLength);
		dto.setOutAnmtLen(outLength);
	}

	/**
	 * Restores state from a DTO. applyBorder runs first and sets both paints; when the stroke flag
	 * is not 1, applyFill then switches to fill mode. change false keeps both out of history. Path
	 * points are appended, so this expects an object with no recorded path yet. Missing animation
	 * names fall back to FadeIn and FadeOut, and zero lengths to 100.
	 */
	protected final void readFrom(final DraggableObjectDto dgo) {

		applyBorder(Paint.valueOf(dgo.getStrokePaint()), dgo.getWidth(), false);
		if (dgo.getStroke() != 1)
			applyFill(Paint.valueOf(dgo.getPaint()), dgo.getWidth(), false);
		XYDto centerDto = dgo.findCenterXYDto();
		// Subclasses that return false from hasCenter keep their marker where it is.
		if (hasCenter()) {
			centerMarker.setCenterX(centerDto.getX());
			centerMarker.setCenterY(centerDto.getY());
		}
		this.setLayoutX(dgo.getPanelX());
		this.setLayoutY(dgo.getPanelY());
		pivot.setX(dgo.getPivotX());
		pivot.setY(dgo.getPivotY());
		rotation = dgo.getRotate();
		if (dgo.getPaths() != null)
			paths.addAll(dgo.getPaths());

		inAnimation = dgo.getInAnmtType() == null ? InAnimation.FadeIn : InAnimation.valueOf(dgo.getInAnmtType());
		outAnimation = dgo.getOutAnmtType() == null ? OutAnimation.FadeOut : OutAnimation.valueOf(dgo.getOutAnmtType());
		inLength = dgo.getInAnmtLen() == 0 ? 100 : dgo.getInAnmtLen();
		outLength = dgo.getOutAnmtLen() == 0 ? 100 : dgo.getOutAnmtLen();
	}

	protected boolean hasCenter() {
		return true;
	}

	/**
	 * Collects what it takes to move this object to the state in dto. Key values cover a layout
	 * change (added only when x or y differs) and stroke width; color transitions cover a plain
	 * Color fill (fill mode) or stroke (outline mode) that differs from the DTO paint and always
	 * last 2 s. Path transition and rotate timeline may be null; the caller combines the parts.
	 */
	protected Pair<Pair<List<KeyValue>, List<Transition>>, Pair<PathTransition, Timeline>> buildBaseTransitions(
			DraggableObjectDto preDod, final DraggableObjectDto dto, Duration time, int subTimes) {
		List<KeyValue> keyValueList = new ArrayList<KeyValue>();
		List<Transition> transitionList = new ArrayList<Transition>();
		if (dto.getPanelX() != this.getLayoutX() || dto.getPanelY() != this.getLayoutY()) {
			keyValueList.add(new KeyValue(this.layoutXProperty(), dto.getPanelX()));
			keyValueList.add(new KeyValue(this.layoutYProperty(), dto.getPanelY()));
		}
		if (getNode() instanceof Shape) {
			Shape shape = (Shape) getNode();
			if (shape.getStrokeWidth() != dto.getWidth())
				keyValueList.add(new KeyValue(shape.strokeWidthProperty(), dto.getWidth()));
			if (!strokeFlag && shape.getFill() != null && !shape.getFill().toString().equals(dto.getPaint())
					&& shape.getFill() instanceof Color) {
				FillTransition fillTransition = new FillTransition(Duration.seconds(2.0), shape);
				fillTransition.setFromValue((Color) shape.getFill());
				fillTransition.setToValue(Color.valueOf(dto.getPaint()));
				fillTransition.setCycleCount(1);
				transitionList.add(fillTransition);
			} else {
				if (strokeFlag && shape.getStroke() != null && !shape.getStroke().toString().equals(dto.getPaint())
						&& shape.getStroke() instanceof Color) {
					StrokeTransition strokeTransition = new StrokeTransition(Duration.seconds(2.0), shape);
					strokeTransition.setFromValue((Color) shape.getStroke());
					strokeTransition.setToValue(Color.valueOf(dto.getPaint()));
					strokeTransition.setCycleCount(1);
					transitionList.add(strokeTransition);
				}
			}
		}
		Timeline rotateTransition = buildRotateTimeline(dto, time, subTimes);
		PathTransition pathTransition = buildPathTransition(preDod, dto, time, subTimes);
		return new Pair<>(new Pair<>(keyValueList, transitionList), new Pair<>(pathTransition, rotateTransition));
	}

	/**
	 * Returns null when there are no path points or when every point equals the current center.
	 * The path starts at the previous slide's center when one exists, else at startMove.
	 */
	protected final PathTransition buildPathTransition(DraggableObjectDto preDod, final DraggableObjectDto dto, Duration time,
			int subTimes) {
		if (dto.getPaths().size() <= 0)
			return null;

		Path path = new Path();
		path.getElements().add(preDod == null ? startMove() : new MoveTo(preDod.getCenterMeX(), preDod.getCenterMeY()));
		boolean valid = false;
		for (XYDto dto1 : dto.getPaths()) {
			if (dto1.getX() != centerX.get() || dto1.getY() != centerY.get())
				valid = true;
			path.getElements().add(new LineTo(dto1.getX(), dto1.getY()));
		}
		if (!valid)
			return null;

		PathTransition pathTransition = new PathTransition();
		pathTransition.setDuration(scaleDuration(time, subTimes));
		pathTransition.setNode(getNode());
		pathTransition.setPath(path);
		pathTransition.setCycleCount(scaleCycles(subTimes));
		pathTransition.setOnFinished(event -> onAnimationEnd(dto));
		return pathTransition;
	}

	/**
	 * Default path start is the current center; subclasses may override it.
	 */
	protected MoveTo startMove() {
		return new MoveTo(centerX.get(), centerY.get());
	}

	/**
	 * Hook run when a path or rotate animation built here finishes; it does nothing by default.
	 */
	protected void onAnimationEnd(DraggableObjectDto dto) {
	}

	/**
	 * Returns null when the node's rotate property already equals the target; otherwise appends a
	 * Rotate about the DTO pivot and animates it to the DTO angle.
	 */
	protected final Timeline buildRotateTimeline(final DraggableObjectDto dto, Duration time, int subTimes) {
		if (getNode().getRotate() == dto.getRotate())
			return null;
		Rotate rotate = new Rotate(0, dto.getPivotX(), dto.getPivotY());
		getNode().getTransforms().add(rotate);
		Timeline animation = new Timeline(
				new KeyFrame(scaleDuration(time, subTimes), new KeyValue(rotate.angleProperty(), dto.getRotate())));
		animation.setOnFinished(event -> onAnimationEnd(dto));
		animation.setCycleCount(scaleCycles(subTimes));
		return animation;
	}

	/**
	 * Without a chosen exit animation a fade from opacity 1 to 0 is used; otherwise the chosen one
	 * gets outLength.
	 */
	@Override
	public Animation createExitAnimation(Duration time) {
		if (outAnimation == null) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(1);
			trans.setToValue(0);
			return trans;
		}
		return outAnimation.createAnimation(getNode(), time, outLength);
	}

	/**
	 * SCRIBE goes through scribeAnimation, which returns null when the subclass has no scribe
	 * paths; other choices use inLength, and a missing choice fades from 0 to 1.
	 */
	@Override
	public Animation createEnterAnimation(Duration time) {
		if (inAnimation == null) {
			FadeTransition trans = new FadeTransition(time, getNode());
			trans.setFromValue(0);
			trans.setToValue(1);
			return trans;
		}
		if (inAnimation.equals(InAnimation.SCRIBE)) {
			return scribeAnimation(time);
		}
		return inAnimation.createAnimation(getNode(), time, inLength);
	}

	/**
	 * Builds the opening animation: every non-animation-view object runs a 0.1 s exit, all in
	 * parallel, then all enter animations and animation-view transitions run in parallel over the
	 * slide duration. With playnow it plays at once and calls firstSlidePlayed when done. Returns
	 * null when there is nothing to animate.
	 */
	public static Animation transitionIn(SlideView slide, AnchorPane canvas, final SlideDto dto, boolean playnow) {
		List<Node> tobeDeleted = new ArrayList<Node>();
		List<Animation> tlsDelete = new ArrayList<Animation>();
		List<Animation> tlsAdd = new ArrayList<Animation>();
		final ObservableList<Node> nodes = canvas.getChildren();
		for (Node node : nodes) {
			if (!(node instanceof DraggableNode))
				continue;
			final DraggableNode dragObj = (DraggableNode) node;
			if (node instanceof DraggableAnimationView) {
				tlsAdd.addAll(dragObj.buildTransitions(null, null, null, 0));
			} else {
				tlsDelete.add(dragObj.createExitAnimation(Duration.seconds(.1)));
				tlsAdd.add(dragObj.createEnterAnimation(Duration.seconds(dto.getThisDuration())));
			}
		}
		if (tlsDelete.size() > 0 || tlsAdd.size() > 0) {
			ParallelTransition ptDelete = new ParallelTransition(tlsDelete.toArray(new Animation[0]));
			ptDelete.setCycleCount(1);
			ptDelete.setAutoReverse(false);
			ParallelTransition pt = new ParallelTransition(tlsAdd.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			SequentialTransition st = new SequentialTransition(ptDelete, pt);
			if (playnow) {
				st.setOnFinished((event) -> {
					removeNodes(tobeDeleted, slide, canvas, true);
				});
				st.play();
			}
			return st;
		} else {
			if (playnow) {
				removeNodes(tobeDeleted, slide, canvas, true);
			}
			return null;
		}
	}

	/**
	 * Builds one parallel animation from preDto to dto, matching canvas objects to DTOs by id.
	 * Objects kept in dto get transitions from their previous DTO (null when absent from preDto),
	 * objects missing from dto get an exit animation and are removed afterwards, and DTOs with no
	 * object are loaded and get an enter animation. The optional scroll timeline runs in parallel
	 * with all of these.
	 */
	public static Animation transitionBetween(SlideView slide, AnchorPane canvas, final SlideDto preDto,
			final SlideDto dto, Timeline scrollTimeline, int subTimes, boolean playnow) {
		List<Animation> tls = new ArrayList<Animation>();
		if (scrollTimeline != null) {
			tls.add(scrollTimeline);
		}
		List<Node> tobeDeleted = new ArrayList<Node>();
		final ObservableList<Node> nodes = canvas.getChildren();
		for (Node node : nodes) {
			if (!(node instanceof DraggableNode))
				continue;
			final DraggableNode dragObj = (DraggableNode) node;
			boolean exists = false;
			for (DraggableObjectDto dod : dto.getChildren()) {
				if (dod.getId().equals(dragObj.getObjectId())) {
					exists = true;
					DraggableObjectDto preDod = null;
					for (DraggableObjectDto d : preDto.getChildren()) {
						if (d.getId().equals(dragObj.getObjectId())) {
							preDod = d;
							break;
						}
					}
					tls.addAll(dragObj.buildTransitions(preDod, dod, Duration.seconds(dto.getThisDuration()), subTimes));
					break;
				}
			}
			if (!exists) {
				tls.add(dragObj.createExitAnimation(Duration.seconds(dto.getThisDuration())));
				tobeDeleted.add(node);
			}
		}

		// Second pass finds DTOs with no matching object; loadNode adds each new node to the
		// canvas in DTO order.
		for (DraggableObjectDto dod : dto.getChildren()) {
			boolean exists = false;
			for (Node node : nodes) {
				if (!(node instanceof DraggableNode))
					continue;
				final DraggableNode dragObj = (DraggableNode) node;
				if (dod.getId().equals(dragObj.getObjectId())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				final DraggableNode newNode = loadNode(slide.getController(), canvas, dod);
				assert (newNode != null);
				if (newNode instanceof DraggableAnimationView) {
					tls.addAll(newNode.buildTransitions(null, null, null, 0));
				} else if (newNode != null)
					tls.add(newNode.createEnterAnimation(Duration.seconds(dto.getThisDuration())));
			}
		}
		if (tls.size() > 0) {
			ParallelTransition pt = new ParallelTransition(tls.toArray(new Animation[0]));
			pt.setCycleCount(1);
			pt.setAutoReverse(false);
			if (playnow) {
				pt.setOnFinished((event) -> {
					removeNodes(tobeDeleted, slide, canvas, false);
				});
				pt.play();
			}
			return pt;
		} else {
			if (playnow) {
				removeNodes(tobeDeleted, slide, canvas, false);
			}
			return null;
		}
	}

	/**
	 * Removes the nodes whose exit has finished, then tells the slide whether the first slide or a
	 * later transition has finished.
	 */
	private static void removeNodes(List<Node> tobeDeleted, SlideView slide, AnchorPane canvas, boolean first) {
		for (Node node : tobeDeleted)
			canvas.getChildren().remove(node);
		if (first)
			slide.firstSlidePlayed();
		else
			slide.transitionPlayed();
	}

	/**
	 * Replaces every draggable object on the canvas with ones built from dto, mapping ids to nodes
	 * including composition members. Bindings come from the handler; a binding is reconnected only
	 * when both ends exist and the target offers the anchor, otherwise it is skipped.
	 */
	public static void loadSlide(SlideDocument handler, AnchorPane canvas, final SlideDto dto) {
		Map<String, DraggableNode> id2Node = new HashMap<String, DraggableNode>();
		canvas.getChildren().removeIf(node -> node instanceof DraggableNode);
		for (DraggableObjectDto child : dto.getChildren()) {
			DraggableNode dgo = loadNode(handler, canvas, child);
			if (dgo != null) {
				id2Node.put(dgo.getObjectId(), dgo);
				if (dgo instanceof DraggableComposition) {
					id2Node.putAll(((DraggableComposition) dgo).getIdToNodeMap());
				}
			}
		}
		for (AnchorBindDto binding : handler.getAnchors()) {
			DraggableNode source = id2Node.get(binding.getSourceId());
			DraggableNode target = id2Node.get(binding.getTargetId());
			if (source != null && target != null) {
				AnchorPoint targetAnchor = target.anchorFor(binding.getTargetType());
				if (targetAnchor != null) {
					source.connectAnchor(binding.getSourceType(), targetAnchor);
				}
			}
		}
	}

	/**
	 * Copies the DTO id onto the new node, which id matching in transitionBetween and loadSlide
	 * relies on.
	 */
	private static DraggableNode loadNode(SlideDocument handler, AnchorPane canvas, final DraggableObjectDto child) {
		DraggableNode node = createNode(handler, canvas, child);
		if (node != null) {
			((Node) node).setId(child.getId());
		}
		return node;
	}

	/**
	 * Unlike loadNode it does not copy the DTO id onto the node here, and it calls setBounds with
	 * offsets 10, 10.
	 */
	public static DraggableNode loadPlacedNode(SlideDocument handler, AnchorPane canvas, final DraggableObjectDto child) {
		final DraggableNode node = createNode(handler, canvas, child);
		if (node != null) {
			node.setBounds(10, 10, 0, 0, true);
		}
		return node;
	}

	/**
	 * Picks a factory by the DTO's runtime type; an unknown type gives null and nothing is added.
	 * A new node gets the shared scale and is appended to the canvas. Any exception is printed and
	 * turned into null, so callers see every failure as null.
	 */
	private static DraggableNode createNode(SlideDocument handler, AnchorPane canvas, final DraggableObjectDto child) {
		try {
			DraggableNode node = null;
			if (child instanceof DraggableCompositionDto) {
				node = DraggableComposition.fromDto(handler, (DraggableCompositionDto) child);
			} else if (child instanceof DraggableTextDto) {
				node = DraggableText.fromDto(handler, (DraggableTextDto) child);
			} else if (child instanceof DraggableEllipseDto) {
				node = EllipseShape.create(handler, (DraggableEllipseDto) child);
			} else if (child instanceof DraggableFreeDrawDto) {
				node = DraggableFreeDraw.fromDto(handler, (DraggableFreeDrawDto) child);
			} else if (child instanceof DraggableLineDto) {
				node = DraggableLine.create(handler, (DraggableLineDto) child);
			} else if (child instanceof DraggableRectangleDto) {
				node = RectangleShape.create(handler, (DraggableRectangleDto) child);
			} else if (child instanceof DraggableImageDto) {
				node = DraggableImage.create(handler, (DraggableImageDto) child);
			} else if (child instanceof DraggableAnimationDto) {
				node = DraggableAnimationView.create(handler, (DraggableAnimationDto) child);
			}

			if (node != null) {
				node.setScale(scale);
				canvas.getChildren().add((Node) node);
			}
			return node;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the source point unchanged when x is within 1 of targetX or y within 1 of targetY,
	 * else null; both targets are unboxed, so neither may be null. Example: source (10.5, 20) and
	 * targetX 10 return (10.5, 20).
	 */
	protected final XYDto snapPoint(Point2D source, Double targetX, Double targetY) {
		double x = source.getX(), y = source.getY();
		if (isNear(x, targetX))
			return new XYDto(x, y);
		if (isNear(y, targetY))
			return new XYDto(x, y);
		return null;
	}

	/**
	 * Strict distance under 1: 9.1 against 10 is near, 9.0 is not.
	 */
	protected static boolean isNear(double source, double target) {
		if (Math.abs(source - target) < 1)
			return true;
		return false;
	}

	/**
	 * Changes the shared static scale for all objects and sets this marker's radius to 10 times
	 * it, so 1.5 gives 15.
	 */
	@Override
	public void setScale(double scale) {
		DraggableObject.scale = scale;
		centerMarker.setRadius(scale * 10);
	}

	/**
	 * Inside a Group the time is split across subTimes cycles: 4 s with subTimes 2 gives 2 s per
	 * cycle, still 4 s in total, while outside a Group it stays 4 s.
	 */
	protected final Duration scaleDuration(Duration time, int subTimes) {
		if (getParent() != null && getParent() instanceof Group)
			return time.divide(subTimes);
		return time;
	}

	/**
	 * Pairs with scaleDuration: subTimes cycles inside a Group, otherwise one.
	 */
	protected final int scaleCycles(int subTimes) {
		if (getParent() != null && getParent() instanceof Group)
			return subTimes;
		return 1;
	}
}
