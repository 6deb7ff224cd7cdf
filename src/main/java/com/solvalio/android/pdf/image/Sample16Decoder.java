/*
 * Decodes 16-bit samples, two bytes per pixel with the high byte first, using each 16-bit value as
 * a palette index; rows are width*2 bytes with no padding.
 */
package com.solvalio.android.pdf.image;

public class Sample16Decoder extends ImageSampleDecoder {

	public Sample16Decoder(byte data[], int width, int height, int palette[]) {
		super(data, width, height, palette);
	}

	@Override
	public void decodeRow(int row, int[] rgb) {
		int start = (row * width * 2);
		int k = 0;
		for (int i = 0; i < width * 2 && k < rgb.length; i += 2) {
			// E.g. bytes 0x01, 0x02 give index 258. A sample or index out of range yields 0, and
			// the loop stops early if rgb is shorter than width.
			rgb[k++] = color((sample(start + i) << 8) + sample(start + i + 1));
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
