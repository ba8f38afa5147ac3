/*
 * Starts the Glisten application and registers two views, each built from FXML with the shared
 * resource bundle. After the scene exists, it titles the window and fills the navigation drawer.
 * It also binds Ctrl+C, Ctrl+V and Ctrl+Delete to the editor presenter, building the editor view
 * first if needed. It also finds the user and private folders from system properties, with folders
 * under the home directory as defaults, and creates them.
 */
package com.jalderel.animation;

import com.jalderel.animation.views.PrimaryPresenter;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;

import i18n.BundleProvider;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

/** The program: the gallery ("home") and the editor ("create"), reached from the drawer. */
public class AnimationApplication extends MobileApplication {

	/**
	 * The name the editor view is registered under and the drawer item opens.
	 */
	public static final String PRIMARY_VIEW = "create";

	private final ResourceBundle bundle = BundleProvider.getBundle();

	@Override
	public void init() {
		// The factories run when a view is first asked for, not here.
		addViewFactory(HOME_VIEW, () -> load("views/gallery.fxml"));
		addViewFactory(PRIMARY_VIEW, () -> load("views/primary.fxml"));
	}

	private static View load(String fxml) {
		try {
			return FXMLLoader.load(AnimationApplication.class.getResource(fxml), BundleProvider.getBundle());
		} catch (IOException e) {
			// Unchecked because a view factory cannot throw a checked exception.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void postInit(Scene scene) {
		((Stage) scene.getWindow()).setTitle(bundle.getString("drawer.head.title"));
		NavigationDrawer drawer = getDrawer();
		drawer.setHeader(new Label(bundle.getString("drawer.head.title")));
		drawer.getItems().addAll(
				new NavigationDrawer.ViewItem(bundle.getString("drawer.homeItem.title"), MaterialDesignIcon.HOME.graphic(), HOME_VIEW),
				new NavigationDrawer.ViewItem(bundle.getString("appbar.text"), MaterialDesignIcon.CREATE.graphic(), PRIMARY_VIEW));
		// These keys work whichever view is showing; editor() builds the editor when it is not
		// there yet.
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN), () -> editor().copy());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN), () -> editor().paste());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.DELETE, KeyCombination.CONTROL_DOWN), () -> editor().delete());
	}

	public static void main(String[] args) {
		launch(args);
	}

	/** the editor, loaded on the first use */
	private PrimaryPresenter editor() {
		// Retrieving the view makes Glisten build it through its factory, which loads primary.fxml
		// and its presenter.
		if (PrimaryPresenter.PRIMARY_PRESENTER == null)
			retrieveView(PRIMARY_VIEW);
		return PrimaryPresenter.PRIMARY_PRESENTER;
	}

	/** the folder of the user's files: animations, images, voices, music and videos */
	public static File getRootDir() {
		return folder("animation.root", "JAnimation");
	}

	/** the folder of the program's own files, such as downloaded help videos */
	public static File getPrivateDir() {
		return folder("animation.private", ".JAnimation");
	}

	private static File folder(String setting, String name) {
		// The system property wins: with -Danimation.root=/data/x this gives /data/x, without it
		// the folder JAnimation under user.home.
		File dir = new File(System.getProperty(setting, new File(System.getProperty("user.home"), name).getPath()));
		// The result of mkdirs is not checked; the same File is returned whether the folder
		// existed, was made or could not be made.
		dir.mkdirs();
		return dir;
	}
}
