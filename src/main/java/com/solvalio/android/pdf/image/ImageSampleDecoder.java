/*
 * Base for turning packed image samples into colors: each subclass reads samples of one bit depth
 * from data, row by row, and maps each sample value through palette. create picks the subclass
 * from bits per component, and decodeRow fills one row of colors. getPixels and getPixelBytes
 * decode the whole image, though the 2-, 4- and 16-bit subclasses return null from both.
 */
package com.solvalio.android.pdf.image;

import com.solvalio.android.pdf.PDFException;

public abstract class ImageSampleDecoder {
	protected byte data[];
	protected int width;
	protected int height;
	protected int palette[];

	public ImageSampleDecoder(byte[] data, int width, int height, int[] palette) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.palette = palette;
	}

	/**
	 * Accepts only 1, 2, 4, 8 or 16; any other depth throws.
	 */
	public static ImageSampleDecoder create(byte data[], int width, int height, int palette[], int bpc) throws PDFException {
		if (bpc == 1) {
			return new Sample1Decoder(data, width, height, palette);
		} else if (bpc == 2) {
			return new Sample2Decoder(data, width, height, palette);
		} else if (bpc == 4) {
			return new Sample4Decoder(data, width, height, palette);
		} else if (bpc == 8) {
			return new Sample8Decoder(data, width, height, palette);
		} else if (bpc == 16) {
			return new Sample16Decoder(data, width, height, palette);
		}

		throw new PDFException("Invalid BPC for grayscale image: " + bpc);
	}

	public int getWidth() {
		return width;
	}

	public abstract void decodeRow(int row, int rgb[]);

	public abstract int[] getPixels();

	public abstract byte[] getPixelBytes();

	public int getHeight() {
		return height;
	}
}
