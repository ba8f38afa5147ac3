/* Stand-in for Gluon Glisten's View (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.charm.glisten.mvc;

import java.util.function.Function;

import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.layout.BorderPane;

/** A screen of the application (usable as an FXML root); MobileApplication.switchView shows it below the app bar. */
public class View extends BorderPane {
	private final ReadOnlyBooleanWrapper showing = new ReadOnlyBooleanWrapper(this, "showing");
	private final ObjectProperty<EventHandler<Event>> onShown = new SimpleObjectProperty<>(this, "onShown");
	private Function<View, Transition> showTransitionFactory;

	public View() {
	}

	/** True while this is the application's current view. */
	public ReadOnlyBooleanProperty showingProperty() {
		return showing.getReadOnlyProperty();
	}

	/** Called by MobileApplication when the view becomes / stops being the current one. */
	public void setShowing(boolean value) {
		showing.set(value);
	}

	/** Handler run once the view is shown (after its show transition). */
	public ObjectProperty<EventHandler<Event>> onShownProperty() {
		return onShown;
	}

	public EventHandler<Event> getOnShown() {
		return onShown.get();
	}

	public void setOnShown(EventHandler<Event> handler) {
		onShown.set(handler);
	}

	public void setShowTransitionFactory(Function<View, Transition> factory) {
		showTransitionFactory = factory;
	}

	public Function<View, Transition> getShowTransitionFactory() {
		return showTransitionFactory;
	}
}
