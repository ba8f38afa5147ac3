/* Stand-in for Gluon Glisten's MaterialDesignIcon (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.visual;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

/** The icons this project uses, drawn as plain Unicode glyphs. */
public enum MaterialDesignIcon {
	ACCOUNT_CIRCLE("\u263A"),
	ADD("+"),
	ASPECT_RATIO("\u25AD"),
	BORDER_BOTTOM("\u2581"),
	COLLECTIONS("\u25A4"),
	CONTENT_COPY("\u2750"),
	CONTENT_PASTE("\u2B1A"),
	CREATE("\u270E"),
	DELETE("\u2716"),
	DONE("\u2714"),
	HOME("\u2302"),
	MENU("\u2630"),
	MORE_VERT("\u22EE"),
	REDO("\u21B7"),
	SEARCH("\u2315"),
	SUBDIRECTORY_ARROW_LEFT("\u21B5"),
	UNDO("\u21B6"),
	VIDEO_LIBRARY("\u25B6"),
	VISIBILITY("\u25C9");

	private final String glyph;

	MaterialDesignIcon(String glyph) {
		this.glyph = glyph;
	}

	/**
	 * This stub draws a Unicode glyph, whereas Glisten draws the icon from its Material Design
	 * icon font.
	 */
	public Node graphic() {
		Label label = new Label(glyph);
		label.getStyleClass().addAll("icon", "icon-" + name().toLowerCase());
		label.setStyle("-fx-font-size: 18px;");
		return label;
	}

	public Button button() {
		Button button = new Button(null, graphic());
		button.getStyleClass().add("icon-" + name().toLowerCase());
		button.setTooltip(new Tooltip(name()));
		return button;
	}

	public Button button(EventHandler<ActionEvent> onAction) {
		Button button = button();
		button.setOnAction(onAction);
		return button;
	}
}
