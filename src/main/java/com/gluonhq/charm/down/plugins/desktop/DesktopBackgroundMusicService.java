/*
 * Plays one background track at a time. startPlay stops what is playing, then tries a JavaFX
 * MediaPlayer. A failed construction, or the player's error handler, hands over to fallback, which
 * plays WAV files on a daemon thread through DesktopAudioService.play for as long as a shared
 * AtomicBoolean stays true. All three methods lock the instance.
 */
package com.gluonhq.charm.down.plugins.desktop;

import com.gluonhq.charm.down.plugins.BackgroundMusicService;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

/**
 * Background music through JavaFX media (MP3, AAC, WAV); where JavaFX media fails, a WAV plays through javax.sound.
 * Errors are printed, never thrown.
 */
public class DesktopBackgroundMusicService implements BackgroundMusicService {

	private MediaPlayer player;
	private AtomicBoolean playing;

	@Override
	public synchronized void startPlay(File file) {
		// Stopping first disposes the old player and clears the old WAV thread's flag, so a single
		// track plays.
		stopPlay();
		if (!file.isFile()) { // JavaFX media would retry for seconds
			System.out.println("No background music file " + file);
			return;
		}
		try {
			final MediaPlayer mp = new MediaPlayer(new Media(file.toURI().toString()));
			mp.setOnError(() -> {
				System.out.println("Cannot play background music " + file + ": " + mp.getError());
				fallback(mp, file);
			});
			player = mp;
			mp.play();
		} catch (Exception e) {
			System.out.println("Cannot play background music " + file + ": " + e);
			fallback(null, file);
		}
	}

	private synchronized void fallback(MediaPlayer failed, File file) {
		// An error from a player that stopPlay or a later startPlay has already replaced is
		// dropped; a null failure goes on only while no player is current.
		if (failed != player) {
			return; // stopped or replaced meanwhile
		}
		if (failed != null) {
			failed.dispose();
			player = null;
		}
		if (file.getName().toLowerCase().endsWith(".wav")) {
			// Each thread gets a fresh flag, so stopPlay can halt this thread even after a new one
			// has started.
			final AtomicBoolean on = playing = new AtomicBoolean(true);
			final Thread thread = new Thread(() -> DesktopAudioService.play(file, on), "music-player");
			thread.setDaemon(true);
			thread.start();
		}
	}

	@Override
	public synchronized void stopPlay() {
		if (player != null) {
			player.stop();
			player.dispose();
			player = null;
		}
		if (playing != null) {
			playing.set(false);
			playing = null;
		}
	}
}
