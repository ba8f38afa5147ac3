/* Stand-in for Gluon Glisten's AppBar (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.control;

import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

/** The bar on top of the window: navigation icon, title, then the current view's action items. */
public class AppBar extends HBox {
	private final StackPane navIcon = new StackPane();
	private final Label title = new Label();
	private final HBox actionItems = new HBox(4);

	public AppBar() {
		super(8);
		getStyleClass().add("app-bar");
		setAlignment(Pos.CENTER_LEFT);
		setPadding(new Insets(4, 8, 4, 8));
		setMinHeight(48);
		setStyle("-fx-background-color: #1e88e5;");
		title.setStyle("-fx-text-fill: white; -fx-font-size: 16px;");
		title.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(title, Priority.ALWAYS);
		actionItems.setAlignment(Pos.CENTER_RIGHT);
		getChildren().addAll(navIcon, title, actionItems);
	}

	public void setNavIcon(Node icon) {
		if (icon == null) {
			navIcon.getChildren().clear();
		} else {
			navIcon.getChildren().setAll(icon);
		}
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	public ObservableList<Node> getActionItems() {
		return actionItems.getChildren();
	}
}
