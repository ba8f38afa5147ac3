/* Stand-in for Gluon Charm Down's VideoService plugin (not served here): the interface only, written from this project's calls; no implementation is registered on desktop. */
package com.gluonhq.charm.down.plugins;

import javafx.collections.ObservableList;

/** Native video player (phones only). */
public interface VideoService {
	ObservableList<String> getPlaylist();

	void setControlsVisible(boolean visible);

	void setFullScreen(boolean fullScreen);

	void setCurrentIndex(int index);

	void show();

	void hide();

	void play();

	void stop();
}
