/*
 * Holds a real number as a double and gives it as plain decimal text, which write and toString
 * share.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A real number. Integers are PdfInteger.
 */
public class PdfNumber extends PdfObject
{
	protected double value;

	public PdfNumber(double value)
	{
		this.value = value;
	}

	public double doubleValue()
	{
		return value;
	}

	@Override
	public int intValue()
	{
		return (int) value;
	}

	@Override
	public float toFloat()
	{
		return (float) value;
	}

	@Override
	public PdfObject copy()
	{
		return new PdfNumber(value);
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		out.write(toString());
	}

	/**
	 * Plain decimal text without an exponent, since PDF has none, and without trailing zeros.
	 */
	@Override
	public String toString()
	{
		// Whole values below 1e15 print as integers, so 3.0 gives "3"; such doubles fit a long
		// exactly.
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		// Other values round half up to six places, then drop trailing zeros, so 2.5 gives
		// 2.500000 and then "2.5".
		return new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
