package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * Two-byte codes that are their own Unicode values.
 */
public class UnicodeEncoding extends GlyphEncoding {
	public UnicodeEncoding() {
		// 0x10000 entries cover every two-byte code from 0 to 0xFFFF, so the char cast never
		// truncates.
		super(identity(0x10000), "UnicodeEncoding");
	}

	static char[] identity(int size) {
		char[] table = new char[size];
		for (int i = 0; i < size; i++) {
			table[i] = (char) i;
		}
		return table;
	}
}
