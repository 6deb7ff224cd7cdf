/*
 * Reads and writes bit fields at any bit offset in a byte array, where offset 0 is the most
 * significant bit of the first byte. A field that straddles bytes is split into a partial leading
 * byte, whole middle bytes and a partial trailing byte.
 */
package com.solvalio.android.pdf.filter;

public class BitBuffer {
	private byte[] data;

	/**
	 * bitMasks[k] keeps the low k+1 bits, while clearMasks[k] and keepMasks[k] zero the low or the
	 * high k+1 bits of a byte when a field ends or starts mid-byte; numBits must therefore be at
	 * least 1.
	 */
	private static int[] bitMasks = { 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, 0xFF };
	private static int[] clearMasks = { 0xFE, 0xFC, 0xF8, 0xF0, 0xE0, 0xC0, 0x80, 0x00 };
	private static int[] keepMasks = { 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01, 0x00 };

	public BitBuffer(byte[] data) {
		this.data = data;
	}

	/**
	 * For example, pos 6 with numBits 4 takes the low 2 bits of byte 0 and then the top 2 bits of
	 * byte 1.
	 */
	public int readBits(int pos, int numBits) {
		int nextByte = pos / 8;
		int bitsInCur = 8 - pos % 8;
		int val;
		if (bitsInCur >= numBits)
			return data[nextByte] >> bitsInCur - numBits & bitMasks[numBits - 1];

		val = data[nextByte] & bitMasks[bitsInCur - 1];
		nextByte++;
		numBits -= bitsInCur;
		while (numBits >= 8) {
			val = val << 8 | data[nextByte] & 0xFF;
			nextByte++;
			numBits -= 8;
		}
		if (numBits > 0) {
			val = val << numBits;
			val += data[nextByte] >> 8 - numBits & bitMasks[numBits - 1];
		}

		return val;
	}

	/**
	 * Only the field's bits change, and bits of val above numBits are dropped: writing 0b1011 at
	 * pos 6 sets the low 2 bits of byte 0 to 10 and the top 2 bits of byte 1 to 11.
	 */
	public void writeBits(int pos, int numBits, int val) {
		int nextByte = pos / 8;
		int offsetInCur = pos % 8;
		int bitsInCur = 8 - offsetInCur;

		if (bitsInCur < numBits) {
			data[nextByte] &= clearMasks[bitsInCur - 1];
			data[nextByte] |= val >> numBits - bitsInCur & bitMasks[bitsInCur - 1];
			numBits -= bitsInCur;
			nextByte++;
			while (numBits >= 8) {
				data[nextByte] = (byte) (val >> numBits - 8 & 0xFF);
				nextByte++;
				numBits -= 8;
			}
			if (numBits > 0) {
				data[nextByte] &= keepMasks[numBits - 1];
				data[nextByte] |= (val & bitMasks[numBits - 1]) << 8 - numBits;
			}
		} else {
			int clearMask = bitMasks[numBits - 1] << bitsInCur - numBits;
			clearMask = ~clearMask;
			data[nextByte] &= clearMask;
			data[nextByte] |= (val & bitMasks[numBits - 1]) << bitsInCur - numBits;

		}

	}
}
