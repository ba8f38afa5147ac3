/*
 * Drives the editor's tool menu by its item labels: hiding, grouping and splitting, zoom reset,
 * path and rotation recording with path recovery, anchor binding, and hit testing and deletion
 * inside nested groups. Objects are found again by id from the object list because reloading a
 * slide may give new nodes. Recorded motion is checked by polling the shown nodes while the slides
 * play, then waiting for the second thumbnail to turn green. After each test, plainTools fires the
 * radio item that group also selects last, unticks every check box item and restores the move
 * mode, so one test's tool state does not reach the next.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchor.AnchorPoint;
import app.animation.DraggableComposition;
import canvas.DraggableNode;
import com.jalderel.animation.paint.dto.DraggableObjectDto;
import com.jalderel.animation.views.primary.ToolButton;
import i18n.BundleProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.transform.Rotate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class ToolMenuTest extends ProgramTest {

	// J6: show/hide, compose/split, reset size
	@Test
	void hidesLockedObjectsGroupsAndSplitsAndResetsTheSize() {
		editor();
		DraggableNode a = draw("#rectButton", 200, 200, 80, 60), b = draw("#rectButton", 400, 200, 80, 60);
		// b, drawn last, is the selected object; the first use of the item hides only b and the
		// second shows it again.
		tool("显示/隐藏");
		assertEquals(List.of(true, false), List.of(visible(a), visible(b)), "only the selected one hides");
		tool("显示/隐藏");
		assertTrue(visible(a) && visible(b));

		// a joins b in the selection, and both become the single object on the canvas.
		DraggableComposition group = group(a);
		assertEquals(1, objects().size());
		assertTrue(fx(() -> group.getChildNodes().containsAll(List.of((Node) a, (Node) b))));
		clickOn(marker(a));
		// With a selected, the same item splits the group back into a and b.
		tool("组合/拆分");
		assertEquals(2, objects().size());
		assertTrue(objects().containsAll(List.of(a, b)));

		// Shift with scroll zooms the canvas; the scale must move more than 0.1 from 1 before the
		// reset brings back a scale of 1 and a translation of 0.
		moveTo(marker(a).add(200, 100)).press(KeyCode.SHIFT).scroll(3, VerticalDirection.UP).release(KeyCode.SHIFT);
		assertTrue(Math.abs(fx(canvas()::getScaleX) - 1) > 0.1, "zoomed");
		tool("恢复大小");
		assertEquals(List.of(1.0, 0.0), fx(() -> List.of(canvas().getScaleX(), canvas().getTranslateX())));
	}

	// J6: record path, record rotation, path recovery
	@Test
	void recordedPathAndRotationPlayBetweenSlidesAndPathRecoveryUndoesThem() {
		editor();
		// Only the id is kept, since the node is looked up again by find after slide changes.
		String id = draw("#rectButton", 200, 200, 80, 60).getObjectId();
		double[] start = centre(id);
		slidePanel();
		clickOn("添加幻灯片").clickOn("关闭");
		tool("记录路径");
		drag(marker(find(id))).dropBy(150, 0);
		drag(marker(find(id))).dropBy(0, 100);
		// Each drag while recording adds one path to the DTO: two drags give 2.
		assertEquals(2, fx(() -> dto(id).getPaths().size()));

		doubleClickOn(thumbnails().get(0));
		// A translateX above 10 at any moment of playback proves the shape moves along the path
		// rather than staying put.
		assertTrue(playedAt(n -> n.getTranslateX() > 10), "the shape follows the path");
		clickOn(marker(find(id)).add(25, 0));
		tool("路径恢复");
		// Recovery after a slide change returns the centre exactly to where it was drawn and
		// clears every recorded path.
		assertEquals(start[0], centre(id)[0]);
		assertEquals(start[1], centre(id)[1]);
		assertTrue(fx(() -> dto(id).getPaths().isEmpty()));

		tool("记录旋转");
		// The move mode is switched to clockwise rotation; the angle 90 is typed in and the
		// rotation started, and the test waits until the DTO holds 90.
		clickOn("#moveModel").clickOn(BundleProvider.getBundle().getString("button.rotateModel.clockwise"));
		clickOn(marker(find(id)).add(25, 0)).clickOn(marker(find(id)));
		write("90").clickOn(BundleProvider.getBundle().getString("button.rotate.start"));
		waitUntil("the rotation", () -> dto(id).getRotate() == 90);
		doubleClickOn(thumbnails().get(0));
		// An angle strictly between 10 and 80 seen during playback shows the turn is animated, not
		// a jump to 90.
		assertTrue(playedAt(n -> n.getTransforms().stream()
				.anyMatch(t -> t instanceof Rotate && ((Rotate) t).getAngle() > 10 && ((Rotate) t).getAngle() < 80)), "turns");
		clickOn(marker(find(id)).add(25, 0));
		tool("路径恢复");
		assertEquals(0, fx(() -> dto(id).getRotate()));
	}

	// J6: anchor binding
	@Test
	void twoAnchorsDraggedTogetherJoinWhenBindingIsOn() {
		editor();
		DraggableNode a = draw("#rectButton", 200, 200, 80, 60), b = draw("#rectButton", 300, 300, 80, 60);
		tool(BundleProvider.getBundle().getString("anchor.bind.text"));
		waitForMessage(BundleProvider.getBundle().getString("anchor.bind.desc"));
		Point2D target = corner(a);
		// The first anchor of b is held on the first anchor of a until the bind tip shows; ENTER
		// then accepts the join, recorded as one anchor pair.
		moveTo(corner(b)).press(MouseButton.PRIMARY).moveTo(target);
		waitForMessage(BundleProvider.getBundle().getString("anchor.bind.tip"));
		type(KeyCode.ENTER).release(MouseButton.PRIMARY);
		assertEquals(1, slides().getAnchors().size());
		clickOn(marker(b).add(25, 0)).drag(marker(b)).dropBy(100, 0);
		assertEquals(corner(b), corner(a));
		// The drop was 100 px, so more than 50 px of movement shows that a followed b.
		assertTrue(corner(a).getX() > target.getX() + 50, "moved with the other");

		clickOn(thumbnails().get(0)); // loaded again from the slide: still joined
		DraggableNode a2 = find(a.getObjectId()), b2 = find(b.getObjectId());
		clickOn(marker(b2).add(25, 0)).drag(marker(b2)).dropBy(0, 60);
		assertEquals(corner(b2), corner(a2));
		assertTrue(corner(a2).getY() > target.getY() + 30, "moved with the other");
		// joined anchors dragged again are not offered the join once more
		moveTo(corner(b2)).press(MouseButton.PRIMARY).moveBy(10, 0).moveBy(10, 0);
		boolean asked = lookup(BundleProvider.getBundle().getString("anchor.bind.tip")).tryQuery().isPresent();
		release(MouseButton.PRIMARY);
		assertFalse(asked, "asked to join again");
		assertEquals(1, slides().getAnchors().size());
	}

	// J6, J5: a group is hit only where its moved inner group is shown, and delete reaches into the inner group
	@Test
	void aGroupIsHitWhereItsMovedInnerGroupIsShownAndDeleteReachesIntoIt() {
		editor();
		DraggableNode a = draw("#rectButton", 200, 200, 80, 60), b = draw("#rectButton", 400, 200, 80, 60);
		DraggableComposition inner = group(a);
		drag(marker(inner)).dropBy(100, 0); // the first drag after grouping may only take hold
		drag(marker(inner)).dropBy(100, 0);
		draw("#rectButton", 100, 400, 80, 60);
		DraggableComposition outer = group(inner);
		draw("#rectButton", 600, 450, 80, 60);

		Bounds right = fx(() -> b.getNode().localToScreen(b.getNode().getBoundsInLocal()));
		// A point 50 px right of b's shown bounds is beside the moved inner group and must not
		// select outer.
		clickOn(right.getMaxX() + 50, right.getCenterY());
		assertFalse(fx(outer::isSelected), "selected by a click beside it");
		Bounds shown = fx(() -> a.getNode().localToScreen(a.getNode().getBoundsInLocal()));
		// One pixel inside a's left edge is on a shown part of the inner group, so outer is
		// selected.
		clickOn(shown.getMinX() + 1, shown.getCenterY());
		assertTrue(fx(outer::isSelected), "selected by a click on its inner group");
		clickOn(shown.getCenterX(), shown.getMinY() + 1); // now on top: the click reaches its parts
		push(KeyCode.CONTROL, KeyCode.DELETE);
		// Ctrl+Delete removes only a, the part hit by the last click: b stays in inner, and inner
		// stays in outer.
		assertEquals(List.of((Node) b), fx(inner::getChildNodes), "the inner group's selected part deleted");
		assertTrue(fx(() -> outer.getChildNodes().contains(inner)));
	}

	// rule: path recovery with no previous place for the object goes back to its first recorded point
	@Test
	void pathRecoveryWithoutAPreviousPlaceGoesBackToTheFirstRecordedPoint() {
		editor();
		String first = draw("#rectButton", 200, 200, 80, 60).getObjectId();
		tool("记录路径");
		drag(marker(find(first))).dropBy(100, 0);
		// The centre after the first recorded drag is where recovery must bring the object back
		// when it has no earlier place.
		double[] point = centre(first);
		drag(marker(find(first))).dropBy(0, 100);
		tool("路径恢复");
		assertEquals(point[0], centre(first)[0]);
		assertEquals(point[1], centre(first)[1]);

		slidePanel();
		clickOn("添加幻灯片").clickOn("关闭");
		// Path recording is still ticked on the second slide, so both drags of the new object are
		// recorded. Recovery returns it to its centre after the first drag and empties its paths.
		String added = draw("#rectButton", 500, 150, 60, 40).getObjectId();
		drag(marker(find(added))).dropBy(-100, 0);
		point = centre(added);
		drag(marker(find(added))).dropBy(0, 150);
		tool("路径恢复");
		assertEquals(point[0], centre(added)[0]);
		assertEquals(point[1], centre(added)[1]);
		assertTrue(fx(() -> dto(added).getPaths().isEmpty()));
	}

	@AfterEach
	void plainTools() {
		ToolButton tools = lookup("#toolButton").query();
		fx(() -> tools.getItems().forEach(i -> {
			Node n = ((CustomMenuItem) i).getContent();
			if (n instanceof RadioButton && ((RadioButton) n).getText().equals("单选"))
				((RadioButton) n).fire();
			else if (n instanceof HBox && ((HBox) n).getChildren().get(0) instanceof CheckBox)
				((CheckBox) ((HBox) n).getChildren().get(0)).setSelected(false);
		}));
		ComboBox<String> mode = lookup("#moveModel").query();
		String move = BundleProvider.getBundle().getString("button.moveModel.text");
		// The move mode is changed through the combo box only when it is not already the plain
		// move label.
		if (!move.equals(fx(mode::getValue)))
			clickOn(mode).clickOn(move);
	}

	private void tool(String item) {
		clickOn("#toolButton").clickOn(item);
	}

	/** adds the object to the selection (multi-select), groups the selected objects: the new group */
	private DraggableComposition group(DraggableNode with) {
		tool("多选");
		clickOn(marker(with));
		tool("组合/拆分");
		tool("单选");
		// The new group is the grandparent of the grouped node; the cast fails if it is not a
		// DraggableComposition.
		return (DraggableComposition) fx(() -> ((Node) with).getParent().getParent());
	}

	/** while the slides play to the second, whether the object's shape was seen so */
	private boolean playedAt(java.util.function.Predicate<Node> seen) {
		boolean saw = false;
		// Polls every 20 ms for at most 6 s and stops at the first match, so a match early in
		// playback ends the loop at once.
		for (long end = System.currentTimeMillis() + 6000; !saw && System.currentTimeMillis() < end;) {
			saw = fx(() -> objects().stream().anyMatch(o -> seen.test(o.getNode())));
			WaitForAsyncUtils.sleep(20, TimeUnit.MILLISECONDS);
		}
		// Waiting for the green second thumbnail keeps the next step from running while the slides
		// still play.
		waitUntil("the second slide", () -> thumbnails().get(1).getStyle().contains("green"));
		return saw;
	}

	private static boolean visible(DraggableNode o) {
		return fx(() -> ((Node) o).isVisible());
	}

	/** the screen point of the object's upper left anchor */
	private static Point2D corner(DraggableNode o) {
		// Takes the first AnchorPoint in child order; get fails if the object has no anchor.
		return fx(() -> ((Parent) o).getChildrenUnmodifiable().stream().filter(n -> n instanceof AnchorPoint)
				.map(n -> n.localToScreen(((AnchorPoint) n).getCenterX(), ((AnchorPoint) n).getCenterY())).findFirst().get());
	}

	private static DraggableNode find(String id) {
		// Null when no object has the id, so dto and centre then fail with a NullPointerException.
		return fx(() -> objects().stream().filter(o -> o.getObjectId().equals(id)).findFirst().orElse(null));
	}

	private static DraggableObjectDto dto(String id) {
		return fx(() -> find(id).getDto());
	}

	private static double[] centre(String id) {
		// The centre comes from the DTO, so results compare in DTO coordinates, not in screen
		// pixels.
		return fx(() -> new double[] { dto(id).getCenterMeX(), dto(id).getCenterMeY() });
	}
}
