/*
 * Circular handle that drags a whole shape through its BoundsEditor rather than reshaping it. Each
 * drag step passes scene coordinates to dragCenter and moves the handle only if the step stays
 * inside the canvas and dragCenter returns true. Release reports the final position, then calls
 * dragEnded(true). A double-click with the primary or secondary button opens the settings dialog.
 */
package anchor;

import com.jalderel.animation.views.PrimaryPresenter;

import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;

import canvas.BoundsEditor;

public final class CanvasPoint extends Circle {

	private final BoundsEditor listener;
	
	public CanvasPoint(BoundsEditor listener, Color color, double x, double y) {
		super(x, y, 10);
		this.listener = listener;
		setFill(color.deriveColor(1, 1, 1, 0.5));
		setStroke(color);
		setStrokeWidth(2);
		setStrokeType(StrokeType.OUTSIDE);
		setOnMousePressed((e) -> {
			getScene().setCursor(Cursor.MOVE);
			e.consume();
		});
		setOnMouseReleased(e -> {
			getScene().setCursor(Cursor.HAND);
			// Final position goes to dragCenter before dragEnded, which gets true here where
			// AnchorPoint passes false.
			CanvasPoint.this.listener.dragCenter(e.getSceneX(), e.getSceneY());
			CanvasPoint.this.listener.dragEnded(true);
			e.consume();
		});
		setOnMouseDragged(e -> {
			double x1, y1;
			// No grab offset is kept, so the center snaps to the pointer, under the same bounds
			// rule as AnchorPoint.
			if ((x1 = e.getX()) - getRadius() > 0 && x1 + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefWidth() && (y1 = e.getY()) - getRadius() > 0 && y1 + getRadius() < PrimaryPresenter.THE_CANVAS.getPrefHeight()) {
				// The listener can refuse the move, leaving the handle where it was.
				if (CanvasPoint.this.listener.dragCenter(e.getSceneX(), e.getSceneY())) {
					setCenterX(x1);
					setCenterY(y1);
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
			if (e.getButton().equals(MouseButton.SECONDARY)) {
				if (e.getClickCount() >= 2) {
					CanvasPoint.this.listener.showSettingsDialog();
					e.consume();
					return;
				}
			} else if (e.getButton().equals(MouseButton.PRIMARY) && e.getClickCount() >= 2) {
				CanvasPoint.this.listener.showSettingsDialog();
				e.consume();
			}
		});
	}

}
