/*
 * Holds an immutable PDF boolean, which is written as the keyword true or false. copy returns a
 * new instance holding the same value.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;

public class PdfBoolean extends PdfObject
{
	private final boolean value;

	public PdfBoolean(boolean value)
	{
		this.value = value;
	}

	public boolean booleanValue()
	{
		return value;
	}

	@Override
	public PdfObject copy()
	{
		return new PdfBoolean(value);
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		out.write(toString());
	}

	@Override
	public String toString()
	{
		return value ? "true" : "false";
	}
}
