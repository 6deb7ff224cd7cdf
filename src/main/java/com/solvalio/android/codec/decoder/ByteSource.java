package com.solvalio.android.codec.decoder;

/**
 * A window on a byte array that is read as big-endian 32-bit words.
 */
public class ByteSource {
	private byte[] buffer;
	private int offset;
	private int length;

	public ByteSource(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Returns the 32-bit word starting at bytePos of the window; bytes past its end read as 0.
	 */
	public long readWord(int bytePos) {
		long word = 0;
		for (int i = 0; i < 4; i++) {
			int p = bytePos + i;
			// Positions outside 0 to length - 1 read as 0, so BitReader can read the word after
			// the last one without checks.
			int b = p >= 0 && p < length ? buffer[offset + p] & 0xFF : 0;
			// Bytes are combined big-endian: 0x12, 0x34, 0x56, 0x78 give 0x12345678.
			word = (word << 8) | b;
		}
		return word;
	}
}
