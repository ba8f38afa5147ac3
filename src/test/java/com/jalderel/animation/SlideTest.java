/*
 * Checks that each slide keeps its own state: the object's position, the canvas background, the
 * scroll position, and the duration and repeat count shown in the slide panel. Switching is done
 * by clicking thumbnails, and deleting a slide must bring back the remaining one's state. A second
 * test checks that non-numeric input in the panel is refused with a message and leaves the earlier
 * values.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import canvas.DraggableNode;
import com.jalderel.animation.views.PrimaryPresenter;
import com.jalderel.animation.views.primary.EditButton;
import i18n.BundleProvider;

import javafx.event.ActionEvent;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class SlideTest extends ProgramTest {

	// J12: the slide strip and the slide panel
	@Test
	void eachSlideKeepsItsObjectsDurationRepeatsScrollAndBackground() {
		editor();
		EditButton edit = lookup("#editButton").query();
		ColorPicker picker = (ColorPicker) ((CustomMenuItem) edit.getItems().get(0)).getContent();
		fx(() -> { // as the picker's palette does; with nothing selected it colours the canvas
			picker.setValue(Color.web("#336699"));
			picker.fireEvent(new ActionEvent());
		});
		DraggableNode rect = draw("#rectButton", 300, 200, 80, 60);
		double x1 = centreX(rect);
		// Duration 3 and repeats 2 are set while slide one is current, so they belong to it; the
		// added slide shows 2.0 and 1.
		slidePanel();
		set("设置时长", "3");
		set("设置次数", "2");
		clickOn("添加幻灯片").clickOn("关闭");
		assertEquals(2, thumbnails().size());
		assertTrue(fx(canvas()::getStyle).contains("PALEGOLDENROD"), "a new slide has the default background");
		// On the new slide the rectangle moves 100 right, while slide one's copy stays at x1.
		drag(marker(rect)).dropBy(100, 0);
		double x2 = centreX(rect);
		assertTrue(x2 > x1 + 50);
		// Slide two is scrolled to 0.3 and saved with the keep-position button; slide one is
		// expected back at 0.5.
		fx(() -> PrimaryPresenter.PRIMARY_PRESENTER.getScrollPane().setVvalue(0.3));
		slidePanel();
		clickOn("保持当前位置").clickOn("关闭");

		clickOn(thumbnails().get(0));
		assertSlide("#336699", 0.5, x1, "3.0", "2");
		clickOn(thumbnails().get(1));
		assertSlide("PALEGOLDENROD", 0.3, x2, "2.0", "1");

		slidePanel();
		// Deleting the current, second slide must restore slide one's state on the canvas.
		clickOn("删除当前幻灯片").clickOn("关闭");
		assertEquals(1, thumbnails().size());
		assertSlide("#336699", 0.5, x1, "3.0", "2");
	}

	// rule: the slide panel's duration and repeats must be numbers
	@Test
	void aDurationOrRepeatsThatIsNoNumberIsRefused() {
		editor();
		String error = BundleProvider.getBundle().getString("button.changeDuration.error");
		slidePanel();
		set("设置时长", "4");
		set("设置次数", "3");
		set("设置时长", "abc");
		waitForMessage(error);
		// The toast must go first, or the next waitForMessage could match the old message.
		waitUntil("the message to go", () -> lookup(".toast").tryQuery().isEmpty());
		set("设置次数", "2x");
		waitForMessage(error);
		// Both refused values leave the earlier 4 and 3 in place.
		assertEquals(4.0, fx(slides()::getDuration));
		assertEquals(3, fx(slides()::getSubAnimationTimes));
		clickOn("关闭");
	}

	private void set(String button, String value) {
		TextField field = beside(button);
		fx(() -> field.setText(value));
		clickOn(button);
	}

	private static double centreX(DraggableNode o) {
		return fx(() -> o.getDto().getCenterMeX());
	}

	private void assertSlide(String background, double vvalue, double x, String duration, String repeats) {
		// The style holds the colour as written, so "#336699" or the named default is matched as a
		// substring.
		assertTrue(fx(canvas()::getStyle).contains(background), fx(canvas()::getStyle));
		assertEquals(vvalue, fx(PrimaryPresenter.PRIMARY_PRESENTER.getScrollPane()::getVvalue), 0.001);
		assertEquals(1, objects().size());
		assertEquals(x, centreX(objects().get(0)), 0.5);
		slidePanel();
		assertEquals(duration, ((TextField) beside("设置时长")).getText());
		assertEquals(repeats, ((TextField) beside("设置次数")).getText());
		clickOn("关闭");
	}
}
