/* Stand-in for Gluon Glisten's MobileApplication (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.application;

import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.NavigationDrawer;
import com.gluonhq.charm.glisten.layout.Layer;
import com.gluonhq.charm.glisten.mvc.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.animation.Transition;
import javafx.application.Application;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

/**
 * The window: the app bar on top, the current view below, layers (and the drawer) over both.
 * A subclass registers its views in {@link #init()} and sets up the scene in {@link #postInit(Scene)}.
 */
public abstract class MobileApplication extends Application {
	public static final String HOME_VIEW = "home";

	private static MobileApplication instance;

	private final Map<String, Supplier<View>> viewFactories = new HashMap<>();
	private final Map<String, View> views = new HashMap<>();
	private final Map<String, Supplier<Layer>> layerFactories = new HashMap<>();
	private final Map<String, Layer> layers = new HashMap<>();
	private final AppBar appBar = new AppBar();
	private final BorderPane frame = new BorderPane();
	/** holds the current view at the size left below the app bar, whatever the view's own minimum size */
	private final Pane viewPane = new Pane() {
		@Override
		protected void layoutChildren() {
			for (Node child : getChildren()) {
				child.resizeRelocate(0, 0, getWidth(), getHeight());
			}
		}
	};
	private final StackPane glassPane = new StackPane(frame);
	private final NavigationDrawer drawer = new NavigationDrawer();
	private Stage primaryStage;
	private View view;

	protected MobileApplication() {
		instance = this;
		frame.setTop(appBar);
		frame.setCenter(viewPane);
		Rectangle clip = new Rectangle();
		clip.widthProperty().bind(viewPane.widthProperty());
		clip.heightProperty().bind(viewPane.heightProperty());
		viewPane.setClip(clip);
	}

	public static MobileApplication getInstance() {
		return instance;
	}

	/** Hook for the subclass: set up the scene (title, stylesheets, accelerators). */
	public void postInit(Scene scene) {
	}

	@Override
	public void start(Stage stage) {
		primaryStage = stage;
		stage.setScene(new Scene(glassPane, 1200, 800));
		postInit(stage.getScene());
		switchView(HOME_VIEW);
		stage.show();
	}

	public Stage getPrimaryStage() {
		return primaryStage;
	}

	public AppBar getAppBar() {
		return appBar;
	}

	public NavigationDrawer getDrawer() {
		return drawer;
	}

	/** The pane over the whole window where layers are shown; used by {@link Layer#show()}. */
	public StackPane getGlassPane() {
		return glassPane;
	}

	public void addViewFactory(String name, Supplier<View> factory) {
		viewFactories.put(name, factory);
	}

	/** The view registered under name, built by its factory on first use. */
	public Optional<View> retrieveView(String name) {
		View v = views.get(name);
		if (v == null && viewFactories.containsKey(name)) {
			v = viewFactories.get(name).get();
			if (v != null) {
				views.put(name, v);
			}
		}
		return Optional.ofNullable(v);
	}

	/**
	 * Shows the named view below the app bar. The previous view stops showing and its app bar
	 * action items are cleared before the new view's showing listeners run.
	 */
	public Optional<View> switchView(String name) {
		Optional<View> next = retrieveView(name);
		if (next.isEmpty()) {
			System.err.println("MobileApplication: no view named " + name);
		}
		next.filter(v -> v != view).ifPresent(v -> {
			if (view != null) {
				view.setShowing(false);
			}
			appBar.getActionItems().clear();
			view = v;
			viewPane.getChildren().setAll(v);
			v.setShowing(true);
			Transition transition = v.getShowTransitionFactory() == null ? null : v.getShowTransitionFactory().apply(v);
			if (transition == null) {
				fireShown(v);
			} else {
				transition.setOnFinished(e -> fireShown(v));
				transition.play();
			}
		});
		return next;
	}

	private static void fireShown(View v) {
		if (v.getOnShown() != null) {
			v.getOnShown().handle(new Event(v, v, Event.ANY));
		}
	}

	public void addLayerFactory(String name, Supplier<Layer> factory) {
		layerFactories.put(name, factory);
	}

	public void showLayer(String name) {
		Layer layer = layers.get(name);
		if (layer == null && layerFactories.containsKey(name)) {
			layer = layerFactories.get(name).get();
			layers.put(name, layer);
		}
		if (layer == null) {
			System.err.println("MobileApplication: no layer named " + name);
		} else {
			layer.show();
		}
	}

	public void hideLayer(String name) {
		Layer layer = layers.get(name);
		if (layer != null) {
			layer.hide();
		}
	}
}
