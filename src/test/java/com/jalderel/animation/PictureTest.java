/*
 * Drives the picture feature through the running program. Test PNGs are written into the root dir,
 * and the picture-list dialog is opened by calling the presenter's drawPic method reflectively
 * with the file's URI. A chosen picture is then either placed as an image object, whose stored
 * copy must match the server's copy byte for byte, or traced into a group of free-draw lines whose
 * dots are compared with the drawn bars in pixel coordinates.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.animation.DraggableComposition;
import app.animation.DraggableFreeDraw;
import app.animation.DraggableImage;
import com.jalderel.animation.paint.dto.DraggableFreeDrawDto;
import com.jalderel.animation.paint.dto.DraggableImageDto;
import com.jalderel.animation.views.PrimaryPresenter;

import i18n.BundleProvider;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class PictureTest extends ProgramTest {

	private final ResourceBundle bundle = BundleProvider.getBundle();

	/** a white 300×200 PNG in the root dir, with a horizontal and a vertical black line when lines */
	private static File png(String name, boolean lines) throws Exception {
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 300, 200);
		g.setColor(java.awt.Color.BLACK);
		if (lines) {
			// A bar 2 pixels high over x 20 to 279 at y 40 and 41; the tracing test expects it
			// back as the one path 20,40 to 278,40.
			g.fillRect(20, 40, 260, 2);
			// A bar 2 pixels wide over x 150 and 151, from y 80 to 179; the tracing test expects
			// it as the path 150,80 to 150,178.
			g.fillRect(150, 80, 2, 100);
		}
		g.dispose();
		File file = new File(root, name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** the picture-list dialog that a chosen local file leads to (the FileChooser itself can't be driven) */
	private void pictureDialog(File picture) {
		// later, not fx, because drawPic shows the dialog and fx would wait for it to close.
		later(() -> {
			try {
				// The lookup needs the exact parameter type List; the call passes a one-element
				// list holding the file's URI string.
				Method drawPic = PrimaryPresenter.class.getDeclaredMethod("drawPic", List.class);
				drawPic.setAccessible(true);
				drawPic.invoke(PrimaryPresenter.PRIMARY_PRESENTER, List.of(picture.toURI().toString()));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// The draw button only exists once the dialog is up, so it serves as the sign to go on.
		waitUntil("the picture list", () -> lookup(bundle.getString("dialog.imageselect.drawButton")).tryQuery().isPresent());
	}

	private Node picture() {
		// A list view also renders cells with no item; only a filled cell is a picture, and query
		// takes the first one.
		return lookup(".list-view .list-cell").match((ListCell<?> c) -> c.getItem() != null).query();
	}

	private void choose(File picture, String button) {
		pictureDialog(picture);
		clickOn(picture());
		clickOn(bundle.getString(button));
	}

	private static List<DraggableFreeDraw> lines(DraggableComposition group) {
		// Every child is cast, so a group holding anything but free-draw lines fails here with a
		// ClassCastException.
		return group.getChildNodes().stream().map(n -> (DraggableFreeDraw) n).collect(Collectors.toList());
	}

	@Test // J10
	void placesALocalPictureAsAnObjectAndUploadsIt() throws Exception {
		editor();
		// The toolbar route only checks that both sources are offered; the dialog is closed again
		// because a local file has to come through pictureDialog.
		clickOn("#picButton");
		waitUntil("the picture dialog", () -> lookup(bundle.getString("dialog.imageselect.fromlocal")).tryQuery().isPresent());
		assertTrue(lookup(bundle.getString("dialog.imageselect.fromweb")).tryQuery().isPresent());
		clickOn(bundle.getString("dialog.close"));

		choose(png("lines.png", true), "dialog.imageselect.orginButton");
		waitUntil("the picture placed", () -> objects().stream().anyMatch(o -> o instanceof DraggableImage));
		DraggableImage image = (DraggableImage) objects().stream().filter(o -> o instanceof DraggableImage).findFirst().get();
		// The DTO's url is a path relative to the root dir, and the same path under files/ in the
		// server's folder.
		String url = fx(() -> ((DraggableImageDto) image.getDto()).getUrl());
		File placed = new File(root, url);
		assertTrue(placed.isFile(), url);
		assertEquals(image, PrimaryPresenter.PRIMARY_PRESENTER.getLastOneSelected());
		// A message naming the url marks the upload as done before the two files are compared.
		waitForMessage(url);
		assertArrayEquals(Files.readAllBytes(placed.toPath()), Files.readAllBytes(new File(serverDir, "files/" + url).toPath()));
	}

	@Test // J10 draw, and its rule: dark lines become free lines where they are; a blank picture gives none; no choice says so
	void tracingFollowsTheDarkLinesOnly() throws Exception {
		editor();
		pictureDialog(png("lines.png", true));
		clickOn(bundle.getString("dialog.imageselect.drawButton"));
		// Drawing with nothing chosen only shows this message and adds no object.
		waitForMessage("请先选择一张图片");
		clickOn(picture());
		clickOn(bundle.getString("dialog.imageselect.drawButton"));
		waitUntil("the traced group", () -> objects().size() == 1);
		DraggableComposition group = (DraggableComposition) objects().get(0);
		// The dots are kept relative to the viewport, so each coordinate is shifted by the
		// viewport's minimum x or y, truncated to int, to compare with the PNG's pixels.
		Bounds view = fx(() -> PrimaryPresenter.PRIMARY_PRESENTER.getScrollPane().getViewportBounds());
		// Each line becomes its dots as "x,y" pairs joined by spaces, and the TreeSet drops the
		// order of the lines; equality with the two expected strings needs exactly two lines of
		// two dots each.
		Set<String> paths = fx(() -> lines(group).stream().map(l -> ((DraggableFreeDrawDto) l.getDto()).getDots().stream()
				.map(d -> (int) (d.getX() + (int) view.getMinX()) + "," + (int) (d.getY() + (int) view.getMinY()))
				.collect(Collectors.joining(" "))).collect(Collectors.toCollection(TreeSet::new)));
		assertEquals(Set.of("20,40 278,40", "150,80 150,178"), paths);

		// A fresh editor clears the traced group so the blank picture starts from no objects.
		editor();
		choose(png("blank.png", false), "dialog.imageselect.drawButton");
		waitForMessage(bundle.getString("draggable.composition.exception.notselected"));
		assertTrue(objects().isEmpty());
	}
}
