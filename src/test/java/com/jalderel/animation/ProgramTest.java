package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.fail;

import com.jalderel.animation.slide.SlideContainer;
import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import canvas.DraggableNode;
import server.AnimationServer;

/**
 * The program as its users run it, started once for all tests: the server stand-in on a free port of this
 * machine, a temporary root dir, and AnimationApplication in a real window.
 */
public abstract class ProgramTest extends FxRobot {

	protected static AnimationServer server;
	protected static File root;
	/** the server stand-in's data folder */
	protected static File serverDir;

	@BeforeAll
	static void startProgram() throws Exception {
		// Fields are static, so the program starts once. Later test classes return here and share
		// the same server, root and window.
		if (server != null)
			return;
		root = Files.createTempDirectory("animation-root").toFile();
		// These properties are set before setupApplication, so they are already in place when the
		// application starts.
		System.setProperty("animation.root", root.getPath());
		System.setProperty("animation.private", new File(root, ".private").getPath());
		serverDir = Files.createTempDirectory("animation-server").toFile();
		// Port 0 takes any free port. The real port is read back with getPort.
		server = AnimationServer.start(0, serverDir);
		System.setProperty("animation.server", "http://localhost:" + server.getPort());
		FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(AnimationApplication.class);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** runs on the FX thread and waits for the answer */
	protected static <T> T fx(Callable<T> call) {
		try {
			// A call taking longer than 20 s, or throwing, fails the test as an AssertionError.
			return WaitForAsyncUtils.asyncFx(call).get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static void fx(Runnable run) {
		fx(() -> {
			run.run();
			return null;
		});
	}

	/** starts on the FX thread without waiting: for calls that open a dialog and block until it closes */
	protected static void later(Runnable run) {
		// asyncFx returns at once. waitForFxEvents only lets queued FX work, such as a dialog
		// opening, run before the caller continues.
		WaitForAsyncUtils.asyncFx(run);
		WaitForAsyncUtils.waitForFxEvents();
	}

	protected static void waitUntil(String what, BooleanSupplier condition) {
		// The condition is checked every 100 ms for up to 20 s, after pending FX events are
		// flushed.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			WaitForAsyncUtils.waitForFxEvents();
			if (fx(condition::getAsBoolean))
				return;
			WaitForAsyncUtils.sleep(100, TimeUnit.MILLISECONDS);
		}
		fail("timed out waiting for " + what);
	}

	/** the editor with one empty slide */
	protected static PrimaryPresenter editor() {
		fx(() -> {
			MobileApplication.getInstance().switchView("create");
			// reset leaves the slide container with one empty slide.
			PrimaryPresenter.SLIDE_CONTAINER.reset();
		});
		WaitForAsyncUtils.waitForFxEvents();
		return PrimaryPresenter.PRIMARY_PRESENTER;
	}

	protected static SlideContainer slides() {
		return PrimaryPresenter.SLIDE_CONTAINER;
	}

	protected static AnchorPane canvas() {
		return PrimaryPresenter.THE_CANVAS;
	}

	/** the objects on the canvas */
	protected static List<DraggableNode> objects() {
		return fx(() -> canvas().getChildren().stream().filter(n -> n instanceof DraggableNode)
				.map(n -> (DraggableNode) n).collect(Collectors.toList()));
	}

	/** the text of the toast or alert on screen that holds the given text */
	protected void waitForMessage(String text) {
		// Matching uses contains, so a message need only include the text. Labeleds with null text
		// are skipped.
		waitUntil("a message with " + text, () -> lookup(n -> n instanceof Labeled && ((Labeled) n).getText() != null
				&& ((Labeled) n).getText().contains(text)).tryQuery().isPresent());
	}

	protected Node button(String text) {
		return lookup(n -> n instanceof Labeled && text.equals(((Labeled) n).getText())).query();
	}

	/** opens the slide panel from the editor's app bar (unless it is open) */
	protected void slidePanel() {
		// "开始录音" marks the open panel. The icon is clicked only when that label is absent.
		if (!lookup("开始录音").tryQuery().isPresent())
			clickOn(".icon-video_library");
		waitUntil("the slide panel", () -> lookup("开始录音").tryQuery().isPresent());
	}

	/** the slide panel's field (or file box) just before the button with the given text */
	@SuppressWarnings("unchecked")
	protected <T extends Node> T beside(String buttonText) {
		Node b = button(buttonText);
		List<Node> row = b.getParent().getChildrenUnmodifiable();
		// This relies on the field sitting directly before the button in the same parent. A button
		// that comes first in its row gives index -1 and throws.
		return (T) row.get(row.indexOf(b) - 1);
	}

	/** a drawing button (fx:id), then press at (x, y) of the visible canvas, drag by (dx, dy), release: the new object */
	protected DraggableNode draw(String button, double x, double y, double dx, double dy) {
		List<DraggableNode> before = objects();
		clickOn(button);
		// This is the screen position of the canvas's top-left corner.
		javafx.geometry.Bounds b = fx(() -> lookup("#canvasGo").query().localToScreen(new javafx.geometry.BoundingBox(0, 0, 1, 1)));
		// The drag moves in two steps so there is an intermediate drag event. dx - dx / 2 makes
		// the total exactly dx, e.g. -150 becomes -75 then -75.
		drag(new javafx.geometry.Point2D(b.getMinX() + x, b.getMinY() + y), javafx.scene.input.MouseButton.PRIMARY)
				.moveBy(dx / 2, dy / 2).moveBy(dx - dx / 2, dy - dy / 2).release(javafx.scene.input.MouseButton.PRIMARY);
		// The new object is the first one not present before. orElseThrow fails when the drawing
		// made none.
		return objects().stream().filter(o -> !before.contains(o)).findFirst().orElseThrow();
	}

	/** the slide strip's thumbnails, first slide first */
	protected static List<Node> thumbnails() {
		return fx(() -> List.copyOf(((javafx.scene.layout.Pane) slides().getCenter()).getChildren()));
	}

	/** where an object's centre marker is on the screen */
	protected static javafx.geometry.Point2D marker(DraggableNode o) {
		// The centre marker is the object's CanvasPoint child. get() throws when there is none.
		return fx(() -> ((javafx.scene.Parent) o).getChildrenUnmodifiable().stream().filter(n -> n instanceof anchor.CanvasPoint)
				.map(n -> n.localToScreen(((anchor.CanvasPoint) n).getCenterX(), ((anchor.CanvasPoint) n).getCenterY())).findFirst().get());
	}
}
