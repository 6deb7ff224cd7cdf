package com.solvalio.android.pdfViewer.fonts.encodings;

/**
 * ISO 8859-1: every code is the Unicode character of the same value.
 */
public class IsoLatin1Encoding extends GlyphEncoding {
	/**
	 * Built anew on each call; this class has no shared instance.
	 */
	public IsoLatin1Encoding() {
		super(UnicodeEncoding.identity(256), "ISOLatin1Encoding");
	}
}
