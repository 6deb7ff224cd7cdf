package com.solvalio.android.pdf.objects;

/**
 * An integer number.
 */
public class PdfNumber2 extends PdfNumber
{
	public PdfNumber2(int value)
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
		return new PdfNumber2((int) value);
	}
}
