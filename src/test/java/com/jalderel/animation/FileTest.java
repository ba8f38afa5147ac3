/*
 * Checks saving and opening animations in three ways. First, a two-slide animation saved from the
 * slide panel must be written into the root dir, copied byte for byte to the server with a PNG
 * screenshot, and opened again with the same slide data, title and objects. Second, an animation
 * from the server is embedded, replayed, and resized through its own dialog. Third, every kind of
 * object, plus an anchor binding, must survive a save and open. Equality is checked on the
 * objects' DTOs serialised to JSON with Jackson, keyed by object id in a sorted map.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anchor.AnchorType;
import app.animation.DraggableAnimationView;
import app.animation.DraggableComposition;
import app.animation.DraggableFreeDraw;
import app.animation.DraggableImage;
import app.animation.DraggableLine;
import app.animation.DraggableText;
import app.animation.EllipseShape;
import app.animation.RectangleShape;
import canvas.DraggableNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.jalderel.animation.paint.dto.AnchorBindDto;
import com.jalderel.animation.paint.dto.DraggableAnimationDto;
import com.jalderel.animation.paint.dto.DraggableLineDto;
import com.jalderel.animation.paint.dto.DraggableRectangleDto;
import com.jalderel.animation.paint.dto.MicroPaintDto;
import com.jalderel.animation.paint.dto.SlideDto;
import com.jalderel.animation.slide.SlideView;

import i18n.BundleProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import remote.AnimationItem;

class FileTest extends ProgramTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private final ResourceBundle bundle = BundleProvider.getBundle();

	/**
	 * Turns serialisation errors into AssertionError so that lambdas, which cannot throw checked
	 * exceptions, can call it.
	 */
	private static String json(Object value) {
		try {
			return JSON.writeValueAsString(value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** the objects on the canvas as their DTOs in JSON, by id */
	private static Map<String, String> canvasDtos() {
		// When ids repeat, the first DTO is kept. The TreeMap orders entries by id, so two
		// snapshots compare equal whatever the order of the canvas children.
		return fx(() -> objects().stream().collect(Collectors.toMap(DraggableNode::getObjectId, o -> json(o.getDto()), (a, b) -> a,
				TreeMap::new)));
	}

	private static List<SlideView> slideViews() {
		return thumbnails().stream().map(n -> (SlideView) n).collect(Collectors.toList());
	}

	/**
	 * Selects the file in the combo box beside the label by setting the selection model directly,
	 * then presses the open button.
	 */
	private void open(String file) {
		slidePanel();
		ComboBox<String> box = beside("声音文件");
		fx(() -> box.getSelectionModel().select(file));
		clickOn("打开动画");
	}

	@Test // J15
	void savesTheSlidesIntoTheRootDirAndTheServer_andOpensThemAgain() throws Exception {
		editor();
		draw("#rectButton", 100, 100, 120, 80);
		slidePanel();
		clickOn("添加幻灯片");
		clickOn((TextField) beside("设置时长")).push(KeyCode.CONTROL, KeyCode.A).write("3");
		clickOn("设置时长");
		clickOn(bundle.getString("dialog.close"));
		draw("#ovlButton", 300, 100, 120, 80);
		List<SlideView> slides = slideViews();
		assertEquals(2, slides.size());
		// The slides' data is captured as JSON, together with the DTOs on the second slide, for
		// comparison after reopening.
		String saved = fx(() -> json(slides.stream().map(SlideView::getSlideData).collect(Collectors.toList())));
		Map<String, String> onSlide2 = canvasDtos();
		assertEquals(2, onSlide2.size());

		slidePanel();
		clickOn((TextField) beside("保存")).push(KeyCode.CONTROL, KeyCode.A).write("j15");
		clickOn("保存");
		waitForMessage(bundle.getString("response.success.saveanimation"));
		clickOn(bundle.getString("dialog.close"));
		File file = new File(root, "j15.ffxml");
		// The server's copy must equal the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(serverDir, "animations/j15.ffxml").toPath()));
		// ImageIO.read returns null when no reader fits the data, so a missing or broken
		// screenshot fails here.
		assertTrue(ImageIO.read(new File(serverDir, "animations/j15.png")).getHeight() > 0);

		editor();
		open("j15.ffxml");
		// Opening shows the first slide, which has one object. Clicking the second thumbnail must
		// show its two objects again.
		waitUntil("two slides", () -> slideViews().size() == 2);
		assertEquals(saved, fx(() -> json(slideViews().stream().map(SlideView::getSlideData).collect(Collectors.toList()))));
		assertEquals("j15.ffxml - " + bundle.getString("drawer.head.title"), MobileApplication.getInstance().getPrimaryStage().getTitle());
		assertEquals(1, objects().size());
		clickOn(slideViews().get(1));
		assertEquals(onSlide2, canvasDtos());
	}

	@Test // J11
	void insertsAServerAnimationWhoseOwnDialogSetsItsSizeAndLength() {
		editor();
		DraggableNode rect = draw("#rectButton", 100, 100, 120, 80);
		// The rectangle's centre x is recorded on the first slide, which lasts 0.5 s. On the added
		// 1 s slide it is dragged 150 to the right. The saved sub11 animation therefore moves it
		// over 1.5 s in all.
		double start = fx(() -> rect.getDto().getCenterMeX());
		fx(() -> {
			slides().setDuration(0.5);
			slides().addSlide();
			slides().setDuration(1);
		});
		drag(marker(rect)).dropBy(150, 0);
		double end = fx(() -> rect.getDto().getCenterMeX());
		fx(() -> slides().save("sub11", new File(root, "sub11.ffxml")));
		waitForMessage(bundle.getString("response.success.saveanimation"));
		editor();
		clickOn("#animationButton");
		// List cells are reused and may be empty, so only cells with an item count. The cell whose
		// item is named sub11 is clicked.
		waitUntil("the list", () -> lookup(".list-view .list-cell").match((ListCell<?> c) -> c.getItem() != null).tryQuery().isPresent());
		clickOn((Node) lookup(".list-view .list-cell")
				.match((ListCell<?> c) -> c.getItem() != null && "sub11".equals(((AnimationItem) c.getItem()).getName())).query());
		clickOn(bundle.getString("dialog.open.okbutton"));
		waitUntil("the animation placed", () -> objects().stream().anyMatch(o -> o instanceof DraggableAnimationView));
		// Showing the first slide must run the embedded animation to its end x. Playing the page
		// must then pass through an x strictly between start and end before reaching the end
		// again.
		doubleClickOn(thumbnails().get(0));
		waitUntil("the embedded rectangle moved", () -> innerX() == end);
		slidePanel();
		clickOn("播放本页");
		waitUntil("it plays again from the start", () -> innerX() > start && innerX() < end);
		waitUntil("the end again", () -> innerX() == end);
		DraggableAnimationView view = (DraggableAnimationView) objects().get(0);
		// The embedded item's duration is the sum of its two slides: 0.5 + 1.
		assertEquals(1.5, fx(() -> ((DraggableAnimationDto) view.getDto()).getThisDuration()));

		Bounds box = fx(() -> view.getNode().localToScreen(view.getNode().getBoundsInLocal()));
		doubleClickOn(box.getMinX() + 38, box.getMinY() + 12); // inside the 50×50 box, off its anchors and centre
		waitUntil("its dialog", () -> lookup("动画属性修改").tryQuery().isPresent());
		// The dialog's text field sets the duration to 4. The slider's 50 must become a scale of
		// 0.5.
		clickOn(".dialog .text-field").push(KeyCode.CONTROL, KeyCode.A).write("4");
		Slider size = lookup(".dialog .slider").query();
		fx(() -> size.setValue(50));
		clickOn("确定");
		DraggableAnimationDto dto = fx(() -> (DraggableAnimationDto) view.getDto());
		assertEquals(4, dto.getThisDuration(), 1e-9);
		assertEquals(0.5, dto.getScaleX());
		// The slide's stored data must take the change as well, not only the live DTO.
		DraggableAnimationDto kept = (DraggableAnimationDto) slideViews().get(0).getSlideData().getChildren().get(0);
		assertEquals(4, kept.getThisDuration(), 1e-9);

		doubleClickOn(box.getMinX() + 38, box.getMinY() + 12);
		waitUntil("its dialog", () -> lookup("动画属性修改").tryQuery().isPresent());
		fx(() -> lookup(".dialog .slider").<Slider>query().setValue(150));
		// Cancelling after moving the slider to 150 must keep the 0.5 scale in both places.
		clickOn(bundle.getString("dialog.save.cancelbutton"));
		assertEquals(0.5, fx(() -> ((DraggableAnimationDto) view.getDto()).getScaleX()), "cancel keeps the scale");
		assertEquals(0.5, ((DraggableAnimationDto) slideViews().get(0).getSlideData().getChildren().get(0)).getScaleX());
	}

	/** the x of the object inside the embedded animation, the first object on the canvas */
	private static double innerX() {
		// Walks the embedded view's node: its first child is a ScrollPane whose content Pane holds
		// the inner DraggableNodes. The first of these gives the centre x. The casts and get()
		// throw if the layout differs.
		return fx(() -> ((Pane) ((ScrollPane) ((Pane) objects().get(0).getNode()).getChildrenUnmodifiable().get(0)).getContent())
				.getChildren().stream().filter(n -> n instanceof DraggableNode).findFirst().map(n -> ((DraggableNode) n).getDto().getCenterMeX()).get());
	}

	private static SimpleDoubleProperty p(double value) {
		return new SimpleDoubleProperty(value);
	}

	@Test // J15 rule: every kind of object, and the anchor bindings, come back from the .ffxml as they were saved
	void everyObjectKindAndBindingSurvivesSaveAndOpen() throws Exception {
		editor();
		// A 40 by 40 PNG in the root dir gives DraggableImage a file to load by its relative name.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(root, "rt.png"));
		// Builds a one-slide, 3-second animation with a single rectangle, for embedding through
		// DraggableAnimationView.
		SlideDto inner = new SlideDto();
		DraggableRectangleDto innerRect = new DraggableRectangleDto(10, 10, 60, 60);
		innerRect.setId("inner");
		inner.setChildren(List.of(innerRect));
		inner.setDuration(3);
		// One object of each of the eight kinds is added to the canvas. Some are then given
		// non-default fill, border and text, so those values take part in the round trip.
		fx(() -> {
			var h = slides();
			RectangleShape rect = new RectangleShape(h, p(100), p(100), p(200), p(160));
			DraggableLine line = new DraggableLine(h, p(200), p(160), p(300), p(260));
			EllipseShape ellipse = new EllipseShape(h, 400, 150, 40, 25);
			DraggableText text = new DraggableText(h, p(100), p(300));
			canvas().getChildren().addAll(rect, line, ellipse,
					new DraggableFreeDraw(h, List.of(new Point2D(500, 100), new Point2D(550, 140), new Point2D(600, 110)), true),
					text, new DraggableImage(h, p(300), p(300), p(340), p(340), "rt.png"),
					new DraggableComposition(h, List.of(new RectangleShape(h, p(500), p(300), p(550), p(350)),
							new EllipseShape(h, 620, 320, 20, 20)), 0, 0),
					new DraggableAnimationView(h, DraggableAnimationDto.gen(600, 400, 700, 500, new MicroPaintDto(List.of(inner)))));
			rect.applyFill(Color.RED, 3, true);
			ellipse.applyBorder(Color.GREEN, 2, true);
			text.getChildren().stream().filter(n -> n instanceof TextField).forEach(n -> ((TextField) n).setText("round trip"));
			text.applyFill(Color.PURPLE, 5, true);
			// The line's upper-left anchor is linked to the rectangle's lower-right one, and the
			// same pair is recorded in the slide's anchor bindings.
			line.connectAnchor(AnchorType.UPPER_LEFT.name(), rect.anchorFor(AnchorType.LOWER_RIGHT.name()));
			h.bindPair(line.getId(), AnchorType.UPPER_LEFT, rect.getId(), AnchorType.LOWER_RIGHT);
			h.putEntry(null, null);
		});
		Map<String, String> before = canvasDtos();
		assertEquals(8, before.size());
		// The bindings are compared as a set, since their order need not match after opening.
		Set<AnchorBindDto> bindings = new HashSet<>(slides().getAnchors());
		File file = new File(root, "roundtrip.ffxml");
		fx(() -> slides().save("roundtrip", file));

		editor();
		// A fresh editor must start with no objects and no bindings, so the later equalities come
		// from the file.
		assertTrue(objects().isEmpty() && slides().getAnchors().isEmpty());
		fx(() -> slides().open(file));
		assertEquals(before, canvasDtos());
		assertEquals(bindings, slides().getAnchors());
		AnchorBindDto bind = bindings.iterator().next();
		Map<String, DraggableNode> byId = objects().stream().collect(Collectors.toMap(DraggableNode::getObjectId, o -> o));
		// Moving the target anchor to x 250 must move the bound line's start to 250. This shows
		// the binding works after opening, not just that it compares equal.
		fx(() -> byId.get(bind.getTargetId()).anchorFor(AnchorType.LOWER_RIGHT.name()).setCenterX(250));
		assertEquals(250, fx(() -> ((DraggableLineDto) byId.get(bind.getSourceId()).getDto()).getStartX()));
	}
}
