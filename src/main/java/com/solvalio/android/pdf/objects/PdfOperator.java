package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;

/**
 * A keyword of PDF syntax: a content stream operator, and also the tokens [ ] << >>, obj, R and
 * stream as the tokenizer returns them.
 */
public class PdfOperator extends PdfObject
{
	private final String operator;

	public PdfOperator(String operator)
	{
		this.operator = operator;
	}

	public String getName()
	{
		return operator;
	}

	@Override
	public boolean matches(String s)
	{
		// isName stays false, so an operator never passes for a name of the same text.
		return operator.equals(s);
	}

	@Override
	public PdfObject copy()
	{
		// An operator cannot change, so a copy may be this same object.
		return this;
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		out.write(operator);
	}

	@Override
	public String toString()
	{
		return operator;
	}
}
