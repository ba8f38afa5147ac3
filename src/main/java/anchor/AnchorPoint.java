/*
 * Draggable circular handle whose center drives two external coordinate properties, so moving it
 * reshapes whatever the BoundsEditor listener owns. Press, drag and release share a DragDelta so
 * the grab offset is kept while dragging. Each accepted drag step reports the new position to
 * listener.resize, which may return a nearby anchor. If that anchor belongs to another editor, the
 * stick option is on and the two are within 5 pixels, the user is asked to join them. On OK, two
 * free-draw editors are merged; otherwise the centers are bound and the pair is recorded.
 */
package anchor;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Alert;

import app.animation.DraggableFreeDraw;
import i18n.BundleProvider;
import canvas.BoundsEditor;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

public final class AnchorPoint extends Circle {

	private ResourceBundle bundle = BundleProvider.getBundle();

	private final AnchorType type;
	private final BoundsEditor listener;
	// joined to another shape's anchor by bindCenterTo (a bidirectional binding is not reported by isBound())
	private boolean joined;
	
	public AnchorPoint(AnchorType type, BoundsEditor listener, Color color, DoubleProperty x, DoubleProperty y) {
		// Radius 10 is also the margin used in the drag bounds check.
		super(x.get(), y.get(), 10);
		this.listener = listener;
		this.type = type;
		setFill(color.deriveColor(1, 1, 1, 0.5));
		setStroke(color);
		setStrokeWidth(2);
		setStrokeType(StrokeType.OUTSIDE);
		// From here on x and y follow the circle's center one way, so the shape reads its
		// coordinates from this handle.
		x.bind(centerXProperty());
		y.bind(centerYProperty());
		final DragDelta dragDelta = new DragDelta();
		setOnMousePressed((e) -> {
			// Offset between center and pointer, e.g. center 100 pressed at 103 gives -3, so
			// dragging to 120 puts the center at 117 instead of jumping.
			dragDelta.x = getCenterX() - e.getX();
			dragDelta.y = getCenterY() - e.getY();
			getScene().setCursor(Cursor.MOVE);
			e.consume();
		});
		setOnMouseReleased(e -> {
			getScene().setCursor(Cursor.HAND);
			AnchorPoint.this.listener.dragEnded(false);
			e.consume();
		});
		setOnMouseDragged(e -> {
			double x1, y1;
			// A step is applied only if the whole circle stays strictly inside the canvas
			// preferred size, e.g. with width 800 the center x must lie in (10, 790); otherwise
			// nothing moves.
			if ((x1 = dragDelta.x + e.getX()) - getRadius() > 0 && x1 + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefWidth() && (y1 = dragDelta.y + e.getY()) - getRadius() > 0 && y1 + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
				setCenterX(x1);
				setCenterY(y1);
				AnchorPoint anchor;
				// Joining is considered only when resize reports an anchor owned by a different
				// editor.
				if ((anchor = AnchorPoint.this.listener.resize(this, x1, y1, e.getSceneX(), e.getSceneY())) != null && anchor.listener != AnchorPoint.this.listener) {
					if (!PrimaryPresenter.PRIMARY_PRESENTER.getStickOption()) {
						return;
					}
					// An anchor that is already joined is not offered another join.
					if (joined) {
						return;
					}
					// Offer to join with another shape's anchor when dragged close to it
					if (Math.abs(getCenterX() - anchor.getCenterX()) < 5 && Math.abs(getCenterY() - anchor.getCenterY()) < 5) {
						Alert alert = new Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION, bundle.getString("anchor.bind.tip"));
						Optional<ButtonType> rs = alert.showAndWait();
						if (rs.isPresent() && rs.get().equals(ButtonType.OK)) {
							// Two free-draw editors are merged into one; any other pair keeps
							// separate shapes linked through their anchors.
							if (AnchorPoint.this.listener instanceof DraggableFreeDraw && anchor.listener instanceof DraggableFreeDraw) {
								((DraggableFreeDraw)AnchorPoint.this.listener).merge((DraggableFreeDraw)anchor.listener, AnchorPoint.this, anchor);
							} else {
								AnchorPoint.this.bindCenterTo(anchor);
								// Records the link by both object ids and anchor types.
								AnchorPoint.this.listener.bindPair(AnchorPoint.this.listener.getObjectId(), AnchorPoint.this.type, anchor.listener.getObjectId(), anchor.type);
							}
						}
					}
				}
			}
			e.consume();
		});
		setOnMouseEntered(e -> {
			if (!e.isPrimaryButtonDown()) {
				getScene().setCursor(Cursor.HAND);
				e.consume();
			}
		});
		setOnMouseExited(e -> {
			if (!e.isPrimaryButtonDown()) {
				getScene().setCursor(Cursor.DEFAULT);
				e.consume();
			}
		});
		setOnMouseClicked(e -> {
			// Only a primary double-click triggers the editor's anchor action.
			if (e.getButton().equals(MouseButton.PRIMARY) && e.getClickCount() == 2) {
				AnchorPoint.this.listener.anchorAction(this);
				e.consume();
			}
		});
	}
	
	/**
	 * Binds the two centers in both directions, so dragging either moves both, and marks both
	 * anchors joined.
	 */
	public final void bindCenterTo(AnchorPoint point) {
		point.centerXProperty().bindBidirectional(centerXProperty());
		point.centerYProperty().bindBidirectional(centerYProperty());
		joined = point.joined = true;
	}
	
	/**
	 * Mutable holder shared by the press and drag lambdas, which cannot reassign captured locals.
	 */
	class DragDelta {
		double x, y;
	}

}
