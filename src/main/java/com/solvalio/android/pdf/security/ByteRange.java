package com.solvalio.android.pdf.security;

/** One signed span of the file: its start offset and its length in bytes. */
public class ByteRange {
	private int offset;
	private int length;

	public ByteRange(int offset, int length) {
		this.offset = offset;
		this.length = length;
	}

	public int getStart() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/** The first offset after the range. */
	public int getEnd() {
		// Exclusive: offset 0 with length 840 gives 840, the first byte not covered.
		return offset + length;
	}
}
