/* Stand-in for Gluon Glisten's Alert (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.control;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

/** A message dialog: an OK button answering ButtonType.OK, plus CANCEL (ButtonType.CANCEL) for a confirmation. */
public class Alert extends Dialog<ButtonType> {

	public Alert(AlertType type, String text) {
		setTitleText(type == AlertType.CONFIRMATION ? "Confirm" : type == AlertType.ERROR ? "Error"
				: type == AlertType.WARNING ? "Warning" : "Information");
		Label message = new Label(text);
		message.setWrapText(true);
		message.setMaxWidth(400);
		setContent(message);
		getButtons().add(button(ButtonType.OK));
		if (type == AlertType.CONFIRMATION) {
			getButtons().add(button(ButtonType.CANCEL));
		}
	}

	private Button button(ButtonType type) {
		Button button = new Button(type.getText());
		button.setDefaultButton(type == ButtonType.OK);
		button.setCancelButton(type == ButtonType.CANCEL);
		button.setOnAction(e -> {
			setResult(type);
			hide();
		});
		return button;
	}
}
