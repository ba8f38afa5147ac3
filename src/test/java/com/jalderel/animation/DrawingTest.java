/*
 * Drives the editor with simulated mouse and keyboard input and checks what lands on the canvas.
 * Each drawing tool must yield a shape of the expected JavaFX type, styled from the edit menu's
 * colour, fill and stroke width, selected, and showing anchors and a centre marker. A text object
 * is then edited in place. Zooming by shift+scroll and by a pinch must scale the canvas evenly,
 * and a double right click must restore it. Every read or write of scene state is wrapped in fx.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchor.AnchorPoint;
import anchor.CanvasPoint;
import canvas.DraggableNode;
import com.jalderel.animation.views.primary.EditButton;
import i18n.BundleProvider;

import java.io.File;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

class DrawingTest extends ProgramTest {

	// J2: each drawing button, then press-drag-release on the canvas
	@Test
	void drawsEachShapeInTheEditMenusStyleSelectedWithAnchors() throws Exception {
		editor();
		EditButton menu = lookup("#editButton").query();
		// The style is set before any drawing because each new shape is expected to take it: red,
		// filled, stroke width 3.
		fx(() -> {
			menu.setColor(Color.RED);
			menu.setFilled(true);
			menu.setStrokeWidth(3);
		});
		DraggableNode rect = draw("#rectButton", 100, 100, 120, 60);
		assertShape(rect, Rectangle.class, true, 4);
		// The last two arguments of draw act as the drag's extent, so a 120-wide drag must give a
		// rectangle 120 wide, within 2.
		assertEquals(120, fx(() -> ((Rectangle) rect.getNode()).getWidth()), 2);
		DraggableNode oval = draw("#ovlButton", 300, 100, 80, 40);
		assertShape(oval, Ellipse.class, true, 4);
		// An 80-wide drag gives an ellipse whose horizontal radius is half that, 40.
		assertEquals(40, fx(() -> ((Ellipse) oval.getNode()).getRadiusX()), 2);
		assertFalse(fx(rect::isSelected), "only the new shape is selected");
		// Lines and pencil paths are checked as unfilled even though the menu says filled. Their
		// red must be on the stroke, their width of 3 on the Shape itself, and they need only two
		// anchors.
		assertShape(draw("#lineButton", 100, 250, 150, 50), Line.class, false, 2);
		assertShape(draw("#pencButton", 300, 250, 60, 40), Path.class, false, 2);
		// On Linux, /proc/self/fd holds one link per file the JVM has open, and getCanonicalPath
		// resolves each link to the file it points to. A match would mean the image is still held
		// open after drawing.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("hand.png"), "the hand's picture is left open");

		// A zero-size drag with the text tool still places a text object. It is checked as filled
		// and needs no anchors.
		DraggableNode text = draw("#textButton", 500, 150, 0, 0);
		assertShape(text, Text.class, true, 0);
		Text t = (Text) text.getNode();
		assertEquals(BundleProvider.getBundle().getString("draggableText.text.defaultString"), fx(t::getText));
		assertEquals(12, fx(() -> t.getFont().getSize()), 0.1);
		doubleClickOn(t);
		// The in-place editor is a TextField among the text object's children. findFirst().get()
		// fails the test if there is none.
		TextField editor = fx(() -> (TextField) ((Parent) text).getChildrenUnmodifiable().stream()
				.filter(n -> n instanceof TextField).findFirst().get());
		assertTrue(fx(editor::isVisible));
		// Pressing Enter must commit the typed text to the Text node and hide the field again.
		write("Hello").type(KeyCode.ENTER);
		assertEquals("Hello", fx(t::getText));
		assertFalse(fx(editor::isVisible));
	}

	/**
	 * Runs every check inside one fx call. For a filled shape, the colour must be the fill, the
	 * width is read from the DraggableNode, and hasStroke must be false. For an unfilled shape,
	 * the colour is the stroke and the width is the Shape's own. Text skips the width checks.
	 * anchors is a lower bound on visible AnchorPoint children, so extra anchors pass.
	 */
	private void assertShape(DraggableNode d, Class<? extends Shape> type, boolean filled, int anchors) {
		fx(() -> {
			assertTrue(type.isInstance(d.getNode()), d.getNode().toString());
			Shape s = (Shape) d.getNode();
			assertEquals(Color.RED, filled ? s.getFill() : s.getStroke());
			if (!(s instanceof Text)) {
				assertEquals(3, filled ? d.getStrokeWidth() : s.getStrokeWidth());
				assertEquals(!filled, d.hasStroke());
			}
			assertTrue(d.isSelected(), "selected");
			List<Node> children = ((Parent) d).getChildrenUnmodifiable();
			assertTrue(children.stream().filter(n -> n instanceof AnchorPoint && n.isVisible()).count() >= anchors);
			assertTrue(children.stream().anyMatch(n -> n instanceof CanvasPoint && n.isVisible()), "centre marker");
		});
	}

	// J8: shift+scroll zooms around the pointer, a pinch zooms, double right click resets
	@Test
	void zoomsAroundThePointerAndResets() {
		editor();
		DraggableNode rect = draw("#rectButton", 200, 150, 100, 100);
		AnchorPane canvas = canvas();
		// The pointer rests on the shape's centre on screen while scrolling.
		Point2D pointer = point(rect.getNode()).query();
		// The canvas-local point under the pointer is saved. Zooming around the pointer means this
		// point must map back to within 3 pixels of the same screen position afterwards.
		Point2D under = fx(() -> canvas.screenToLocal(pointer));
		moveTo(pointer).press(KeyCode.SHIFT);
		// SHIFT is released in finally, so a failing scroll does not leave the key held for the
		// rest of the run.
		try {
			scroll(3, javafx.geometry.VerticalDirection.UP);
		} finally {
			release(KeyCode.SHIFT);
		}
		double scale = fx(canvas::getScaleX);
		assertTrue(Math.abs(scale - 1) > 0.1, "zoomed: " + scale);
		assertEquals(scale, fx(canvas::getScaleY));
		Point2D now = fx(() -> canvas.localToScreen(under));
		assertEquals(pointer.getX(), now.getX(), 3);
		assertEquals(pointer.getY(), now.getY(), 3);

		// A ZoomEvent fired straight at the canvas with a zoom factor of 1.5 must multiply the
		// current scale by 1.5. For example, a scale of 1.2 becomes 1.8.
		fx(() -> canvas.fireEvent(new ZoomEvent(ZoomEvent.ZOOM, 0, 0, 0, 0, false, false, false, false, false, false,
				1.5, 1.5, null)));
		assertEquals(scale * 1.5, fx(canvas::getScaleX), 1e-9, "pinched");

		// The double right click lands 200 to the right of and 100 below the shape's centre, away
		// from the shape. It must reset the scale to 1 and the translation to 0.
		doubleClickOn(pointer.add(200, 100), MouseButton.SECONDARY);
		assertEquals(1, fx(canvas::getScaleX));
		assertEquals(0, fx(canvas::getTranslateX));
	}
}
