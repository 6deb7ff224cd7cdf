package com.solvalio.android.pdf.parser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes PDF syntax to an output stream: text as ISO-8859-1 bytes, and raw bytes.
 */
public class PdfWriter
{
	private final OutputStream out;

	public PdfWriter(OutputStream out)
	{
		this.out = out;
	}

	public void write(String s) throws IOException
	{
		// Each character up to U+00FF becomes one byte. getBytes writes '?' for characters above
		// that.
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void write(byte[] b) throws IOException
	{
		out.write(b);
	}

	public void flush() throws IOException
	{
		out.flush();
	}
}
