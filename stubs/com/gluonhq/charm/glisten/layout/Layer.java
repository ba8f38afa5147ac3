/* Stand-in for Gluon Glisten's Layer (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.layout;

import com.gluonhq.charm.glisten.application.MobileApplication;

import javafx.scene.layout.StackPane;

/**
 * A pane shown over the whole window (above the app bar and the view) by MobileApplication.showLayer
 * or {@link #show()}. Put the content in getChildren(); a click on the dimmed background outside it hides the layer.
 */
public class Layer extends StackPane {

	public Layer() {
		setStyle("-fx-background-color: rgba(0, 0, 0, 0.3);");
		setOnMouseClicked(e -> {
			if (e.getTarget() == this) {
				hide();
			}
		});
	}

	public void show() {
		MobileApplication app = MobileApplication.getInstance();
		if (app != null && !isShowing()) {
			app.getGlassPane().getChildren().add(this);
		}
	}

	public void hide() {
		if (getParent() instanceof StackPane) {
			((StackPane) getParent()).getChildren().remove(this);
		}
	}

	public boolean isShowing() {
		return getParent() != null;
	}
}
