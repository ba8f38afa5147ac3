/*
 * Records and plays back voice on desktop through javax.sound. Recording opens a capture line and
 * wraps it in a stream that hands out bytes no faster than real time. A daemon thread writes that
 * stream to the WAV file until endRecord clears the recording's flag. endRecord then publishes the
 * file name to the list that belonged to that recording. Playback runs on its own daemon thread
 * under a per-playback flag that stopPlay clears.
 */
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.AudioService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Voice through javax.sound: records 16 kHz 16-bit mono WAV from the default capture line and plays WAV files.
 * Sound errors (no mixer, no line) are printed, never thrown.
 */
public class DesktopAudioService implements AudioService {

	/**
	 * 16000 Hz, 16 bits, one channel, signed, little-endian: a frame is 2 bytes, so 32000 bytes
	 * per second.
	 */
	private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

	private ObservableList<String> chunkFiles = FXCollections.observableArrayList();
	private TargetDataLine recordLine;
	private AtomicBoolean recording;
	private Thread recorder;
	private File recordFile;
	private AtomicBoolean playing;

	@Override
	public void startRecord(File file) {
		// Ends a running recording first, so its file is finished and its name goes to the old
		// list before the new list replaces it.
		endRecord();
		synchronized (this) {
			// Listeners on the previous list never see names from this recording.
			chunkFiles = FXCollections.observableArrayList();
			try {
				final TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
				line.open(FORMAT);
				line.start();
				final AtomicBoolean on = new AtomicBoolean(true);
				// The length is unknown; the writer reads until the paced stream returns -1.
				final AudioInputStream in = new AudioInputStream(paced(line, on), FORMAT, AudioSystem.NOT_SPECIFIED);
				recorder = daemon("voice-recorder", () -> {
					try {
						AudioSystem.write(in, AudioFileFormat.Type.WAVE, file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				// These are set only once the line is open and the writer has started, so after a
				// failure recordLine stays null and endRecord returns at once.
				recordLine = line;
				recording = on;
				recordFile = file;
			} catch (Exception e) {
				System.out.println("No microphone available: " + e);
			}
		}
	}

	@Override
	public void endRecord() {
		final TargetDataLine line;
		final Thread writer;
		final File file;
		final ObservableList<String> list;
		// Takes the state and clears it under the lock, but waits for the writer outside it, so
		// the other synchronized methods are not held up for as long as 5 s.
		synchronized (this) {
			if (recordLine == null) {
				return;
			}
			line = recordLine;
			writer = recorder;
			file = recordFile;
			list = chunkFiles;
			recording.set(false);
			recordLine = null;
			recorder = null;
			recordFile = null;
		}
		// Stopping the line lets a read that is still blocked return early, so the writer can see
		// the end.
		line.stop();
		try {
			// After 5 s the line is closed even if the writer has not finished.
			writer.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		line.close();
		// A file that was never written has length 0 and is not listed.
		if (file.length() > 0) {
			// The list was taken above, so the name reaches this recording's list even if a new
			// recording has replaced chunkFiles; listeners get it on the FX thread.
			javafx.application.Platform.runLater(() -> list.add(file.getName()));
		}
	}

	/**
	 * The line's bytes, never ahead of the clock: a real microphone blocks until it has them anyway, but a device
	 * that has them at once (ALSA's null PCM, see stubs/asoundrc) would otherwise fill the file as fast as it can.
	 * Ends once {@code on} is false.
	 */
	private static InputStream paced(TargetDataLine line, AtomicBoolean on) {
		final long start = System.nanoTime();
		final int frameSize = FORMAT.getFrameSize();
		return new InputStream() {
			private long done = 0;

			@Override
			public int read() throws IOException {
				throw new IOException("whole frames only");
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				long due;
				// The bytes the clock allows minus those already read: after 0.5 s that is 8000
				// frames, or 16000 bytes, so with 10000 done, due is 6000; it waits in 10 ms steps
				// while less than a frame is due.
				while ((due = (System.nanoTime() - start) * (long) FORMAT.getSampleRate() / 1_000_000_000L * frameSize - done) < frameSize) {
					if (!on.get()) {
						return -1;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return -1;
					}
				}
				if (!on.get()) {
					return -1;
				}
				// Reads no more than is due, in whole frames: with len 4096 and due 3001 it asks
				// for 3000 bytes.
				final int n = line.read(b, off, (int) Math.min(len, due) / frameSize * frameSize);
				done += n;
				// A short or empty read after the flag is cleared ends the stream.
				return n <= 0 && !on.get() ? -1 : n;
			}
		};
	}

	@Override
	public synchronized void startPlay(File file) {
		stopPlay();
		// Each playback has its own flag, so stopping an older one never stops a newer one.
		final AtomicBoolean on = playing = new AtomicBoolean(true);
		daemon("voice-player", () -> play(file, on));
	}

	@Override
	public synchronized void stopPlay() {
		if (playing != null) {
			playing.set(false);
			playing = null;
		}
	}

	@Override
	public synchronized ObservableList<String> getAudioChunkFiles() {
		return chunkFiles;
	}

	/** Plays a WAV (or another file javax.sound reads) until its end or until {@code on} is false. */
	static void play(File file, AtomicBoolean on) {
		try (AudioInputStream source = AudioSystem.getAudioInputStream(file)) {
			AudioFormat format = source.getFormat();
			AudioInputStream in = source;
			// Encodings other than PCM are converted to 16-bit signed little-endian PCM at the
			// same rate and channel count.
			if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
				format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
				in = AudioSystem.getAudioInputStream(format, source);
			}
			try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
				line.open(format);
				line.start();
				// 2048 frames, which is 4096 bytes for 16-bit mono.
				final byte[] buffer = new byte[format.getFrameSize() * 2048];
				int n;
				while (on.get() && (n = in.read(buffer)) > 0) {
					line.write(buffer, 0, n);
				}
				// Drains only on a natural end, so stopPlay stops after the current buffer instead
				// of waiting for the queued sound.
				if (on.get()) {
					line.drain();
				}
			}
		} catch (Exception e) {
			System.out.println("Cannot play " + file + ": " + e);
		}
	}

	private static Thread daemon(String name, Runnable task) {
		final Thread thread = new Thread(task, name);
		// Daemon threads do not keep the program running at exit.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
