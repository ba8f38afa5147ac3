/*
 * Drives the app from the home view through the navigation drawer. It checks the window title and
 * that the gallery shows, then opens the editor from the drawer and waits until the node with id
 * primary is in a scene and the gallery is gone. Finally it returns through the drawer and waits
 * for the gallery again.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.charm.glisten.application.MobileApplication;

import i18n.BundleProvider;

import java.util.ResourceBundle;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class StartTest extends ProgramTest {

	private final ResourceBundle bundle = BundleProvider.getBundle();

	@Test
	void startsOnTheGalleryAndTheDrawerSwitchesViews() {
		// Switching home first makes the test start on the gallery whatever view was left showing,
		// since switchView does nothing when the named view is already the current one.
		fx(() -> MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW));
		Stage stage = MobileApplication.getInstance().getPrimaryStage();
		assertEquals(bundle.getString("drawer.head.title"), stage.getTitle());
		assertTrue(lookup("#galleryView").tryQuery().isPresent());

		clickOn(".icon-menu");
		clickOn(bundle.getString("appbar.text"));
		waitUntil("the editor", () -> lookup("#primary").tryQuery().map(n -> n.getScene() != null).orElse(false)
				&& !lookup("#galleryView").tryQuery().isPresent());

		clickOn(".icon-menu");
		clickOn(bundle.getString("drawer.homeItem.title"));
		waitUntil("the gallery", () -> lookup("#galleryView").tryQuery().isPresent());
	}
}
