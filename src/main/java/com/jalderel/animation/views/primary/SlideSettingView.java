/*
 * Builds a panel on a Gluon Layer whose buttons drive the SlideContainer taken from the presenter:
 * slides are added, deleted, played or captured, given a length, repeat count and scroll position,
 * given a recorded voice, a voice file or background music, and opened, saved or exported.
 * setPresenter must run before the layer is shown or any button is pressed, because every handler
 * and refresh use slides. Each time the layer is attached, refresh loads the current slide's
 * values and the root dir's file names. File names from the combo box or the name field are
 * accepted only as bare names, so the files stay in the root dir.
 */
package com.jalderel.animation.views.primary;

import i18n.BundleProvider;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.layout.Layer;

import java.io.File;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 幻灯片面板：添加、删除、播放幻灯片，时长、重复次数、位置，录音、声音、背景音乐，保存、打开与导出视频。
 */
public class SlideSettingView {

	private final ResourceBundle bundle = BundleProvider.getBundle();
	private final Layer layer = new Layer();
	private final TextField durationField = new TextField();
	private final TextField countField = new TextField();
	private final TextField nameField = new TextField();
	private final ComboBox<String> fileBox = new ComboBox<>();
	private PrimaryPresenter presenter;
	/**
	 * The presenter's slide handler, cast in setPresenter; it stays null until then.
	 */
	private SlideContainer slides;

	public SlideSettingView() {
		durationField.setPrefWidth(80);
		countField.setPrefWidth(80);
		nameField.setPromptText("文件名");

		VBox panel = new VBox(8,
				new FlowPane(6, 6, button("添加幻灯片", e -> slides.addSlide()), button("删除当前幻灯片", e -> slides.deleteCurrentSlide()),
						button("播放本页", e -> play(false, false)), button("播放全部", e -> play(true, false)),
						button("播放全部并录屏", e -> play(true, true)), button("停止", e -> slides.stop())),
				new HBox(6, new Label(bundle.getString("button.changeDuration.text")), durationField, button("设置时长", e -> {
					// Text such as "abc" or an empty field throws NumberFormatException, so the
					// error toast shows and the slide keeps its old length.
					try {
						slides.setDuration(Double.parseDouble(durationField.getText()));
					} catch (NumberFormatException ex) {
						new Toast(bundle.getString("button.changeDuration.error")).show();
					}
				}), new Label("重复次数"), countField, button("设置次数", e -> {
					try {
						// parseInt also rejects "2.5", which gets the same toast as a bad
						// duration.
						slides.setSubAnimationTimes(Integer.parseInt(countField.getText()));
					} catch (NumberFormatException ex) {
						new Toast(bundle.getString("button.changeDuration.error")).show();
					}
				})),
				new FlowPane(6, 6, button("保持当前位置", e -> slides.setScrollPosition(presenter.getScrollPane().getVvalue(),
						presenter.getScrollPane().getHvalue())), button("开始录音", e -> slides.startRecording()),
						button("结束录音", e -> slides.stopRecording())),
				new HBox(6, fileBox, button("声音文件", e -> useFile(false)), button("背景音乐", e -> useFile(true)),
						button("打开动画", e -> open())),
				new HBox(6, nameField, button("保存", e -> save()), button("导出视频", e -> slides.export()),
						button(bundle.getString("dialog.close"), e -> layer.hide())));
		panel.setPadding(new Insets(12));
		panel.setMaxSize(640, 320);
		panel.setStyle("-fx-background-color: white;");
		layer.getChildren().add(panel);
		// The parent becomes non-null when the layer is shown, so the fields are reloaded on every
		// showing; the null parent on hiding is ignored.
		layer.parentProperty().addListener((obs, oldValue, newValue) -> {
			if (newValue != null)
				refresh();
		});
	}

	private static Button button(String text, EventHandler<ActionEvent> handler) {
		Button button = new Button(text);
		button.setOnAction(handler);
		return button;
	}

	public void setPresenter(PrimaryPresenter presenter) {
		this.presenter = presenter;
		// The handler must be a SlideContainer, or the cast throws ClassCastException.
		this.slides = (SlideContainer) presenter.getSlideHandler();
	}

	public Layer getLayer() {
		return layer;
	}

	/** the current slide's values and the files of the root dir */
	private void refresh() {
		durationField.setText(String.valueOf(slides.getDuration()));
		countField.setText(String.valueOf(slides.getSubAnimationTimes()));
		// The ".ffxml" suffix is stripped because save appends it again, e.g. "intro.ffxml" shows
		// as "intro".
		nameField.setText(slides.getFileName() == null ? "" : slides.getFileName().replace(".ffxml", ""));
		// Only plain files are listed; File.list returns null when the dir cannot be read, which
		// becomes an empty list.
		String[] names = AnimationApplication.getRootDir().list((dir, name) -> new File(dir, name).isFile());
		fileBox.setItems(FXCollections.observableArrayList(names == null ? new String[0] : names).sorted());
	}

	private void play(boolean all, boolean capture) {
		// Hiding first keeps the panel from covering the canvas while it plays.
		layer.hide();
		slides.play(true, all, capture);
	}

	private File selectedFile() {
		String name = fileBox.getValue();
		// A name must equal its own last path element, so "a/b.wav" or "../x.wav" is refused.
		if (name == null || !name.equals(new File(name).getName())) {
			new Toast(bundle.getString("dialog.open.invalidFileName")).show();
			return null;
		}
		return new File(AnimationApplication.getRootDir(), name);
	}

	private void useFile(boolean music) {
		File file = selectedFile();
		if (file == null)
			return;
		if (music)
			slides.setBackgroundMusic(file);
		else
			slides.setVoice(file);
	}

	private void open() {
		File file = selectedFile();
		if (file == null)
			return;
		layer.hide();
		slides.open(file);
	}

	private void save() {
		String name = nameField.getText() == null ? "" : nameField.getText().trim();
		// After trimming, an empty name, a path or a name starting with "." such as ".x" is
		// refused.
		if (name.isEmpty() || !name.equals(new File(name).getName()) || name.startsWith(".")) {
			new Toast(bundle.getString("dialog.open.invalidFileName")).show();
			return;
		}
		// The combo box is refreshed only after a successful save, so it then lists the new file.
		if (slides.save(name, new File(AnimationApplication.getRootDir(), name + ".ffxml")))
			refresh();
	}
}
