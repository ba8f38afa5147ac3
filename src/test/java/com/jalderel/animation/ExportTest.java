/*
 * Exercises video export from the slide panel. With no capture there is only a no-images message.
 * After a 1.5 s slide is saved and played with recording, the capture holds frames and export
 * succeeds. The server's item then names the video, and the file exists in the server's animations
 * dir. An animation opened from disk again has no capture. The server's list is read through
 * AnimationService into a CompletableFuture, so the callback's result can be awaited with a
 * timeout.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import i18n.BundleProvider;

import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import remote.AnimationItem;
import service.AnimationService;

class ExportTest extends ProgramTest {

	private final ResourceBundle bundle = BundleProvider.getBundle();

	/** the number of frames of a finished capture, or -1 while it is being written */
	private static int frames(File capture) {
		// ZipFile needs the zip's central directory, which is written last, so opening fails until
		// the file is complete. Any failure, including a missing file, gives -1.
		try (ZipFile zip = new ZipFile(capture)) {
			return zip.size();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test // J16
	void exportsTheCaptureOfThePlayAsTheGalleryItemsVideo() throws Exception {
		editor();
		slidePanel();
		clickOn("导出视频");
		waitForMessage(bundle.getString("dialog.export.noimages"));
		clickOn(ButtonType.OK.getText());
		clickOn(bundle.getString("dialog.close"));

		draw("#rectButton", 100, 100, 80, 50);
		slidePanel();
		// Ctrl+A selects the field's text so the written value replaces it.
		clickOn((TextField) beside("设置时长")).push(KeyCode.CONTROL, KeyCode.A).write("1.5");
		clickOn("设置时长");
		clickOn((TextField) beside("保存")).push(KeyCode.CONTROL, KeyCode.A).write("e16");
		clickOn("保存");
		waitForMessage(bundle.getString("response.success.saveanimation"));
		clickOn("播放全部并录屏");
		File capture = new File(root, "e16.cap");
		// The count is positive only once the capture file is complete. The check then allows one
		// frame fewer than the 15 the rate implies.
		waitUntil("the capture", () -> frames(capture) > 0);
		assertTrue(frames(capture) >= 14, frames(capture) + " frames"); // 10 a second while the slide plays 1.5 s

		slidePanel();
		clickOn("导出视频");
		waitForMessage("导出成功");
		CompletableFuture<AnimationItem> item = new CompletableFuture<>();
		// get() inside the callback throws if no item is named e16. The future then stays
		// incomplete, and item.get times out after 20 seconds.
		AnimationService.fetchAnimations(r -> item.complete(r.getData().stream().filter(i -> i.getName().equals("e16")).findFirst().get()));
		assertEquals("e16.mp4", item.get(20, TimeUnit.SECONDS).getVideo());
		assertTrue(new File(serverDir, "animations/e16.mp4").length() > 0);
		clickOn(bundle.getString("dialog.close"));

		fx(() -> slides().open(new File(root, "e16.ffxml"))); // an opened animation has no capture yet
		slidePanel();
		clickOn("导出视频");
		waitForMessage(bundle.getString("dialog.export.noimages"));
		clickOn(ButtonType.OK.getText());
		clickOn(bundle.getString("dialog.close"));
	}
}
