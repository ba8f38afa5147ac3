/* Stand-in for Gluon Glisten's Dialog (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.control;

import com.gluonhq.charm.glisten.application.MobileApplication;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * A modal window: title on top, content in the middle, buttons below. showAndWait() blocks
 * (nested event loop) until hide() or the window is closed, and answers the result set by setResult.
 */
public class Dialog<T> {
	private static final Deque<Stage> OPEN = new ArrayDeque<>();

	private final boolean fullscreen;
	private final BorderPane root = new BorderPane();
	private final HBox buttons = new HBox(8);
	private String titleText = "";
	private EventHandler<WindowEvent> onShown;
	private EventHandler<WindowEvent> onHidden;
	private Stage stage;
	private T result;

	public Dialog() {
		this(false);
	}

	/** fullscreen: the dialog covers the application window. */
	public Dialog(boolean fullscreen) {
		this.fullscreen = fullscreen;
		root.getStyleClass().add("dialog");
		root.setPadding(new Insets(12));
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(12, 0, 0, 0));
		root.setBottom(buttons);
	}

	public void setTitle(Node title) {
		BorderPane.setMargin(title, new Insets(0, 0, 12, 0));
		root.setTop(title);
	}

	public void setTitleText(String text) {
		titleText = text == null ? "" : text;
		Label label = new Label(titleText);
		label.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
		setTitle(label);
	}

	public void setContent(Node content) {
		root.setCenter(content);
	}

	public ObservableList<Node> getButtons() {
		return buttons.getChildren();
	}

	public void setResult(T value) {
		result = value;
	}

	public void setOnShown(EventHandler<WindowEvent> handler) {
		onShown = handler;
	}

	public void setOnHidden(EventHandler<WindowEvent> handler) {
		onHidden = handler;
	}

	public void hide() {
		if (stage != null) {
			stage.hide();
		}
	}

	/**
	 * Shows the dialog and waits until it is hidden; empty when no result was set.
	 * From a background thread the dialog is shown on the FX thread and the caller waits for it.
	 */
	public Optional<T> showAndWait() {
		if (!Platform.isFxApplicationThread()) {
			FutureTask<Optional<T>> task = new FutureTask<>(this::showAndWait);
			Platform.runLater(task);
			try {
				return task.get();
			} catch (Exception e) {
				e.printStackTrace();
				return Optional.empty();
			}
		}
		if (stage == null) {
			stage = createStage();
		}
		OPEN.push(stage);
		if (!Platform.canStartNestedEventLoop()) {
			stage.show(); // during an animation or layout pass: cannot block, so show without waiting
			return Optional.empty();
		}
		stage.showAndWait();
		return Optional.ofNullable(result);
	}

	/**
	 * This stub opens a separate modal Stage, whereas Glisten shows its dialogs inside the
	 * application window, over the current view.
	 */
	private Stage createStage() {
		Stage s = new Stage();
		s.initModality(Modality.APPLICATION_MODAL);
		Window owner = ownerWindow();
		if (owner != null) {
			s.initOwner(owner);
			if (fullscreen) {
				s.setX(owner.getX());
				s.setY(owner.getY());
				s.setWidth(owner.getWidth());
				s.setHeight(owner.getHeight());
			}
		}
		s.setTitle(titleText);
		s.setScene(new Scene(root));
		s.setOnShown(e -> {
			if (onShown != null) {
				onShown.handle(e);
			}
		});
		s.setOnHidden(e -> {
			OPEN.remove(s);
			if (onHidden != null) {
				onHidden.handle(e);
			}
		});
		return s;
	}

	/** The window a dialog or toast belongs to: the top open dialog, else the application window. */
	static Window ownerWindow() {
		if (!OPEN.isEmpty()) {
			return OPEN.peek();
		}
		MobileApplication app = MobileApplication.getInstance();
		Stage primary = app == null ? null : app.getPrimaryStage();
		return primary != null && primary.isShowing() ? primary : null;
	}
}
