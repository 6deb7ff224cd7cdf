/*
 * Decodes 2-bit samples, four pixels per byte from the high bits down, with each value 0..3
 * picking a palette color. Rows start on byte boundaries, and getPixels and getPixelBytes return
 * null.
 */
package com.solvalio.android.pdf.image;

public class Sample2Decoder extends ImageSampleDecoder {

	public Sample2Decoder(byte data[], int width, int height, int palette[]) {
		super(data, width, height, palette);
	}

	@Override
	public void decodeRow(int row, int[] rgb) {
		// row is reused as the byte offset of the row: width/4 rounded up bytes per row, e.g. 2
		// for width 6.
		row = row * (int) Math.ceil(width / 4f);
		int k = 0;
		int last = width / 4;
		for (int i = 0; i < last; i++) {
			int b = sample(row + i);
			rgb[k] = color((b & 0xC0) >> 6);
			rgb[k + 1] = color((b & 0x30) >> 4);
			rgb[k + 2] = color((b & 0xC) >> 2);
			rgb[k + 3] = color(b & 0x3);
			k += 4;
		}

		// Tail pixels come from the next byte, with mask and shift stepping two bits right each
		// time; rgb is expected to be width long. E.g. width 6: pixels 4 and 5 use bits 7-6 and
		// 5-4.
		int odd = rgb.length % 4;
		if (odd != 0) {
			int mask = 0xC0;
			int rightShift = 6;
			for (int i = 0; i < odd; i++) {
				rgb[k + i] = color((sample(row + last) & mask) >> rightShift);
				mask = mask >> 2;
				rightShift -= 2;
			}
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
