/*
 * Decodes 1-bit samples, eight pixels per byte with the most significant bit leftmost, into colors
 * taken from palette entries 0 and 1. Each row starts on a byte boundary and takes width/8 rounded
 * up bytes. decodeRow writes palette colors into a caller-supplied row, and getPixels turns the
 * two palette entries into opaque gray ARGB values for the whole image. getPixelBytes stores the
 * same gray levels as one byte per pixel.
 */
package com.solvalio.android.pdf.image;

import android.graphics.Color;

public class Sample1Decoder extends ImageSampleDecoder {
	/**
	 * Mask i selects pixel i of a byte, leftmost first.
	 */
	private static final int BIT_MASKS[] = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

	public Sample1Decoder(byte data[], int width, int height, int palette[]) {
		super(data, width, height, palette);
	}

	@Override
	public void decodeRow(int row, int[] rgb) {

		// Rows are padded to whole bytes; e.g. width 10 uses 2 bytes per row, so row 3 starts at
		// byte 6.
		int off = (row * (int) Math.ceil(width / 8f));
		int color1 = color(0);
		int color2 = color(1);

		int k = 0;
		// Number of bytes holding eight full pixels; any remainder sits in the following byte.
		int last = width / 8;

		for (int i = 0; i < last; i++) {
			int bits = sample(off + i);
			rgb[k] = (bits & BIT_MASKS[0]) == 0 ? color1 : color2;
			rgb[k + 1] = (bits & BIT_MASKS[1]) == 0 ? color1 : color2;
			rgb[k + 2] = (bits & BIT_MASKS[2]) == 0 ? color1 : color2;
			rgb[k + 3] = (bits & BIT_MASKS[3]) == 0 ? color1 : color2;
			rgb[k + 4] = (bits & BIT_MASKS[4]) == 0 ? color1 : color2;
			rgb[k + 5] = (bits & BIT_MASKS[5]) == 0 ? color1 : color2;
			rgb[k + 6] = (bits & BIT_MASKS[6]) == 0 ? color1 : color2;
			rgb[k + 7] = (bits & BIT_MASKS[7]) == 0 ? color1 : color2;
			k += 8;
		}

		// The tail count comes from rgb.length, not width, so rgb is expected to be exactly width
		// long. E.g. width 10: one full byte, then pixels 8 and 9 from the two top bits of byte
		// off+1.
		int odd = rgb.length % 8;
		if (odd != 0) {
			for (int i = 0; i < odd; i++) {
				rgb[k + i] = color((sample(off + last) & BIT_MASKS[i]) == 0 ? 0 : 1);
			}
		}
	}

	/**
	 * Reading past data yields 0, so missing bytes decode as palette entry 0.
	 */
	private int sample(int index) {
		return (index >= 0 && index < this.data.length) ? (this.data[index] & 0xFF) : 0;
	}

	/**
	 * A missing palette entry yields color 0.
	 */
	private int color(int index) {
		return (index >= 0 && index < this.palette.length) ? this.palette[index] : 0;
	}

	@Override
	public int[] getPixels() {
		int[] pixels = new int[width * height];
		int bits;
		int gray;
		int rowBitmapLength, rowBitmapStart;

		for (int row = 0; row < height; row++) {

			rowBitmapLength = (int) Math.ceil(width / 8f);
			rowBitmapStart = row * rowBitmapLength;

			// Palette entries are narrowed to one byte and used as an equal red, green and blue
			// level with full alpha.
			byte color1 = (byte) color(0);
			byte color2 = (byte) color(1);

			int k = 0;
			int last = width / 8;
			for (int i = 0; i < last; i++) {

				bits = sample(rowBitmapStart + i);

				gray = (bits & BIT_MASKS[0]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8)] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[1]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 1] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[2]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 2] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[3]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 3] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[4]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 4] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[5]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 5] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[6]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 6] = Color.argb(255, gray, gray, gray);

				gray = (bits & BIT_MASKS[7]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 7] = Color.argb(255, gray, gray, gray);

				k += 8;
			}

			// Leftover pixels (2 for width 10) come from the top bits of the row's last byte and
			// are placed after the k full-byte pixels.
			int odd = width % 8;
			if (odd != 0) {
				for (int i = 0; i < odd; i++) {
					gray = (byte) color((sample(rowBitmapStart + last) & BIT_MASKS[i]) == 0 ? 0 : 1);
					pixels[(width * row) + k + i] = Color.argb(255, gray, gray, gray);
				}
			}
		}

		return pixels;
	}

	@Override
	public byte[] getPixelBytes() {
		// Walks the rows exactly as getPixels does, but keeps each gray level as a single byte,
		// width*height bytes in row order.
		byte[] pixels = new byte[width * height];
		int bits;
		byte gray;
		int rowBitmapLength, rowBitmapStart;

		for (int row = 0; row < height; row++) {

			rowBitmapLength = (int) Math.ceil(width / 8f);
			rowBitmapStart = row * rowBitmapLength;

			byte color1 = (byte) color(0);
			byte color2 = (byte) color(1);

			int k = 0;
			int last = width / 8;
			for (int i = 0; i < last; i++) {

				bits = sample(rowBitmapStart + i);

				gray = (bits & BIT_MASKS[0]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8)] = gray;

				gray = (bits & BIT_MASKS[1]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 1] = gray;

				gray = (bits & BIT_MASKS[2]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 2] = gray;

				gray = (bits & BIT_MASKS[3]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 3] = gray;

				gray = (bits & BIT_MASKS[4]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 4] = gray;

				gray = (bits & BIT_MASKS[5]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 5] = gray;

				gray = (bits & BIT_MASKS[6]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 6] = gray;

				gray = (bits & BIT_MASKS[7]) == 0 ? color1 : color2;
				pixels[(width * row) + (i * 8) + 7] = gray;

				k += 8;
			}

			int odd = width % 8;
			if (odd != 0) {
				for (int i = 0; i < odd; i++) {
					gray = (byte) color((sample(rowBitmapStart + last) & BIT_MASKS[i]) == 0 ? 0 : 1);
					pixels[(width * row) + k + i] = gray;
				}
			}
		}

		return pixels;
	}
}
