/* Stand-in for Gluon Glisten's NavigationDrawer (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.layout.Layer;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * The side panel opened from the app bar's menu button: a header and a list of items over the window.
 * Choosing an item closes the drawer; a {@link ViewItem} also switches to its view.
 */
public class NavigationDrawer extends Layer {
	private final BorderPane panel = new BorderPane();
	private final VBox items = new VBox(2);

	public NavigationDrawer() {
		getStyleClass().add("navigation-drawer");
		panel.setCenter(items);
		panel.setPrefWidth(260);
		panel.setMaxWidth(Region.USE_PREF_SIZE);
		panel.setStyle("-fx-background-color: white;");
		items.setPadding(new Insets(8, 0, 8, 0));
		items.addEventHandler(ActionEvent.ACTION, e -> close());
		StackPane.setAlignment(panel, Pos.CENTER_LEFT);
		getChildren().add(panel);
	}

	public ObservableList<Node> getItems() {
		return items.getChildren();
	}

	public void setHeader(Node header) {
		panel.setTop(header);
	}

	public void open() {
		show();
	}

	public void close() {
		hide();
	}

	/** A drawer entry; its onAction runs when chosen. */
	public static class Item extends Button {
		public Item(String title, Node graphic) {
			super(title, graphic);
			setMaxWidth(Double.MAX_VALUE);
			setAlignment(Pos.CENTER_LEFT);
			setGraphicTextGap(16);
			setPadding(new Insets(12, 16, 12, 16));
			setStyle("-fx-background-color: transparent; -fx-font-size: 14px;");
		}
	}

	/** A drawer entry that switches to the view registered under viewName. */
	public static class ViewItem extends Item {
		private final String viewName;

		public ViewItem(String title, Node graphic, String viewName) {
			super(title, graphic);
			this.viewName = viewName;
			setOnAction(e -> MobileApplication.getInstance().switchView(viewName));
		}

		public String getViewName() {
			return viewName;
		}
	}
}
