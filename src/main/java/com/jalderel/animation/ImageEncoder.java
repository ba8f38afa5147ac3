package com.jalderel.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * PNG bytes of a JavaFX image without AWT (javax.imageio is not there on mobile). The pixels are read when it is
 * made (on the FX thread), so {@link #encode()} may run on any thread.
 */
public class ImageEncoder {

	private final int width, height;
	private final int[] argb;
	private final boolean encodeAlpha;

	/**
	 * @param encodeAlpha true for RGBA (colour type 6), false for opaque RGB (colour type 2)
	 */
	public ImageEncoder(WritableImage image, boolean encodeAlpha) {
		this.width = (int) image.getWidth();
		this.height = (int) image.getHeight();
		this.encodeAlpha = encodeAlpha;
		// The pixels are copied here, which is why encode() does not need the FX thread.
		this.argb = new int[width * height];
		image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), argb, 0, width);
	}

	public byte[] encode() {
		final int channels = encodeAlpha ? 4 : 3;
		// One filter byte per row: a 100-pixel RGBA row takes 401 bytes.
		final int stride = width * channels + 1;
		final byte[] raw = new byte[stride * height];
		for (int y = 0, i = 0; y < height; y++) {
			final int row = i;
			raw[i++] = 1; // filter Sub: each byte minus the same channel of the pixel on its left
			for (int x = 0; x < width; x++) {
				final int p = argb[y * width + x];
				raw[i++] = (byte) (p >> 16);
				raw[i++] = (byte) (p >> 8);
				raw[i++] = (byte) p;
				if (encodeAlpha) {
					// Bytes go in R, G, B, A order, unlike the ARGB int.
					raw[i++] = (byte) (p >>> 24);
				}
			}
			// The loop runs backwards so each byte subtracts its left neighbour's raw value, not
			// an already filtered one. The first pixel of the row stays unfiltered.
			for (int j = i - 1; j > row + channels; j--) {
				raw[j] -= raw[j - channels];
			}
		}
		try {
			// The capacity is only a starting guess; the stream grows as needed.
			final ByteArrayOutputStream idat = new ByteArrayOutputStream(raw.length / 8 + 64);
			final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat, deflater, 65536)) {
				z.write(raw);
			} finally {
				// A Deflater handed in is not ended when the stream closes, so it is ended here to
				// free its native memory.
				deflater.end();
			}
			final ByteArrayOutputStream png = new ByteArrayOutputStream(idat.size() + 64);
			final DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			final ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
			final DataOutputStream header = new DataOutputStream(ihdr);
			header.writeInt(width);
			header.writeInt(height);
			header.write(new byte[] { 8, (byte) (encodeAlpha ? 6 : 2), 0, 0, 0 }); // depth, colour type, deflate, filters, no interlace
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		final byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		final CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		// DataOutputStream writes big-endian, as PNG lengths and CRCs require.
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		// The CRC covers the type and data, not the length.
		out.writeInt((int) crc.getValue());
	}
}
