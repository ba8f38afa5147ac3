package com.gluonhq.charm.down.plugins;

import java.io.File;

import javafx.collections.ObservableList;

/**
 * Voice of a slide (this project's own service, not Gluon's): records it to a WAV file and plays it back.
 * <p>
 * On desktop, when a recording ends the file's name (not its path) is added to {@link #getAudioChunkFiles()} on
 * the FX thread. Each {@link #startRecord(File)} starts a new list, so listen to the list after starting.
 */
public interface AudioService {

	void startRecord(File file);

	void endRecord();

	void startPlay(File file);

	void stopPlay();

	ObservableList<String> getAudioChunkFiles();
}
