package com.jalderel.animation.slide;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.ImageEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.animation.AnimationTimer;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.transform.Transform;

/**
 * Captures what the scroll pane shows of the canvas, 10 frames a second, into one ZIP file {@code <name>.cap} in the
 * root dir: entries {@code frame00000.png}, {@code frame00001.png}, … that {@code SlideContainer.export()} uploads.
 * Frames follow the clock: when the FX thread falls behind, the last frame is repeated, so that the frames last as
 * long as the play did. Snapshots are taken on the FX thread; PNG encoding and writing run on one background thread.
 */
public class ScreenCapturer {

	public static final int FPS = 10;
	private static final int MAX_WIDTH = 1280, MAX_PENDING = 20;

	private AnimationTimer timer;
	private ExecutorService writer;
	private FileOutputStream fileOut;
	private ZipOutputStream zip;
	private File file;
	private String captureFile;
	private int frames; // frames asked for, on the FX thread
	private int written; // frames written and the last one, on the writer thread
	private byte[] last;
	private final AtomicInteger pending = new AtomicInteger();

	public void startCapture(String name, AnchorPane canvas, ScrollPane scrollPane) {
		stopCapture();
		file = new File(AnimationApplication.getRootDir(), name + ".cap");
		try {
			fileOut = new FileOutputStream(file);
			zip = new ZipOutputStream(new BufferedOutputStream(fileOut, 1 << 16));
			zip.setLevel(Deflater.NO_COMPRESSION); // PNGs are compressed already
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
			return;
		}
		frames = written = 0;
		last = null;
		writer = Executors.newSingleThreadExecutor(r -> {
			final Thread thread = new Thread(r, "screen-capturer");
			thread.setDaemon(true);
			return thread;
		});
		timer = new AnimationTimer() {
			private long start = -1;

			@Override
			public void handle(long now) {
				if (start < 0) {
					start = now;
				}
				final long due = (now - start) * FPS / 1_000_000_000L + 1;
				if (frames >= due) {
					return;
				}
				final WritableImage image = pending.get() < MAX_PENDING ? snapshot(canvas, scrollPane) : null;
				while (frames < due) {
					write(++frames == due ? image : null);
				}
			}
		};
		timer.start();
	}

	/** Writes the next frame: {@code image}, or the last frame again when it is null. */
	private void write(WritableImage image) {
		final ZipOutputStream out = zip;
		pending.incrementAndGet();
		writer.execute(() -> {
			try {
				if (image != null) {
					last = new ImageEncoder(image, false).encode();
				}
				if (last != null) {
					out.putNextEntry(new ZipEntry(String.format("frame%05d.png", written++)));
					out.write(last);
					out.closeEntry();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				pending.decrementAndGet();
			}
		});
	}

	/** The visible part of the canvas (as {@code SlideView.getViewport}), at most MAX_WIDTH wide, even sized. */
	private static WritableImage snapshot(AnchorPane canvas, ScrollPane scrollPane) {
		final double contentWidth = canvas.getLayoutBounds().getWidth();
		final double contentHeight = canvas.getLayoutBounds().getHeight();
		final double viewportWidth = scrollPane.getViewportBounds().getWidth();
		final double viewportHeight = scrollPane.getViewportBounds().getHeight();
		final double hoffset = Math.max(0.0, contentWidth - viewportWidth) * (scrollPane.getHvalue() - scrollPane.getHmin()) / (scrollPane.getHmax() - scrollPane.getHmin());
		final double voffset = Math.max(0.0, contentHeight - viewportHeight) * (scrollPane.getVvalue() - scrollPane.getVmin()) / (scrollPane.getVmax() - scrollPane.getVmin());
		final double scale = Math.min(1.0, MAX_WIDTH / viewportWidth);
		final int width = Math.max(2, (int) (viewportWidth * scale) / 2 * 2);
		final int height = Math.max(2, (int) (viewportHeight * scale) / 2 * 2);
		try {
			final SnapshotParameters params = new SnapshotParameters();
			params.setTransform(Transform.scale(scale, scale));
			params.setViewport(new Rectangle2D(Math.floor(hoffset * scale), Math.floor(voffset * scale), width, height));
			return canvas.snapshot(params, new WritableImage(width, height));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Stops capturing, writes the pending frames and closes the file. */
	public void stopCapture() {
		if (timer == null) {
			return;
		}
		timer.stop();
		timer = null;
		final ZipOutputStream out = zip;
		final FileOutputStream fos = fileOut;
		writer.execute(() -> {
			try {
				if (written > 0) {
					out.close();
				} else {
					fos.close(); // a ZIP needs an entry: the file is dropped below
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		writer.shutdown();
		try {
			writer.awaitTermination(2, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		writer = null;
		zip = null;
		fileOut = null;
		if (written > 0) {
			captureFile = file.getAbsolutePath();
		} else {
			file.delete();
			captureFile = null;
		}
	}

	/** The absolute path of the capture file, after {@link #stopCapture()}; null when nothing was captured. */
	public String getCaptureFile() {
		return captureFile;
	}
}
