package com.solvalio.android.bitio;

/**
 * Reads bits and bytes from a byte array, starting at an arbitrary bit position.
 *
 */
public class BitReader {

	private byte[] source;
	private int bytePos;
	private int bitOffset;

	/**
	 * bitOffset counts the unread bits left in the current byte, so 8 means byte aligned.
	 */
	public BitReader(byte[] input, int bitStart)
	{
		this.source = input;
		this.bytePos = bitStart / 8;
		this.bitOffset = 8 - (bitStart % 8);
	}

	private static final byte[] BIT_MASKS = { 0, 1, 3, 7, 15, 31, 63, 127, (byte) -1 };

	public byte readByte() {
		byte b = 0;
		if(bitOffset != 8) {
			byte leftPart = 0, rightPart = 0;
			// Example: bitOffset 3 takes the low 3 bits of this byte as the top bits and the top 5
			// bits of the next.
			leftPart = (byte)((source[bytePos] & BIT_MASKS[bitOffset]) << (8-bitOffset));
			// The mask strips the sign bits that the shift brings in from the negative byte.
			rightPart = (byte)((source[bytePos+1] >>> (bitOffset)) & BIT_MASKS[8-bitOffset]);
			b = (byte)(leftPart | rightPart);
			bytePos++;
		} else { // byte aligned.
			bytePos++;
			b = source[bytePos-1];
		}
		return b;
	}

	/**
	 * Returns up to 8 bits right-aligned in the byte.
	 */
	public byte readBits(int bitCount) { 
		byte b = 0;
		if(bitOffset >= bitCount) { // bits are in the first byte
			byte rightPart = (byte)(source[bytePos] >>> (bitOffset - bitCount));
			b = (byte)(rightPart & BIT_MASKS[bitCount]);
			bitOffset -= bitCount; // since all bits have not been consumed, leave byte the same
		} else {

			byte leftPart = (byte)(source[bytePos] & BIT_MASKS[bitOffset]);
			bytePos++; // now remaining part is in next byte.
			int rightBits = bitCount - bitOffset;
			// Reset to a full next byte, then take away the rightBits used from it.
			bitOffset = 8;
			byte rightPart = (byte)((source[bytePos] >>> (8 - rightBits)) &  BIT_MASKS[rightBits]);
			leftPart = (byte)(leftPart << rightBits);
			b = (byte)(leftPart | rightPart);
			bitOffset -= rightBits;
		}
		return b;
	}

	public void seek(int bitPosition){
		this.bytePos = bitPosition / 8;
		this.bitOffset = 8 - (bitPosition % 8);
	}
}
