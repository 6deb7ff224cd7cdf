/*
 * Keeps a whole number in PdfNumber's double field and casts it back to int when read or copied.
 */
package com.solvalio.android.pdf.objects;

/**
 * An integer number.
 */
public class PdfInteger extends PdfNumber
{
	public PdfInteger(int value)
	{
		super(value);
	}

	public int getValue()
	{
		return (int) value;
	}

	@Override
	public PdfObject copy()
	{
		return new PdfInteger((int) value);
	}
}
