/*
 * Checks that the six PDF matrix values, built into an Android Matrix and read out again, return
 * in their original order.
 */
package com.solvalio.android.util;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphicsUtilTest {

	@Test
	public void matrixValuesComeBackInPdfOrder() {
		Matrix m = new Matrix();
		m.setValues(GraphicsUtil.buildMatrix(1, 2, 3, 4, 5, 6));
		// A tolerance of 0 works because these small integers are exact as floats.
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, GraphicsUtil.matrixToValues(m), 0);
	}
}
