package com.solvalio.android.pdf.parser;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of a content stream; strings go in as ISO-8859-1, one byte per char.
 */
public class ContentBuilder {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public ContentBuilder append(String s) {
		for (int i = 0; i < s.length(); i++) {
			// write keeps only the low byte of each char, so a char above 255 loses its high byte.
			bytes.write(s.charAt(i));
		}
		return this;
	}

	public ContentBuilder append(byte[] b) {
		bytes.write(b, 0, b.length);
		return this;
	}

	public byte[] toByteArray() {
		return bytes.toByteArray();
	}
}
