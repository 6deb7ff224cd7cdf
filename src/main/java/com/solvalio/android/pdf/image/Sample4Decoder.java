/*
 * Decodes 4-bit samples, two pixels per byte with the high nibble first, each value 0..15 picking
 * a palette color; getPixels and getPixelBytes return null.
 */
package com.solvalio.android.pdf.image;

public class Sample4Decoder extends ImageSampleDecoder {

	public Sample4Decoder(byte data[], int width, int height, int palette[]) {
		super(data, width, height, palette);
	}

	@Override
	public void decodeRow(int row, int[] rgb) {
		// Rows take width/2 rounded up bytes; e.g. width 5 uses 3, the last holding one pixel in
		// its high nibble.
		row = row * (int) Math.ceil(width / 2f);
		int k = 0;
		int last = width / 2;
		for (int i = 0; i < last; i++) {
			int b = sample(row + i);
			rgb[k] = color((b & 0xF0) >> 4);
			rgb[k + 1] = color(b & 0xF);
			k += 2;
		}

		// An odd-length row takes its final pixel from the high nibble of the extra byte.
		if (rgb.length % 2 != 0) {
			rgb[k] = color((sample(row + last) & 0xF0) >> 4);
		}
	}

	private int sample(int index) {
		return (index >= 0 && index < this.data.length) ? (this.data[index] & 0xFF) : 0;
	}

	private int color(int index) {
		return (index >= 0 && index < this.palette.length) ? this.palette[index] : 0;
	}

	@Override
	public int[] getPixels() {
		return null;
	}

	@Override
	public byte[] getPixelBytes() {
		return null;
	}
}
