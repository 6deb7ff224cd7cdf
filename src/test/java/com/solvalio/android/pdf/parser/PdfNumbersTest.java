/*
 * Maps crop-box corners through pageMatrix for each quarter turn, fits an annotation rectangle
 * through getAnnotationTransform at 90 degrees, and round-trips PDF date strings through
 * PdfConverter. Robolectric supplies Android's Matrix and RectF.
 */
package com.solvalio.android.pdf.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page and appearance matrices of rotated pages and widgets, and PDF dates. */
@RunWith(RobolectricTestRunner.class)
public class PdfNumbersTest {

	private static float[] map(Matrix m, float... points) {
		// Cloned so that one corners array serves every call.
		float[] out = points.clone();
		m.mapPoints(out);
		return out;
	}

	@Test
	public void pageMatrixPutsTheCropBoxCornersOnTheTurnedPage() {
		// A 200 x 100 crop box: lower left, upper left and lower right corners in page space.
		float[] corners = { 0, 0, 0, 100, 200, 0 };
		// Unturned, x stays and y flips: page-space y 0 goes to 100 and 100 goes to 0.
		assertArrayEquals(new float[] { 0, 100, 0, 0, 200, 100 },
				map(PdfNumbers.pageMatrix(0, 200, 100).matrix, corners), 0.001f);
		// Turned clockwise: the left edge becomes the top, the page is 100 wide and 200 high.
		AnnotationTransform turned = PdfNumbers.pageMatrix(90, 200, 100);
		assertArrayEquals(new float[] { 0, 0, 100, 0, 0, 200 }, map(turned.matrix, corners), 0.001f);
		assertEquals(100, turned.size.x, 0);
		assertArrayEquals(new float[] { 200, 0, 200, 100, 0, 0 },
				map(PdfNumbers.pageMatrix(180, 200, 100).matrix, corners), 0.001f);
		// At -90 the lower left corner lands at 100,200, the far corner of the 100 by 200 display.
		assertArrayEquals(new float[] { 100, 200, 0, 200, 100, 0 },
				map(PdfNumbers.pageMatrix(-90, 200, 100).matrix, corners), 0.001f);
	}

	@Test
	public void annotationTransformFitsATurnedAppearanceIntoTheRectangle() {
		RectF rect = new RectF(10, 10, 70, 30);
		AnnotationTransform t = PdfNumbers.getAnnotationTransform(90, rect);
		// The 60 by 20 rectangle swaps to a 20 by 60 appearance, with a minus sign on size.y.
		assertEquals(20, t.size.x, 0);
		assertEquals(-60, t.size.y, 0);
		RectF box = new RectF(0, 0, Math.abs(t.size.x), Math.abs(t.size.y));
		t.matrix.mapRect(box);
		// Mapping the 20 by 60 box through the matrix yields a 60 by 20 box at the origin, the
		// rectangle's own extent.
		assertEquals(new RectF(0, 0, 60, 20), box);
	}

	@Test
	public void pdfDatesRoundTripWithTheirZone() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
		// clear also zeroes the milliseconds, so the times compare exactly.
		c.clear();
		c.set(2024, Calendar.FEBRUARY, 29, 13, 45, 7);
		Date parsed = PdfConverter.convert("D:20240229134507+05'30'");
		assertEquals(c.getTime(), parsed);
		assertEquals(parsed, PdfConverter.convert(PdfConverter.convert(parsed).getString()));
		// 13:45:07 at +05:30 is 08:15:07 UT, so the Z form without the D: prefix names the same
		// instant.
		assertEquals(c.getTime(), PdfConverter.convert("20240229081507Z"));
	}
}
