/*
 * Tests the slide's voice and its background music. A voice is recorded between two button clicks,
 * or a WAV is chosen from files written into root; the slide length must follow the sound, and the
 * server keeps copies. Playing state is read by reflection from the desktop audio and music
 * services.
 */
package com.jalderel.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.AudioService;
import com.gluonhq.charm.down.plugins.BackgroundMusicService;
import com.jalderel.animation.slide.SlideView;

import i18n.BundleProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.ComboBox;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

class VoiceTest extends ProgramTest {

	/** a silent WAV of the given length in the root dir */
	private static void wav(String name, float rate, int bits, int channels, double seconds) throws Exception {
		// Signed little-endian PCM whose frame size is bits / 8 × channels. For example, 44100 Hz,
		// 16 bits, 2 channels and 0.5 s give 22050 frames of 4 bytes, that is 88200 zero bytes.
		AudioFormat format = new AudioFormat(rate, bits, channels, true, false);
		long frames = Math.round(seconds * rate);
		byte[] silence = new byte[(int) frames * format.getFrameSize()];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, frames), AudioFileFormat.Type.WAVE,
				new File(root, name));
	}

	private void choose(String file) {
		// The combo box is the one found beside that label, and the file is selected in it
		// directly.
		ComboBox<String> box = beside("声音文件");
		fx(() -> box.getSelectionModel().select(file));
	}

	/** whether the service (a desktop one) is playing: its field player or playing is set */
	private static boolean playing(Object service) {
		try {
			// Only fields declared on the service's own class are read. A player field counts when
			// it is not null, and a playing field counts when it is a true AtomicBoolean; a
			// playing field of another type throws ClassCastException.
			for (Field f : service.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				Object value = f.get(service);
				if (f.getName().equals("player") && value != null
						|| f.getName().equals("playing") && value != null && ((AtomicBoolean) value).get())
					return true;
			}
			return false;
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test // J14
	void recordsTheSlidesVoiceAndPlaysItWithTheBackgroundMusic() throws Exception {
		editor();
		wav("music.wav", 8000, 8, 1, 5);
		slidePanel();
		clickOn("开始录音");
		long start = System.nanoTime();
		sleep(3000); // not the default length of 2 s
		clickOn("结束录音");
		// Wall time between the two clicks; the slide's duration must match it within 0.5 s.
		double recorded = (System.nanoTime() - start) / 1e9;
		waitForMessage(BundleProvider.getBundle().getString("dialog.recordDuration.text"));
		assertEquals(recorded, fx(() -> slides().getDuration()), 0.5);
		SlideView slide = (SlideView) thumbnails().get(0);
		String voice = slide.loadVoice(false);
		assertTrue(voice.endsWith(".wav"), voice);
		// The recorded voice in root and its copy under files/ on the server must have equal
		// sizes.
		assertEquals(Files.size(new File(root, voice).toPath()), Files.size(new File(serverDir, "files/" + voice).toPath()));

		choose("music.wav");
		clickOn("背景音乐");
		// The upload counts as done once the server copy is as long as the local file.
		waitUntil("the music uploaded", () -> new File(serverDir, "music/music.wav").length() == new File(root, "music.wav").length());

		AudioService audio = Services.get(AudioService.class).get();
		BackgroundMusicService music = Services.get(BackgroundMusicService.class).get();
		clickOn("停止");
		// After the stop button neither service plays, so seeing both play later is due to the
		// play-all click.
		assertTrue(!playing(audio) && !playing(music));
		clickOn("播放全部");
		waitUntil("the voice and the music", () -> playing(audio) && playing(music));
		fx(() -> slides().stop());

		// With the local copy gone, playing all must fetch the music from the server again before
		// it plays.
		Files.delete(new File(root, "music.wav").toPath());
		slidePanel();
		clickOn("播放全部");
		waitUntil("the music fetched from the server and played", () -> new File(root, "music.wav").exists() && playing(music));
		fx(() -> slides().stop());
	}

	@Test // J14 rule: a voice from a file makes the slide last as long as the WAV; a file that is no WAV changes nothing
	void aVoiceFileSetsTheSlidesLengthFromTheServer() throws Exception {
		editor();
		wav("short.wav", 8000, 8, 1, 1.25);
		wav("stereo.wav", 44100, 16, 2, 0.5);
		Files.writeString(new File(root, "noise.wav").toPath(), "no sound here");
		slidePanel();
		choose("short.wav");
		clickOn("声音文件");
		// 1.25 s at 8000 Hz is 10000 one-byte frames; the duration must equal the file's length
		// exactly.
		waitUntil("1.25 s", () -> slides().getDuration() == 1.25);
		// On Linux, /proc/self/fd lists this process's open descriptors; none may point at
		// short.wav after it has been read.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("short.wav"), "short.wav is left open");
		choose("stereo.wav");
		clickOn("声音文件");
		waitUntil("0.5 s", () -> slides().getDuration() == 0.5);
		choose("noise.wav");
		clickOn("声音文件");
		waitForMessage("unsupported");
		// The text file is not a WAV, so the duration keeps the 0.5 s from stereo.wav.
		assertEquals(0.5, fx(() -> slides().getDuration()));
		clickOn(BundleProvider.getBundle().getString("dialog.close"));
	}
}
