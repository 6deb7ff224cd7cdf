package com.solvalio.android.codec.decoder;

/**
 * One Huffman code: its length in bits, the extra bits that follow it, and the value it starts at.
 */
public class CodeDef {
	/**
	 * These are the bits of the code itself; extraBits more bits are read after it.
	 */
	public int codeLength;
	public int extraBits;
	public int value;

	public CodeDef(int codeLength, int extraBits, int value) {
		this.codeLength = codeLength;
		this.extraBits = extraBits;
		this.value = value;
	}
}
