/*
 * Plays slides in the running editor and samples object state from the FX thread every few tens of
 * milliseconds. The tests check the transitions between slides: a moved object's centre, fades of
 * objects added or removed, the duration and repeat rules, and the per-object enter and exit kinds
 * chosen in the animation dialog. Helpers find objects by id, also inside groups, and read their
 * centre and opacity. Each wait is a poll with a deadline, and a loop ends early once the final
 * state is seen.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.animation.DraggableComposition;
import canvas.DraggableNode;
import com.jalderel.animation.paint.dto.DraggableObjectDto;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.Line;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class PlayTest extends ProgramTest {

	// J13: double click a slide's thumbnail; play all and stop in the slide panel
	@Test
	void objectsMoveAndFadeFromSlideToSlideUntilStopped() {
		editor();
		// The rectangle and line are followed by id, and each sample looks the object up on the
		// canvas again through find.
		String rect = draw("#rectButton", 200, 200, 80, 60).getObjectId();
		DraggableNode oval = draw("#ovlButton", 500, 200, 60, 40);
		double a = x(rect);
		slidePanel();
		// Slide two is built from slide one: the rectangle moved 200 to the right, the oval
		// deleted and a line added. Playing from slide one must therefore move the first, fade out
		// the second and fade in the third.
		clickOn("添加幻灯片").clickOn("关闭");
		clickOn(marker(find(rect)).add(25, 0)).drag(marker(find(rect))).dropBy(200, 0);
		double b = x(rect);
		clickOn(marker(oval)).clickOn("编辑").clickOn("删除(CTRL+DEL)");
		String line = draw("#lineButton", 300, 400, 100, 0).getObjectId();

		doubleClickOn(thumbnails().get(0));
		boolean fadedIn = false, moved = false, fadedOut = false, lineFadedIn = false;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			// One FX call takes all four readings at the same moment.
			double[] s = fx(() -> new double[] { x(rect), opacity(rect), opacity(oval.getObjectId()), opacity(line) });
			// Each flag latches once its state shows in any sample; fadedIn needs the rectangle
			// still at its start and partly transparent.
			fadedIn |= s[0] == a && s[1] > 0 && s[1] < 1;
			moved |= s[0] > a + 5 && s[0] < b - 5;
			fadedOut |= s[2] > 0 && s[2] < 1 && s[0] > a;
			lineFadedIn |= s[3] > 0 && s[3] < 1;
			// opacity gives -1 for an object no longer on the canvas, so the loop ends once the
			// rectangle has arrived, the oval is gone and the line is opaque.
			if (s[0] == b && s[2] < 0 && s[3] == 1)
				break;
			WaitForAsyncUtils.sleep(30, TimeUnit.MILLISECONDS);
		}
		assertTrue(fadedIn && moved && fadedOut && lineFadedIn, fadedIn + " " + moved + " " + fadedOut + " " + lineFadedIn);
		assertNull(find(oval.getObjectId()));
		assertEquals(b, x(rect));
		assertTrue(fx(thumbnails().get(1)::getStyle).contains("green"), "the second slide is current");

		slidePanel();
		clickOn("播放全部");
		// After play all starts, the rectangle must be seen between its two positions, so stop is
		// pressed mid-move.
		waitUntil("the rectangle to move again", () -> x(rect) > a + 1 && x(rect) < b);
		slidePanel();
		clickOn("停止").clickOn("关闭");
		double stopped = x(rect);
		// 300 ms without change shows that stop froze the move rather than letting it finish.
		WaitForAsyncUtils.sleep(300, TimeUnit.MILLISECONDS);
		assertEquals(stopped, x(rect));
		assertTrue(stopped < b);
	}

	// rule: a slide of duration d plays d seconds, 0 meaning 2
	@Test
	void aSlidePlaysForItsDurationAndZeroMeansTwoSeconds() {
		editor();
		String rect = draw("#rectButton", 200, 200, 80, 60).getObjectId();
		// Slide one gets duration 0 before the second slide is added, and duration 1 then applies
		// to the new, current slide.
		double a = x(rect);
		slidePanel();
		set("设置时长", "0");
		clickOn("添加幻灯片");
		set("设置时长", "1");
		clickOn("关闭");
		drag(marker(find(rect))).dropBy(150, 0);
		double b = x(rect);

		doubleClickOn(thumbnails().get(0));
		// start and stop stay 0 until their moment is seen. The loop gives up after 8 s (8e9 ns),
		// and a 0 left in either makes the differences far out of tolerance.
		long t0 = System.nanoTime(), start = 0, stop = 0;
		while (stop == 0 && System.nanoTime() - t0 < 8e9) {
			double x = x(rect);
			// Half a pixel past either end counts as leaving a or reaching b. The start check runs
			// first, so a sample that already reaches b also sets start.
			if (start == 0 && x > a + 0.5)
				start = System.nanoTime();
			if (x >= b - 0.5)
				stop = System.nanoTime();
			WaitForAsyncUtils.sleep(10, TimeUnit.MILLISECONDS);
		}
		assertEquals(2.1, (start - t0) / 1e9, 0.5, "the first slide, 0 s long, plays 2 s after a 0.1 s fade");
		assertEquals(1, (stop - start) / 1e9, 0.4, "the second slide plays its 1 s");
	}

	// rule: a slide's repeats play the moves inside a group that many times within the slide's duration
	@Test
	void repeatsPlayTheMovesInsideAGroupThatManyTimes() {
		editor();
		DraggableNode inner = draw("#rectButton", 200, 200, 60, 40);
		draw("#rectButton", 400, 200, 60, 40);
		try {
			// In multi-select mode the first rectangle's marker is clicked before grouping. The
			// finally restores single-select even when a click fails, so later tests do not start
			// in multi-select.
			clickOn("工具").clickOn("多选").clickOn(marker(inner));
			clickOn("工具").clickOn("组合/拆分");
		} finally {
			clickOn("工具").clickOn("单选");
		}
		assertTrue(objects().size() == 1 && objects().get(0) instanceof DraggableComposition);
		double y0 = y(inner.getObjectId());
		slidePanel();
		clickOn("添加幻灯片");
		set("设置次数", "2");
		clickOn("关闭");
		// The drag on the new slide gives the move to repeat; it must exceed 60 px so that a jump
		// back stands out from any step of the move.
		drag(marker(inner)).dropBy(0, 120);
		double y1 = y(inner.getObjectId());
		assertTrue(y1 > y0 + 60);

		doubleClickOn(thumbnails().get(0));
		int restarts = 0;
		double last = y0;
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end;) {
			double y = y(inner.getObjectId());
			// A drop of more than 30 px between two samples is taken as the move starting over;
			// the loop ends once that has happened and y1 is reached again.
			if (y < last - 30)
				restarts++;
			last = y;
			if (restarts > 0 && y == y1)
				break;
			WaitForAsyncUtils.sleep(20, TimeUnit.MILLISECONDS);
		}
		assertEquals(1, restarts, "moved twice: once, back, once more");
		assertEquals(y1, last);
	}

	// J9: double click an object's centre marker in move mode
	@Test
	void enterAndExitKindsArePreviewedInADialogAndPlayed() {
		editor();
		DraggableNode rect = draw("#rectButton", 300, 200, 80, 60);
		Node shape = rect.getNode();
		doubleClickOn(marker(rect));
		// after takes the node right below each label in its column.
		TextField in = after("进入距离"), out = after("退出距离");
		assertFalse(fx(in::isVisible) || fx(out::isVisible), "fading needs no distance");
		clickOn("从左飞入");
		assertTrue(fx(in::isVisible));
		assertTrue(fx(() -> shape.getTranslateX() < 0 && shape.getOpacity() < 1), "previewed");
		// CTRL+A selects the field's text so that 50 replaces it.
		clickOn(in).push(KeyCode.CONTROL, KeyCode.A).write("50");
		clickOn("向右飞出");
		assertTrue(fx(out::isVisible));
		assertTrue(fx(() -> shape.getTranslateX() > 0 && shape.getOpacity() < 1), "previewed");
		clickOn("确定");
		DraggableObjectDto dto = fx(rect::getDto);
		assertEquals(List.of("FlyInLeft", "FlyOutRight", 50.0), List.of(dto.getInAnmtType(), dto.getOutAnmtType(), dto.getInAnmtLen()));

		doubleClickOn(thumbnails().get(0));
		double least = 0;
		// least starts at 0 and keeps the most negative translateX seen during 3 s of play.
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
			least = Math.min(least, fx(() -> find(rect.getObjectId()).getNode().getTranslateX()));
			WaitForAsyncUtils.sleep(20, TimeUnit.MILLISECONDS);
		}
		assertEquals(-50, least, 5, "it flies in from 50 to the left");

		doubleClickOn(marker(find(rect.getObjectId())));
		clickOn("淡入").clickOn("确定");
		doubleClickOn(thumbnails().get(0));
		Node played = find(rect.getObjectId()).getNode();
		waitUntil("the play fades it", () -> played.getOpacity() < 1);
		waitUntil("the play faded it in", () -> played.getOpacity() == 1);
		assertEquals(0, fx(played::getTranslateX), "it fades in where it lies, not where it flies out to");
	}

	// J9 rule: a line drawn from right to left is drawn by hand where it lies, and stays there though it flies out
	@Test
	void aLineDrawnBackwardsIsDrawnByHand() {
		editor();
		// The drag goes 150 left and 100 up, so the line ends up and to the left of where it
		// starts.
		DraggableNode line = draw("#lineButton", 400, 300, -150, -100);
		doubleClickOn(marker(line));
		clickOn("手绘").clickOn("向上飞出").clickOn("确定");
		doubleClickOn(thumbnails().get(0));
		DraggableNode played = find(line.getObjectId());
		Canvas pen = fx(() -> (Canvas) ((Parent) played).getChildrenUnmodifiable().stream().filter(n -> n instanceof Canvas).findFirst().get());
		// (75, 50) is the middle of the 150 by 100 box the line spans, so a pixel there that is
		// not opaque white means strokes have been drawn.
		waitUntil("strokes on the pen's canvas", () -> pen.isVisible() && pen.getWidth() > 0 && pen.getHeight() > 0
				&& pen.snapshot(null, null).getPixelReader().getArgb(75, 50) != 0xffffffff);
		// The pen canvas starts at the line's end point, which for this backwards line is its left
		// end.
		assertEquals(fx(() -> ((Line) played.getNode()).getEndX()), fx(pen::getLayoutX), 1);
		waitUntil("the line shown once drawn, where it lies", () -> !pen.isVisible() && played.getNode().isVisible()
				&& played.getNode().getOpacity() == 1 && played.getNode().getTranslateY() == 0);
	}

	/** the text field under a label in the animation dialog */
	private TextField after(String label) {
		Node l = lookup(label).query();
		// The label and its field must be siblings in one parent.
		List<Node> column = ((Parent) l.getParent()).getChildrenUnmodifiable();
		return (TextField) column.get(column.indexOf(l) + 1);
	}

	private void set(String button, String value) {
		TextField field = beside(button);
		// The text is set on the FX thread, and the click on the button then applies it.
		fx(() -> field.setText(value));
		clickOn(button);
	}

	/** the object with this id on the canvas, also inside groups; null when there is none */
	private static DraggableNode find(String id) {
		return fx(() -> {
			// Top-level objects are checked first, then the id maps of top-level groups; only one
			// level of grouping is searched.
			for (DraggableNode o : objects()) {
				if (o.getObjectId().equals(id))
					return o;
				if (o instanceof DraggableComposition && ((DraggableComposition) o).getIdToNodeMap().containsKey(id))
					return ((DraggableComposition) o).getIdToNodeMap().get(id);
			}
			return null;
		});
	}

	private static double x(String id) {
		return fx(() -> find(id).getDto().getCenterMeX());
	}

	private static double y(String id) {
		return fx(() -> find(id).getDto().getCenterMeY());
	}

	/** -1 when the object is not on the canvas */
	private static double opacity(String id) {
		// -1 keeps a removed object apart from a fully transparent one at 0.
		return fx(() -> find(id) == null ? -1 : find(id).getNode().getOpacity());
	}
}
