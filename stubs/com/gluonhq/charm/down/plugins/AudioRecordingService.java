/* Stand-in for Gluon Charm Down's AudioRecordingService plugin (not served here): the interface only, written from this project's calls; no implementation is registered on desktop. */
package com.gluonhq.charm.down.plugins;

import java.io.File;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;

/** Records audio in chunk files in its audio folder (phones only). */
public interface AudioRecordingService {
	void clearAudioFolder();

	File getAudioFolder();

	/** Names of the chunk files written so far, in getAudioFolder(). */
	ObservableList<String> getAudioChunkFiles();

	void startRecording(float sampleRate, int sampleSizeInBits, int channels, int chunkRecordTime);

	void stopRecording();

	ReadOnlyBooleanProperty recordingProperty();
}
