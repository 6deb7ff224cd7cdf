package com.solvalio.android.codec.decoder;

/**
 * Reads bits most significant first through a 32-bit window. bitBuffer holds the next 32 unread
 * bits with the next one as its top bit, bitCount is how many bits of the word at bytePos are
 * consumed, and nextWord is the word after it. HuffmanDecoder advances the same fields.
 */
public class BitReader {
	public ByteSource source;
	public int bytePos;
	public int bitCount;
	public long bitBuffer;
	public long nextWord;

	public BitReader(ByteSource source) {
		this.source = source;
		bitBuffer = source.readWord(0);
		nextWord = source.readWord(4);
	}

	/**
	 * Reads n (0 to 32) bits as an unsigned value.
	 */
	public int readBits(int n) {
		// A width of 0 returns at once and leaves the position unchanged.
		if (n == 0) {
			return 0;
		}
		// The value is the top n bits of the window; for example, n 3 on a window starting 101
		// gives 5.
		int value = (int) (bitBuffer >>> (32 - n));
		long bits = bitBuffer;
		long next = nextWord;
		int bitIdx = bitCount + n;
		int shift = n;
		if (bitIdx >= 32) {
			bytePos += 4;
			bits = nextWord;
			next = source.readWord(bytePos + 4);
			nextWord = next;
			bitIdx -= 32;
			shift = bitIdx;
		}
		// A shift of 0 means the read ended exactly on a word boundary, so the window already is
		// the next word.
		if (shift != 0) {
			// The consumed bits are shifted out and the low end is filled from the following word.
			// For example, bitCount 28 and n 8 give bitIdx 4, so the next word is shifted left 4
			// and the top 4 bits of the word after it fill the low end.
			bits = ((bits << shift) & 0xFFFFFFFFL) | (next >> (32 - bitIdx));
		}
		bitBuffer = bits;
		bitCount = bitIdx;
		return value;
	}
}
