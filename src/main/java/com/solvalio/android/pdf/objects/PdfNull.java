/*
 * Stands for the PDF null object, written and printed as the keyword null; it holds no state, so a
 * copy differs only by identity.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;

public class PdfNull extends PdfObject
{
	@Override
	public PdfObject copy()
	{
		return new PdfNull();
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		out.write("null");
	}

	@Override
	public String toString()
	{
		return "null";
	}
}
