/*
 * Tests the anchors of pencil lines, drawn with real mouse moves on the canvas. Double clicking an
 * anchor opens a dialog that deletes it, which splits the line, or marks a start or end; dragging
 * the marker then moves only the points between them. With anchor binding on, dragging an end onto
 * another line's end and pressing ENTER joins the two lines. Points are compared through the
 * line's DTO, and anchors are found in the order of the line node's children.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchor.AnchorPoint;
import canvas.DraggableNode;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.views.primary.ToolButton;
import i18n.BundleProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ToolFreeLineTest extends ProgramTest {

	private final ResourceBundle bundle = BundleProvider.getBundle();

	// J7: double click an anchor of a pencil line; drag an end onto another line's end
	@Test
	void anchorsSplitTheLineMarkItsStartAndEndAndEndsJoinLines() {
		editor();
		// Sixty moves of (3, 3) give the seven points asserted below: the start and one for each
		// tenth move.
		DraggableNode line = pencil(100, 100, 60);
		List<Point2D> p = dots(line);
		assertEquals(7, p.size());
		// Deleting inner anchor 4 of 7 leaves points 0 to 3 in one line and 5 to 6 in another, and
		// point 4 is dropped.
		action(line, 4, "delete");
		assertEquals(2, objects().size());
		DraggableNode head = objects().get(0), tail = objects().get(1);
		assertEquals(List.of(p.subList(0, 4), p.subList(5, 7)), List.of(dots(head), dots(tail)), "the point goes");

		clickOn(at(head, 0).midpoint(at(head, 1)));
		action(head, 1, "start");
		action(head, 2, "end");
		// Anchor 1 is the start and anchor 2 the end, so only points 1 and 2 follow the 40 px
		// drop. dy is only required to exceed 30 because the drop need not land exactly.
		drag(marker(head)).dropBy(0, 40);
		List<Point2D> moved = dots(head);
		assertEquals(List.of(p.get(0), p.get(3)), List.of(moved.get(0), moved.get(3)), "outside start to end nothing moves");
		double dy = moved.get(1).getY() - p.get(1).getY();
		assertTrue(dy > 30 && dy == moved.get(2).getY() - p.get(2).getY(), "from start to end all move");

		clickOn("#toolButton").clickOn(bundle.getString("anchor.bind.text"));
		// Head's last point (index 3) onto tail's first gives one line of 4 + 2 = 6 points: head's
		// points first, with p5 and p6 at indices 4 and 5.
		join(head, 3, tail, 0);
		assertEquals(1, objects().size());
		List<Point2D> joined = dots(objects().get(0));
		assertEquals(List.of(p.get(0), moved.get(1), p.get(5), p.get(6)), List.of(joined.get(0), joined.get(1), joined.get(4), joined.get(5)));
	}

	// rule: a line is split only at an inner point, and lines join only end to end
	@Test
	void splitsOnlyAtInnerPointsAndJoinsOnlyEndToEnd() {
		editor();
		DraggableNode line = pencil(100, 100, 40);
		List<Point2D> p = dots(line);
		// With 40 moves the line has 5 points (indices 0 to 4). Deleting either end anchor changes
		// neither the object list nor the points.
		action(line, 0, "delete");
		action(line, 4, "delete");
		assertEquals(List.of(line), objects());
		assertEquals(p, dots(line));
		// Deleting anchor 1 would leave point 0 alone on one side, so only points 2 to 4 remain as
		// a line.
		action(line, 1, "delete");
		assertEquals(1, objects().size());
		DraggableNode rest = objects().get(0);
		List<Point2D> r = dots(rest);
		assertEquals(p.subList(2, 5), r, "the first point alone is no line");

		DraggableNode other = pencil(400, 100, 40);
		List<Point2D> q = dots(other);
		clickOn("#toolButton").clickOn(bundle.getString("anchor.bind.text"));
		// Index 1 is the middle of rest's three points, not an end, so no join happens and two
		// objects stay.
		join(other, 4, rest, 1);
		assertEquals(2, objects().size());
		clickOn(at(other, 0).midpoint(at(other, 1)));
		// Start onto start gives 5 + 3 = 8 points: other's points reversed (q4 to q0 at indices 0
		// to 4), then rest's points at indices 5 to 7.
		join(other, 0, rest, 0);
		assertEquals(1, objects().size());
		List<Point2D> joined = dots(objects().get(0));
		List<Point2D> reversed = new ArrayList<>(q.subList(1, 4));
		Collections.reverse(reversed);
		assertEquals(8, joined.size());
		assertEquals(List.of(reversed, r), List.of(joined.subList(1, 4), joined.subList(5, 8)),
				"start onto start: the dragged line reversed, then the other");
	}

	@AfterEach
	void bindingOff() {
		ToolButton tools = lookup("#toolButton").query();
		fx(() -> tools.getAnchorBox().setSelected(false));
	}

	/** a pencil line from (x, y) of the canvas in n mouse moves of (3, 3): an anchor every tenth move */
	private DraggableNode pencil(double x, double y, int n) {
		// The object list is taken before drawing so the new line is the one not in it;
		// orElseThrow fails the test if nothing was drawn.
		List<DraggableNode> before = objects();
		clickOn("#pencButton");
		// Maps the canvas origin to the screen, so x and y are canvas offsets. For example, (100,
		// 100) lands 100 px right of and 100 px below the canvas corner.
		Bounds b = fx(() -> lookup("#canvasGo").query().localToScreen(new BoundingBox(0, 0, 1, 1)));
		Point2D start = new Point2D(b.getMinX() + x, b.getMinY() + y);
		moveTo(start).press(MouseButton.PRIMARY);
		for (int i = 1; i <= n; i++)
			robotContext().getMouseRobot().move(start.add(3 * i, 3 * i));
		release(MouseButton.PRIMARY);
		return objects().stream().filter(o -> !before.contains(o)).findFirst().orElseThrow();
	}

	/** double click the line's anchor i and choose delete, start or end in the dialog */
	private void action(DraggableNode line, int i, String action) {
		// The dialog label key is built from the action, so "start" looks up
		// draggable.freedraw.anchor.action.start.
		doubleClickOn(at(line, i)).clickOn(bundle.getString("draggable.freedraw.anchor.action." + action));
	}

	/** drags anchor i of a line onto anchor j of another and agrees to join them */
	private void join(DraggableNode line, int i, DraggableNode other, int j) {
		// The button stays held while the bind tip is awaited, and ENTER agrees to the join before
		// release ends the drag.
		moveTo(at(line, i)).press(MouseButton.PRIMARY).moveTo(at(other, j));
		waitForMessage(bundle.getString("anchor.bind.tip"));
		type(KeyCode.ENTER).release(MouseButton.PRIMARY);
	}

	private static List<AnchorPoint> anchors(DraggableNode line) {
		return fx(() -> ((Parent) line).getChildrenUnmodifiable().stream().filter(n -> n instanceof AnchorPoint)
				.map(n -> (AnchorPoint) n).collect(Collectors.toList()));
	}

	private static Point2D at(DraggableNode line, int i) {
		AnchorPoint a = anchors(line).get(i);
		return fx(() -> a.localToScreen(a.getCenterX(), a.getCenterY()));
	}

	private static List<Point2D> dots(DraggableNode line) {
		// Copies the DTO's dots into Point2D values so that whole lists compare with equals.
		return fx(() -> ((DraggableFreeDrawDto) line.getDto()).getDots().stream().map(d -> new Point2D(d.getX(), d.getY()))
				.collect(Collectors.toList()));
	}
}
