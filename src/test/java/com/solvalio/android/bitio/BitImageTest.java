/*
 * Draws an all-set 8×2 image at x 17, past the last column 15 of a 16×2 target, and expects all 4
 * target bytes to stay zero.
 */
package com.solvalio.android.bitio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Drawing one 1-bit image into another. */
public class BitImageTest {

	@Test
	public void aSourceWhollyPastTheRightEdgeDrawsNothing() {
		BitImage target = new BitImage(16, 2);
		BitImage source = new BitImage(8, 2);
		source.fill(true);
		target.drawImage(source, 17, 0, BitImage.MODE_OR);
		assertArrayEquals(new byte[4], target.getPixels());
	}
}
