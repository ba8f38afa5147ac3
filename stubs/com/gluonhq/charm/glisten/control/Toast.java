/* Stand-in for Gluon Glisten's Toast (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.control;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

/** A short message at the bottom of the window that goes away by itself after about two seconds. */
public class Toast {
	private static Popup current;

	private final String text;

	public Toast(String text) {
		this.text = text;
	}

	/** May be called from any thread; without a window the message is only printed. */
	public void show() {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(this::show);
			return;
		}
		Window owner = Dialog.ownerWindow();
		if (owner == null) {
			System.out.println("Toast: " + text);
			return;
		}
		if (current != null) {
			current.hide();
		}
		Label label = new Label(text);
		label.getStyleClass().add("toast");
		label.setWrapText(true);
		label.setMaxWidth(Math.max(200, owner.getWidth() - 80));
		label.setStyle("-fx-background-color: rgba(50, 50, 50, 0.9); -fx-text-fill: white;"
				+ " -fx-padding: 10 16 10 16; -fx-background-radius: 16;");
		Popup popup = new Popup();
		popup.getContent().add(label);
		popup.setOnShown(e -> {
			popup.setX(owner.getX() + (owner.getWidth() - popup.getWidth()) / 2);
			popup.setY(owner.getY() + owner.getHeight() - popup.getHeight() - 60);
		});
		popup.show(owner);
		current = popup;
		PauseTransition pause = new PauseTransition(Duration.seconds(2));
		pause.setOnFinished(e -> {
			popup.hide();
			if (current == popup) {
				current = null;
			}
		});
		pause.play();
	}
}
