/*
 * Decodes 8-bit samples, one byte per pixel with rows of exactly width bytes, each byte indexing
 * palette. decodeRow checks every index, while getPixels and getPixelBytes read data directly and
 * return null if anything throws.
 */
package com.solvalio.android.pdf.image;

public class Sample8Decoder extends ImageSampleDecoder {

	public Sample8Decoder(byte[] data, int width, int height, int[] palette) {
		super(data, width, height, palette);
	}

	@Override
	public void decodeRow(int row, int[] rgb) {
		int start = row * width;
		for (int i = 0; i < width && i < rgb.length; i++) {
			int index = start + i;
			int value = (index >= 0 && index < this.data.length) ? (this.data[index] & 0xFF) : 0;
			// Bytes past data, or values beyond the palette, give 0.
			rgb[i] = (value < this.palette.length) ? this.palette[value] : 0;
		}
	}

	@Override
	public int[] getPixels() {
		try {
			int pixels[] = new int[getWidth() * getHeight()];
			for (int row = 0; row < getHeight(); row++) {
				for (int i = 0; i < getWidth(); i++) {
					// data must hold width*height bytes; otherwise the exception is printed and
					// null is returned.
					int value = this.data[(row * getWidth()) + i] & 0xFF;
					pixels[(row * getWidth()) + i] = (value < this.palette.length) ? this.palette[value] : 0;
				}
			}

			return pixels;
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}

		return null;
	}

	@Override
	public byte[] getPixelBytes() {
		try {
			byte pixels[] = new byte[getWidth() * getHeight()];
			for (int row = 0; row < getHeight(); row++) {
				for (int i = 0; i < getWidth(); i++) {
					// Copies the raw sample bytes, not palette colors.
					pixels[(row * getWidth()) + i] = (this.data[(row * getWidth()) + i]);
				}
			}

			return pixels;
		} catch (Throwable ignore) {
			ignore.printStackTrace();
		}

		return null;
	}
}
