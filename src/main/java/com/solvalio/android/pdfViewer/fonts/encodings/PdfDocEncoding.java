package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * PDFDocEncoding (PDF specification, Annex D), the single-byte encoding of text strings: ISO
 * Latin-1 except for accents at 0x18-0x1F, punctuation and letters at 0x80-0x9E and the Euro sign
 * at 0xA0; 0x7F, 0x9F and 0xAD are undefined.
 */
public class PdfDocEncoding extends GlyphEncoding {
	private static final String ACCENTS = "\u02d8\u02c7\u02c6\u02d9\u02dd\u02db\u02da\u02dc";

	private static final String HIGH = "\u2022\u2020\u2021\u2026\u2014\u2013\u0192\u2044\u2039\u203a\u2212\u2030"
			+ "\u201e\u201c\u201d\u2018\u2019\u201a\u2122\ufb01\ufb02\u0141\u0152\u0160\u0178\u017d\u0131\u0142"
			+ "\u0153\u0161\u017e\ufffd\u20ac";

	public PdfDocEncoding() {
		super(buildTable(), "PDFDocEncoding");
	}

	private static char[] buildTable() {
		char[] table = new char[256];
		for (int i = 0; i < 256; i++) {
			table[i] = (char) i;
		}
		// Eight accents fill 0x18 to 0x1F.
		ACCENTS.getChars(0, ACCENTS.length(), table, 0x18);
		// 33 chars fill 0x80 to 0xA0, so 0x9F gets U+FFFD and 0xA0 gets the euro.
		HIGH.getChars(0, HIGH.length(), table, 0x80);
		table[0x7F] = '\ufffd';
		table[0xAD] = '\ufffd';
		return table;
	}
}
