/*
 * Checks editing of shapes already on the canvas through simulated input. This covers selection
 * and multi-select feeding the edit menu's state, moving by the centre marker, resizing by an
 * anchor, and alignment guides. It also covers the rotate, flip and shear modes, the edit menu's
 * colour, width, copy, paste, layer and delete entries, the undo/redo history, and the refusal of
 * bad numbers. Small helpers open and close the edit menu around each action, so the menu is
 * closed again before the next click. Node reads go through fx.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchor.AnchorPoint;
import anchor.CanvasPoint;
import canvas.DraggableNode;
import com.jalderel.animation.paint.dto.DraggableBoxDto;
import com.jalderel.animation.views.primary.EditButton;
import i18n.BundleProvider;

import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import org.junit.jupiter.api.Test;

class EditingTest extends ProgramTest {

	private final ResourceBundle bundle = BundleProvider.getBundle();

	/**
	 * Returns the children of one class, in child order. The tests rely on that order: the first
	 * CanvasPoint is used as the centre marker, and the AnchorPoint at index 3 is the one that
	 * grows both width and height.
	 */
	private static List<Node> parts(DraggableNode d, Class<?> type) {
		return fx(() -> ((Parent) d).getChildrenUnmodifiable().stream().filter(type::isInstance)
				.collect(Collectors.toList()));
	}

	/**
	 * Gives the screen coordinates of the centre of the node's local bounds, where clicks and
	 * drags are aimed.
	 */
	private static Point2D centre(Node n) {
		return fx(() -> {
			javafx.geometry.Bounds b = n.localToScreen(n.getBoundsInLocal());
			return new Point2D(b.getCenterX(), b.getCenterY());
		});
	}

	/**
	 * The cast only suits objects whose DTO is a DraggableBoxDto, such as the rectangles and lines
	 * used here.
	 */
	private static DraggableBoxDto box(DraggableNode d) {
		return fx(() -> (DraggableBoxDto) d.getDto());
	}

	/**
	 * Opens the menu, clicks the entry by its visible text, then closes the menu if the click left
	 * it showing.
	 */
	private void editMenu(String item) {
		openEditMenu();
		clickOn(item);
		closeEditMenu();
	}

	/**
	 * ESCAPE is typed only while the menu is still showing, so no stray key press is sent when the
	 * entry has already closed it.
	 */
	private void closeEditMenu() {
		if (fx(() -> ((EditButton) lookup("#editButton").query()).isShowing()))
			type(KeyCode.ESCAPE);
	}

	private void openEditMenu() {
		clickOn("#editButton");
		// The menu counts as open once a text field shows inside a context menu. menuWidth edits
		// that same field.
		waitUntil("the edit menu", () -> lookup(".context-menu .text-field").tryQuery().isPresent());
	}

	/** the edit menu's colour picker, then one of its swatches: the colour chosen */
	private Color pickColour(int swatch) {
		openEditMenu();
		ColorPicker picker = lookup(".context-menu .color-picker").query();
		clickOn(picker);
		// The palette's swatches are taken in lookup order and picked by index, so the number
		// names a position, not a colour. The chosen colour is read back from the picker rather
		// than assumed.
		clickOn(lookup(".color-palette .color-square").queryAll().stream().collect(Collectors.toList()).get(swatch));
		closeEditMenu();
		return fx(picker::getValue);
	}

	/**
	 * Compares only the red, green and blue channels, with a tolerance of 0.01, and ignores
	 * opacity. A colour that has passed through a CSS string and back therefore still matches.
	 */
	private static void assertNear(Color expected, Color actual) {
		assertEquals(expected.getRed(), actual.getRed(), 0.01);
		assertEquals(expected.getGreen(), actual.getGreen(), 0.01);
		assertEquals(expected.getBlue(), actual.getBlue(), 0.01);
	}

	private void menuWidth(String text) {
		openEditMenu();
		TextField field = lookup(".context-menu .text-field").query();
		// The field is cleared first so the written text replaces the old width instead of joining
		// it. The done icon then applies the value.
		fx(field::clear);
		clickOn(field).write(text);
		clickOn(".context-menu .icon-done");
		closeEditMenu();
	}

	/** waits for a toast or label with the text, then takes the toasts away */
	private void expectMessage(String text) {
		waitForMessage(text);
		// Toasts are hidden through their windows, so a message from one step cannot satisfy a
		// later waitForMessage.
		fx(() -> lookup(".toast").queryAll().forEach(t -> t.getScene().getWindow().hide()));
	}

	/**
	 * Modes are picked from the #moveModel control by their bundle label. The mode tests switch
	 * back to move mode at their end.
	 */
	private void chooseMode(String key) {
		clickOn("#moveModel");
		clickOn(bundle.getString(key));
	}

	/**
	 * getClass() == Line.class matches plain Line nodes only, not subclasses. Only visible ones
	 * count.
	 */
	private List<Node> guides() {
		return fx(() -> canvas().getChildren().stream().filter(n -> n.getClass() == Line.class && n.isVisible())
				.collect(Collectors.toList()));
	}

	// J3: click selects, shift or multi-select adds, the centre marker moves, an anchor resizes, guides align
	@Test
	void selectsMovesResizesAndShowsGuides() {
		editor();
		DraggableNode a = draw("#rectButton", 100, 100, 120, 60);
		DraggableNode b = draw("#rectButton", 400, 300, 100, 60);
		// b gets a green fill of width 7 and a gets an orange border of width 2, so selecting each
		// shows which style the menu takes over.
		fx(() -> b.applyFill(Color.GREEN, 7, true));
		EditButton menu = lookup("#editButton").query();
		fx(() -> a.applyBorder(Color.ORANGE, 2, true));

		// The click lands 40 pixels left of the centre: inside the 120-wide rectangle but away
		// from its centre marker.
		clickOn(centre(a.getNode()).add(-40, 0));
		assertTrue(fx(a::isSelected));
		assertFalse(fx(b::isSelected));
		// Selecting a shape loads its style into the edit menu: orange, width 2, not filled.
		assertEquals(Color.ORANGE, fx(menu::getColor));
		assertEquals(2, fx(menu::getStrokeWidth));
		assertFalse(fx(menu::isFilled));
		// With both shapes selected, the menu shows the fill and width of b, the shape added last.
		press(KeyCode.SHIFT).clickOn(centre(b.getNode()).add(-30, 0)).release(KeyCode.SHIFT);
		assertTrue(fx(a::isSelected) && fx(b::isSelected));
		assertTrue(fx(menu::isFilled));
		assertEquals(7, fx(menu::getStrokeWidth));

		clickOn(centre(a.getNode()).add(-40, 0));
		assertFalse(fx(b::isSelected));
		// Multi-select mode is chosen from the tool menu, and single-select is restored in
		// finally. A failure therefore does not leave later clicks adding to the selection.
		clickOn("#toolButton").clickOn(bundle.getString("button.multiSelect.text")).type(KeyCode.ESCAPE);
		try {
			clickOn(centre(b.getNode()).add(-30, 0));
			assertTrue(fx(a::isSelected) && fx(b::isSelected));
		} finally {
			clickOn("#toolButton").clickOn(bundle.getString("button.singleSelect.txt")).type(KeyCode.ESCAPE);
		}

		clickOn(centre(a.getNode()).add(-40, 0)); // brings it to the front
		double x = box(a).getStartX(), y = box(a).getStartY();
		Node marker = parts(a, CanvasPoint.class).get(0);
		// Two steps of (20, 10) add up to a (40, 20) move of the box's start, checked within 4
		// pixels.
		drag(centre(marker)).moveBy(20, 10).moveBy(20, 10).release(MouseButton.PRIMARY);
		assertEquals(x + 40, box(a).getStartX(), 4);
		assertEquals(y + 20, box(a).getStartY(), 4);

		// Dragging the anchor at index 3 by (30, 20) in two steps must grow the 120 by 60
		// rectangle to 150 by 80.
		Node lowerRight = parts(a, AnchorPoint.class).get(3);
		drag(centre(lowerRight)).moveBy(15, 10).moveBy(15, 10).release(MouseButton.PRIMARY);
		assertEquals(150, fx(() -> ((Rectangle) a.getNode()).getWidth()), 2);
		assertEquals(80, fx(() -> ((Rectangle) a.getNode()).getHeight()), 2);

		// Guides start hidden. The marker is then dragged to 30 pixels right of itself, at the
		// height of b's centre, coming from 20 pixels above. It is held there so the guide can be
		// seen before the release in finally.
		assertTrue(guides().isEmpty());
		Point2D target = new Point2D(centre(marker).getX() + 30, centre(b.getNode()).getY());
		drag(centre(marker)).moveTo(target.add(0, -20)).moveTo(target);
		try {
			assertFalse(guides().isEmpty(), "a guide shows when the centres align");
		} finally {
			release(MouseButton.PRIMARY);
		}
		// Releasing the drag must hide the guides again.
		assertTrue(guides().isEmpty());
	}

	// J4: the mode box, then the centre marker: rotate asks an angle, shear slants a free line, flip mirrors
	@Test
	void rotatesShearsAndFlips() {
		editor();
		DraggableNode line = draw("#lineButton", 200, 200, 100, 0);
		chooseMode("button.rotateModel.clockwise");
		// Clicking the centre marker in rotate mode opens the angle prompt that write then fills
		// in.
		clickOn(parts(line, CanvasPoint.class).get(0));
		write("90");
		clickOn(bundle.getString("button.rotate.start"));
		waitUntil("the line turned upright", () -> Math.abs(box(line).getStartX() - box(line).getEndX()) < 2);
		assertEquals(100, Math.abs(box(line).getStartY() - box(line).getEndY()), 2);

		// The diagonal runs from (500, 200) with an extent of (100, 50). The up-down flip must
		// swap its two y values, within 1.
		DraggableNode diagonal = draw("#lineButton", 500, 200, 100, 50);
		double y1 = box(diagonal).getStartY(), y2 = box(diagonal).getEndY();
		chooseMode("button.flipModel.updown.text");
		clickOn(parts(diagonal, CanvasPoint.class).get(0));
		clickOn(bundle.getString("dialog.export.cancelbutton"));  // the enter/exit dialog that follows
		assertEquals(y2, box(diagonal).getStartY(), 1);
		assertEquals(y1, box(diagonal).getEndY(), 1);

		clickOn("#pencButton");
		// The free line is drawn relative to the top-left corner of #canvasGo on screen, found by
		// mapping a 1 by 1 box at its origin. The stroke goes up 40 and then down 40, so its
		// middle point is a peak.
		javafx.geometry.Bounds go = fx(() -> lookup("#canvasGo").query().localToScreen(new javafx.geometry.BoundingBox(0, 0, 1, 1)));
		drag(new Point2D(go.getMinX() + 200, go.getMinY() + 400)).moveBy(60, -40).moveBy(60, 40).release(MouseButton.PRIMARY);
		// The pencil stroke is taken to be the last object on the canvas.
		DraggableNode free = objects().get(objects().size() - 1);
		// Anchor centres are recorded in their own coordinates before and after the shear.
		List<Point2D> before = fx(() -> parts(free, AnchorPoint.class).stream()
				.map(n -> new Point2D(((AnchorPoint) n).getCenterX(), ((AnchorPoint) n).getCenterY())).collect(Collectors.toList()));
		chooseMode("button.sheerModel.text");
		drag(centre(parts(free, CanvasPoint.class).get(0))).moveBy(20, 0).moveBy(20, 0).release(MouseButton.PRIMARY);
		List<Point2D> after = fx(() -> parts(free, AnchorPoint.class).stream()
				.map(n -> new Point2D(((AnchorPoint) n).getCenterX(), ((AnchorPoint) n).getCenterY())).collect(Collectors.toList()));
		// The shear must keep the first point fixed and keep the middle point's height within 0.1,
		// while moving that point's x by more than 5.
		assertEquals(before.get(0), after.get(0), "the start stays");
		Point2D top = before.get(before.size() / 2);
		assertEquals(top.getY(), after.get(before.size() / 2).getY(), 0.1);
		assertTrue(Math.abs(top.getX() - after.get(before.size() / 2).getX()) > 5, "slanted");
		chooseMode("button.moveModel.text");
	}

	// J5: colour, stroke/fill, width, copy, paste, send to back, delete; with nothing selected the background
	@Test
	void editMenuStylesCopiesPastesSendsBackAndDeletes() {
		editor();
		// With nothing selected, a chosen colour sets the background. Both the canvas style and
		// the slide data must carry the swatch.
		Color bg = pickColour(40);
		// The greedy pattern keeps the value of the last property in the style, up to its
		// semicolon. For example, "a: b; c: #ff0000;" yields "#ff0000" for Color.web.
		assertNear(bg, Color.web(fx(() -> canvas().getStyle()).replaceAll(".*: *([^;]*);.*", "$1")));
		assertNear(bg, fx(() -> slides().getBackgroundColor()));

		DraggableNode a = draw("#rectButton", 100, 100, 120, 60);
		// The edit menu is switched to fill, then a colour and width 4 are applied to the selected
		// rectangle. The fill must take the colour, hasStroke must become false, and the width
		// must be kept on the DraggableNode.
		editMenu(bundle.getString("button.fillRB.text"));
		Color red = pickColour(20);
		menuWidth("4");
		fx(() -> {
			assertEquals(red, ((Shape) a.getNode()).getFill());
			assertFalse(a.hasStroke());
			assertEquals(4, a.getStrokeWidth());
		});

		// Ctrl+C copies the selection and shows a success toast. The paste entry then adds a copy
		// shifted 10 to the right, with the same fill.
		push(KeyCode.CONTROL, KeyCode.C);
		expectMessage(bundle.getString("button.copyButton.success"));
		editMenu(bundle.getString("button.pasteButton.text"));
		expectMessage(bundle.getString("button.pasteButton.success"));
		assertEquals(2, objects().size());
		DraggableNode copy = objects().stream().filter(o -> o != a).findFirst().get();
		assertEquals(box(a).getStartX() + 10, box(copy).getStartX(), 0.1);
		assertEquals(red, fx(() -> ((Shape) copy.getNode()).getFill()));
		editMenu(bundle.getString("button.undoButton.text")); // the paste is one step of the history
		assertEquals(1, objects().size());
		// Undoing the paste leaves only the original, still with width 4. Redo brings the copy
		// back.
		assertEquals(4, fx(objects().get(0)::getStrokeWidth));
		editMenu(bundle.getString("button.redoButton.text"));
		assertEquals(2, objects().size());
		// Pasting again at this point must fail with its message and add nothing.
		push(KeyCode.CONTROL, KeyCode.V);
		expectMessage(bundle.getString("button.pasteButton.failed"));
		assertEquals(2, objects().size());

		DraggableNode b = draw("#ovlButton", 400, 100, 80, 40);
		// The entry is matched by its literal label. Afterwards the oval must be the canvas's
		// first child, beneath the rest.
		editMenu("放置底层");
		assertEquals(0, fx(() -> canvas().getChildren().indexOf(b)));
		// Ctrl+Delete must remove the selected oval, leaving the rectangle and its copy.
		push(KeyCode.CONTROL, KeyCode.DELETE);
		assertFalse(objects().contains(b));
		assertEquals(2, objects().size());
	}

	// rule: undo and redo step the slide's history (SlideView's stacks); a new step clears what could be redone
	@Test
	void undoAndRedoStepTheSlidesHistory() {
		editor();
		String undo = bundle.getString("button.undoButton.text"), redo = bundle.getString("button.redoButton.text");
		// The history here holds two steps: drawing, then a move of 60 made from two drag steps of
		// 30.
		DraggableNode a = draw("#rectButton", 100, 100, 120, 60);
		double x = box(a).getStartX();
		drag(centre(parts(a, CanvasPoint.class).get(0))).moveBy(30, 0).moveBy(30, 0).release(MouseButton.PRIMARY);
		double moved = box(a).getStartX();
		assertTrue(moved > x + 40);

		// Each undo steps back once: first the move, then the drawing. A third undo on an empty
		// history changes nothing. Redo then replays the drawing and the move, and a third redo is
		// likewise a no-op.
		editMenu(undo);
		assertEquals(x, box(objects().get(0)).getStartX(), 0.1);
		editMenu(undo);
		assertTrue(objects().isEmpty());
		editMenu(undo);
		assertTrue(objects().isEmpty());
		editMenu(redo);
		assertEquals(x, box(objects().get(0)).getStartX(), 0.1);
		editMenu(redo);
		assertEquals(moved, box(objects().get(0)).getStartX(), 0.1);
		editMenu(redo);
		assertEquals(moved, box(objects().get(0)).getStartX(), 0.1);

		// After one undo, drawing an oval is a new step, so the redo that follows has nothing to
		// redo. The rectangle stays at its original x and two objects remain.
		editMenu(undo);
		draw("#ovlButton", 400, 100, 80, 40);
		editMenu(redo);
		assertEquals(2, objects().size());
		// The rectangle is taken as the first object whose DTO is a DraggableBoxDto.
		assertEquals(x, box(objects().stream().filter(o -> o.getDto() instanceof DraggableBoxDto).findFirst().get()).getStartX(), 0.1);
	}

	// rules: a width that is not a positive number, and an angle that is not a number, are refused
	@Test
	void refusesWidthsAndAnglesThatAreNotNumbers() {
		editor();
		DraggableNode line = draw("#lineButton", 200, 200, 100, 0);
		EditButton menu = lookup("#editButton").query();
		// The width is read before the bad entries. After each entry it must be unchanged on both
		// the menu and the line.
		double width = fx(menu::getStrokeWidth);
		// Each value fails in its own way: "abc" is no number, 0 is not positive, and NaN and
		// Infinity parse with Double.parseDouble but are not finite.
		for (String bad : new String[] { "abc", "0", "NaN", "Infinity" }) {
			menuWidth(bad);
			expectMessage("必须是数字");
			assertEquals(width, fx(menu::getStrokeWidth), bad);
			assertEquals(width, fx(line::getStrokeWidth), bad);
		}

		chooseMode("button.rotateModel.anticlockwise");
		Node marker = parts(line, CanvasPoint.class).get(0);
		DraggableBoxDto start = box(line);
		// The rotate prompt must refuse both a word and an empty answer. Its cancel button closes
		// it each time, and the line's y ends must stay put.
		for (String bad : new String[] { "abc", "" }) {
			clickOn(marker);
			write(bad);
			clickOn(bundle.getString("button.rotate.start"));
			waitForMessage(bundle.getString("button.rotate.invalid"));
			clickOn(bundle.getString("dialog.export.cancelbutton"));
		}
		assertEquals(start.getStartY(), box(line).getStartY(), 0.1);
		assertEquals(start.getEndY(), box(line).getEndY(), 0.1);
		chooseMode("button.moveModel.text");
	}
}
