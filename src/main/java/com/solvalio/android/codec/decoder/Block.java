package com.solvalio.android.codec.decoder;

/**
 * A segment of coded data: the number of bytes its data holds.
 */
public class Block {
	/**
	 * This is counted in bytes, not bits.
	 */
	public int length;

	public Block(int length) {
		this.length = length;
	}
}
