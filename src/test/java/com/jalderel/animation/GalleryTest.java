/*
 * Drives the gallery of animations kept on a test server. Items saved from the editor must appear
 * with a thumbnail, the owner and a view count with a date, and the add button must open an empty
 * editor. Each item's menu must play, open, delete, download the video, and show the help. Several
 * tests point the animation.server system property at a closed port or a scripted socket to check
 * failures. After each test the property is restored and stray dialog windows are closed. A second
 * server serves items with path-like names, to check that nothing lands outside the root dir.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.charm.glisten.application.MobileApplication;

import i18n.BundleProvider;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import canvas.DraggableNode;
import server.AnimationServer;
import service.AnimationService;

class GalleryTest extends ProgramTest {

	private final ResourceBundle bundle = BundleProvider.getBundle();

	private void saveAnimation(String name) {
		saveAnimation(name, "response.success.saveanimation");
	}

	/** draws a rectangle in an empty editor, saves it from the slide panel as name and waits for the message key */
	private void saveAnimation(String name, String message) {
		editor();
		draw("#rectButton", 100, 100, 120, 80);
		slidePanel();
		TextField field = beside("保存");
		// The field is cleared first so the name replaces any earlier text.
		fx(field::clear);
		clickOn(field).write(name);
		clickOn("保存");
		waitForMessage(bundle.getString(message));
		clickOn(bundle.getString("dialog.close"));
	}

	/** shows the gallery and waits until it is loaded again from the server */
	private void gallery() {
		// A fresh Label is put into the gallery pane before switching to another view and back.
		// The gallery counts as reloaded once that label has lost its parent and the view's
		// translateX is back at 0.
		Label marker = new Label();
		Node view = fx(() -> MobileApplication.getInstance().retrieveView("home").get());
		fx(() -> {
			((Pane) view.lookup("#galleryPane")).getChildren().add(marker);
			MobileApplication.getInstance().switchView("create");
			MobileApplication.getInstance().switchView("home");
		});
		waitUntil("the gallery", () -> marker.getParent() == null && view.getTranslateX() == 0);
	}

	private Optional<Node> tile(String name) {
		// A tile is a node whose id starts with animation_imageview_ and which holds a Labeled
		// showing exactly the name. The Optional is empty when no tile matches.
		return lookup(n -> n.getId() != null && n.getId().startsWith("animation_imageview_")
				&& from(n).lookup((Node m) -> m instanceof Labeled && name.equals(((Labeled) m).getText())).tryQuery().isPresent())
				.tryQuery();
	}

	private String text(Node tile, String part) {
		// Returns the text of the tile's first Labeled that contains part. It is used to read the
		// owner and the view-count line.
		return from(tile).lookup((Node m) -> m instanceof Labeled && ((Labeled) m).getText() != null
				&& ((Labeled) m).getText().contains(part)).<Labeled>query().getText();
	}

	/** clicks the entry key (of the bundle, else as is) of the item's menu ⋮ */
	private void menu(String name, String key) {
		// orElseThrow fails the test if the item's tile is missing. Keys absent from the bundle
		// are clicked as literal labels.
		clickOn(from(tile(name).orElseThrow()).lookup(".icon-more_vert").<Node>query());
		clickOn(bundle.containsKey(key) ? bundle.getString(key) : key);
	}

	private void hideToasts() {
		// Toasts are hidden through their windows, so an old message cannot satisfy the next wait.
		fx(() -> lookup(".toast").queryAll().forEach(n -> n.getScene().getWindow().hide()));
	}

	/** the window of the dialog on top of the application window */
	private Window dialog() {
		// Among showing Stages other than the primary one, reduce keeps the last in
		// listTargetWindows' order. The result is null when none is showing.
		return listTargetWindows().stream().filter(w -> w != MobileApplication.getInstance().getPrimaryStage()
				&& w instanceof Stage && w.isShowing()).reduce((a, b) -> b).orElse(null);
	}

	/** waits until the dialog plays the video (JavaFX plays MP4 through libavcodec, which .ci/run installs) */
	private void waitForPlayer() {
		// The player counts as ready only when a MediaView in that dialog has a player in the
		// PLAYING state.
		waitUntil("the player", () -> dialog() != null && from(dialog().getScene().getRoot()).lookup((Node n) -> n instanceof MediaView
				&& ((MediaView) n).getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING).tryQuery().isPresent());
	}

	@AfterEach
	void closeDialogsAndRestoreTheServer() {
		// Restores the address of the shared test server, which some tests point elsewhere, and
		// hides every Stage except the primary one, so no dialog carries over. The window list is
		// copied first because hiding a window changes Window.getWindows() while it is being
		// walked.
		System.setProperty("animation.server", "http://localhost:" + server.getPort());
		fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof Stage
				&& w != MobileApplication.getInstance().getPrimaryStage()).forEach(Window::hide));
	}

	@Test // J17
	void listsTheServersAnimationsAndAddOpensAnEmptyEditor() {
		saveAnimation("g17");
		gallery();
		Node tile = tile("g17").orElseThrow();
		ImageView thumbnail = from(tile).lookup((Node n) -> n instanceof ImageView).query();
		// Images load asynchronously. The thumbnail counts as loaded at a progress of 1, and it
		// must then have no error and a positive width.
		waitUntil("the thumbnail", () -> thumbnail.getImage() != null && thumbnail.getImage().getProgress() == 1);
		assertFalse(thumbnail.getImage().isError());
		assertTrue(thumbnail.getImage().getWidth() > 0);
		String user = System.getProperty("user.name");
		assertEquals(user, text(tile, user));
		String views = bundle.getString("animation.listview.title");
		// For a fresh item, the stats line must read 0, then the title text, then a yyyy-MM-dd
		// date.
		assertTrue(text(tile, views).matches("0" + views + "\\d{4}-\\d\\d-\\d\\d"), text(tile, views));

		clickOn(".icon-add");
		// The add button must lead to the #primary view with no objects and exactly one slide in
		// #slideContainer. The save field must be empty.
		waitUntil("an empty editor", () -> lookup("#primary").tryQuery().isPresent() && objects().isEmpty()
				&& lookup("#slideContainer").<HBox>query().getChildren().size() == 1);
		slidePanel();
		TextField name = beside("保存");
		assertEquals("", fx(() -> name.getText()), "not the previous animation's name");
		clickOn(bundle.getString("dialog.close"));
	}

	@Test // J18
	void playsAnAnimationInADialog() {
		saveAnimation("g18");
		gallery();
		menu("g18", "animation.listview.play");
		waitUntil("the play dialog", () -> dialog() != null && from(dialog().getScene().getRoot())
				.lookup((Node n) -> n instanceof DraggableNode).tryQuery().isPresent());
		// The dialog's canvas is taken as the parent of the first DraggableNode in it.
		AnchorPane played = (AnchorPane) from(dialog().getScene().getRoot()).lookup((Node n) -> n instanceof DraggableNode)
				.<Node>query().getParent();
		// Plus scales by 1.05, and minus then multiplies by 0.95, giving 1.05 × 0.95 = 0.9975.
		clickOn(bundle.getString("dialog.play.scale.plus"));
		assertEquals(1.05, played.getScaleX(), 1e-9);
		clickOn(bundle.getString("dialog.play.scale.minus"));
		assertEquals(1.05 * 0.95, played.getScaleY(), 1e-9);
		clickOn(bundle.getString("dialog.help.close"));
		waitUntil("the dialog closed", () -> dialog() == null);
		gallery();
		// After being played once, the item's view count must start with 1.
		assertTrue(text(tile("g18").orElseThrow(), bundle.getString("animation.listview.title")).startsWith("1"));
	}

	@Test // J19
	void opensAnAnimationInTheEditor() {
		saveAnimation("g19");
		File file = new File(root, "g19.ffxml");
		// Deleting the local copy first means the file found after opening must have been fetched
		// from the server and written back into the root dir.
		assertTrue(file.delete());
		editor();
		gallery();
		menu("g19", "animation.listview.open");
		waitUntil("the animation in the editor", () -> lookup("#primary").tryQuery().isPresent() && objects().size() == 1);
		assertTrue(file.isFile());
		assertTrue(MobileApplication.getInstance().getPrimaryStage().getTitle().startsWith("g19.ffxml"));
	}

	@Test // J20
	void deletesOwnAnimations() {
		saveAnimation("g20");
		gallery();
		menu("g20", "animation.listview.delete");
		waitForMessage(bundle.getString("response.fail.deleteanimation"));
		// The tile must be gone at once and still be gone after the gallery is reloaded.
		assertFalse(tile("g20").isPresent());
		gallery();
		assertFalse(tile("g20").isPresent());
	}

	@Test // J21
	void downloadsAndPlaysTheVideoAndTheHelp() throws Exception {
		saveAnimation("g21");
		// Builds a three-frame capture in memory, each frame a 64 by 48 PNG entry named
		// frame00000.png, frame00001.png and so on. It is exported through the service, and an
		// answer of "1" counts as done.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (int i = 0; i < 3; i++) {
				out.putNextEntry(new ZipEntry(String.format("frame%05d.png", i)));
				ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
			}
		}
		AtomicReference<String> answer = new AtomicReference<>();
		AnimationService.getInstance().exportVideo("g21", zip.toByteArray(), List.of(), "", r -> answer.set(r.getData()));
		waitUntil("the export", () -> "1".equals(answer.get()));
		File video = new File(serverDir, "animations/g21.mp4");
		// A copy of the exported video is placed beside it as g21.help.mp4. The help entry's file
		// is later compared with it by length.
		Files.copy(video.toPath(), new File(serverDir, "animations/g21.help.mp4").toPath());
		gallery();

		menu("g21", "下载视频");
		File downloaded = new File(root, "g21.mp4");
		waitForPlayer();
		// The downloaded file must have the same length as the server's video.
		assertEquals(video.length(), downloaded.length());
		clickOn(bundle.getString("dialog.close"));
		waitUntil("the dialog closed", () -> dialog() == null);

		menu("g21", "animation.listview.teach");
		waitForPlayer();
		// the help is kept among the program's own files, named by the character codes of the item's name
		assertEquals(video.length(), new File(root, ".private/assets/103-50-49.mp4").length());
		clickOn(bundle.getString("dialog.close"));
		waitUntil("the dialog closed", () -> dialog() == null);

		// the network drops midway through a new download: the window answers meanwhile, and no broken video stays
		CountDownLatch drop = new CountDownLatch(1);
		AtomicBoolean dropped = new AtomicBoolean();
		// A local ServerSocket on a free port answers the request line with a Content-Length of
		// 100000 but sends only 1000 zero bytes. It then waits up to 8 seconds for the latch.
		try (ServerSocket network = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket socket = network.accept()) {
					new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
					socket.getOutputStream().write(new byte[1000]);
					socket.getOutputStream().flush();
					drop.await(8, TimeUnit.SECONDS);
					dropped.set(true);
					// SO_LINGER with a timeout of 0 makes the close send a TCP reset. The client
					// therefore sees a dropped connection rather than a clean end of stream.
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			// The download dialog first opens with the real server's video. Only then is the
			// address switched and the re-download button pressed, so the new fetch goes to the
			// socket.
			menu("g21", "下载视频");
			waitForPlayer();
			System.setProperty("animation.server", "http://localhost:" + network.getLocalPort());
			clickOn("重新下载");
			// While the socket holds the connection, the partial 1000 bytes are on disk and the
			// window still responds. dropped being false proves these waits finished before the
			// drop.
			waitUntil("the download", () -> downloaded.length() == 1000);
			assertFalse(dropped.get(), "the window answered only when the network dropped");
			// Releasing the latch drops the connection. The failure message must follow, and the
			// partial file must be removed.
			drop.countDown();
			waitForMessage("下载失败，请重启APP后再试。");
		}
		assertFalse(downloaded.exists(), "a broken video stays");
		assertFalse(new File(root, ".private/assets/g21.mp4").exists());
		clickOn("OK");
	}

	@Test // J15, J17-J20: with the server out of reach the callers say so
	void saysWhenTheServerCannotBeReached() throws Exception {
		saveAnimation("g-down");
		gallery();
		int port;
		// Opening and closing a ServerSocket on port 0 yields a port that was free, with nothing
		// listening on it once it is closed.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("animation.server", "http://localhost:" + port);
		String message = bundle.getString("response.fail.null");
		// Play, open and delete must each report the unreachable server. Toasts are hidden before
		// each one so an older message cannot match.
		for (String key : List.of("animation.listview.play", "animation.listview.open", "animation.listview.delete")) {
			hideToasts();
			menu("g-down", key);
			waitForMessage(message);
		}
		hideToasts();
		// Switching away and back reloads the gallery, which must report the same failure.
		fx(() -> MobileApplication.getInstance().switchView("create"));
		fx(() -> MobileApplication.getInstance().switchView("home"));
		waitForMessage(message);
		hideToasts();
		// Saving also contacts the server and must fail with the same message.
		saveAnimation("g-down2", "response.fail.null");
	}

	@Test // J15, J18, J19, J21, J20: names that are no plain file names write nothing outside the root dir
	void refusesNamesThatAreNoPlainFileNames() throws Exception {
		// A second server is started on a temp dir whose items.json lists two items. One is named
		// ../gt3 with a plain ffxml name, and one is named gt3dots whose ffxml is a/... The ffxml
		// itself names ../gt3.wav as its background music.
		File data = Files.createTempDirectory("animation-other").toFile();
		File files = new File(data, "animations");
		files.mkdirs();
		new File(data, "music").mkdirs();
		String item = "{'id':%d,'name':'%s','username':'other','screenshot':'x.png','ffxml':'%s','video':'gt3.mp4',"
				+ "'help':'x','createtime':'2020-01-01 00:00:00','type':2}";
		Files.writeString(new File(data, "items.json").toPath(), ("[" + String.format(item, 1, "../gt3", "gt3.ffxml")
				+ "," + String.format(item, 2, "gt3dots", "a/..") + "]").replace('\'', '"'));
		String ffxml = "{'slides':[{'children':[]},{'children':[]}],'backgroundMusic':'../gt3.wav'}".replace('\'', '"');
		Files.writeString(new File(files, "gt3.ffxml").toPath(), ffxml);
		Files.writeString(new File(files, "gt3.mp4").toPath(), "video");
		Files.writeString(new File(data, "music/gt3.wav").toPath(), "music");
		// The root dir's parent is where a path escaping through these names would land. The three
		// files are deleted there first, so their later absence means something.
		File up = root.getParentFile();
		String[] outside = {"gt3.ffxml", "gt3.mp4", "gt3.wav"};
		for (String name : outside)
			new File(up, name).delete();
		AnimationServer other = AnimationServer.start(0, data);
		try {
			System.setProperty("animation.server", "http://localhost:" + other.getPort());
			gallery();
			menu("../gt3", "animation.listview.open");
			// Open, play and download must each fail with the disk-write message instead of
			// writing a file.
			waitForMessage("写磁盘失败");
			hideToasts();
			menu("gt3dots", "animation.listview.play");
			waitForMessage("写磁盘失败");
			menu("../gt3", "下载视频");
			waitForMessage("写磁盘失败");
			clickOn("OK");
			clickOn(bundle.getString("dialog.close"));
			// another's item offers no delete
			clickOn(from(tile("../gt3").orElseThrow()).lookup(".icon-more_vert").<Node>query());
			assertTrue(lookup(bundle.getString("animation.listview.play")).tryQuery().isPresent());
			assertFalse(lookup(bundle.getString("animation.listview.delete")).tryQuery().isPresent());
			push(KeyCode.ESCAPE);

			// A local copy of the ffxml with its ../gt3.wav music is opened and played for 1.5 s.
			// This must not create a file outside the root dir either.
			editor();
			File file = new File(root, "gt3.ffxml");
			Files.writeString(file.toPath(), ffxml);
			fx(() -> slides().open(file));
			fx(() -> slides().play(true, true, false));
			sleep(1500);
			fx(() -> slides().stop());
		} finally {
			other.stop();
		}
		// None of the three names may exist beside the root dir.
		for (String name : outside)
			assertFalse(new File(up, name).exists(), name);

		editor();
		slidePanel();
		TextField field = beside("保存");
		// A name with a slash, one starting with a dot, and a blank one must each be refused with
		// the invalid-file-name message. The dotted name must not have been written.
		for (String name : new String[] {"x/gt3", ".gt3", " "}) {
			hideToasts();
			fx(() -> field.setText(name));
			clickOn("保存");
			waitForMessage(bundle.getString("dialog.open.invalidFileName"));
		}
		clickOn(bundle.getString("dialog.close"));
		assertFalse(new File(root, ".gt3.ffxml").exists());
	}
}
