/*
 * Holds a PDF name without its slash and writes it in PDF syntax, for files through PdfWriter and
 * for content streams through PageContentWriter. Both paths share one escaping routine, so a name
 * is written the same way in both. Equality and hashing go by the name's text alone, so two
 * instances with the same text match as map keys.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;

/**
 * A name such as /Type, held without its '/'.
 */
public class PdfName extends PdfObject
{
	private static final String HEX = "0123456789ABCDEF";

	private final String name;

	public PdfName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean matches(String s)
	{
		return name.equals(s);
	}

	@Override
	public boolean isName(String s)
	{
		return name.equals(s);
	}

	/**
	 * The name field is final and the class exposes no setter, so one instance can be shared
	 * instead of copied.
	 */
	@Override
	public PdfObject copy()
	{
		return this;
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		writeName(out, name);
	}

	/**
	 * Writes "/name", with "#xx" for '#', whitespace, delimiters and bytes outside 0x21 to 0x7E.
	 */
	public static void writeName(PdfWriter out, String name) throws IOException
	{
		out.write(escaped(name));
	}

	/**
	 * Writes "/name" into a content stream, escaped as writeName does.
	 */
	public static void encode(PageContentWriter w, String name)
	{
		w.writeString(escaped(name));
	}

	private static String escaped(String name)
	{
		StringBuilder sb = new StringBuilder(name.length() + 1);
		sb.append('/');
		for (int i = 0; i < name.length(); i++) {
			// Each char counts as one byte, its low eight bits.
			int c = name.charAt(i) & 0xff;
			// '#' itself is escaped so that a reader does not take it as the start of an escape;
			// for example, "A B" becomes /A#20B.
			if (c < 0x21 || c > 0x7e || "#()<>[]{}/%".indexOf(c) >= 0)
				sb.append('#').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof PdfName && ((PdfName) o).name.equals(name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
