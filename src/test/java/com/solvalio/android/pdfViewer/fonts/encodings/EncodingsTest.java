/*
 * Checks that PdfString stores text in PDFDocEncoding when every character has a code there and in
 * UTF-16 otherwise, reading both back, and how PdfStringEncoder prepares operands for a font's
 * encoding.
 */
package com.solvalio.android.pdfViewer.fonts.encodings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.parser.PdfStringEncoder;

import org.junit.Test;

/** Text strings in PDFDocEncoding or UTF-16, and text operands for the standard fonts. */
public class EncodingsTest {

	@Test
	public void textStringsRoundTripThroughPdfDocEncodingOrUtf16() {
		String latin = "Gr\u00f6\u00dfe \u2013 \u201c5 \u20ac\u201d";
		PdfString doc = new PdfString(latin);
		// Latin-1 letters keep their codes, while the en dash, curly quotes and euro take
		// PDFDocEncoding's own codes 0x85, 0x8D, 0x8E and 0xA0.
		assertArrayEquals(new byte[] { 'G', 'r', (byte) 0xF6, (byte) 0xDF, 'e', ' ', (byte) 0x85, ' ', (byte) 0x8D, '5',
				' ', (byte) 0xA0, (byte) 0x8E }, doc.getBytes());
		assertEquals(latin, doc.getString());

		String greek = "\u03a9\u03bc\u03ad\u03b3\u03b1";
		PdfString utf16 = new PdfString(greek);
		// Greek has no PDFDocEncoding codes, so UTF-16 is used: a two-byte FE FF mark plus five
		// characters of two bytes each makes 12.
		assertEquals((byte) 0xFE, utf16.getBytes()[0]);
		assertEquals(12, utf16.getBytes().length);
		assertEquals(greek, new PdfString(utf16.getBytes()).getString());
	}

	@Test
	public void textOperandsAreEscapedAndEncodedForTheirFont() {
		String operand = PdfStringEncoder.encodeString("(a) \u00e9\u2022", 0);
		// Parentheses gain backslashes, é keeps 0xE9 and the bullet becomes 0x95 in
		// WinAnsiEncoding.
		assertArrayEquals(new byte[] { '(', '\\', '(', 'a', '\\', ')', ' ', (byte) 0xE9, (byte) 0x95, ')' },
				GlyphEncoding.findByName("WinAnsiEncoding").encode(operand, false));
		// ZapfDingbats: the check mark is code 0x34, the encircled 1 is 0xAC (an octal escape).
		assertEquals("(4\\254)", PdfStringEncoder.encodeString("\u2714\u2460", 1));
	}
}
