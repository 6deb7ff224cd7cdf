package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;

/**
 * The base of every PDF value: numbers, strings, names, arrays, dictionaries, streams, references
 * and the content stream operators.
 */
public abstract class PdfObject
{
	/**
	 * True for a name or an operator whose text is s.
	 */
	public boolean matches(String s)
	{
		// Names and operators override this; every other object matches no text.
		return false;
	}

	/**
	 * True for a name equal to s.
	 */
	public boolean isName(String s)
	{
		return false;
	}

	public int intValue()
	{
		// Objects that are not numbers give 0 rather than throwing.
		return 0;
	}

	public float toFloat()
	{
		// Objects that are not numbers give 0.
		return 0;
	}

	/**
	 * The text of a string, the name of a name, the decimal text of a number.
	 */
	public String getStringValue() throws PDFException
	{
		return toString();
	}

	/**
	 * A deep copy.
	 */
	public abstract PdfObject copy();

	/**
	 * Decrypts the strings (and streams) of an object read from an encrypted file, with the keys of
	 * object objNum, generation gen. Values without strings have nothing to decrypt.
	 */
	public void decrypt(PdfEncryption enc, int objNum, int gen) throws PDFException
	{
	}

	/**
	 * Writes the object in PDF syntax, encrypting strings and streams with enc (null: plain) as
	 * parts of object objNum, generation gen (-1, -1 for a direct object such as the trailer).
	 */
	public abstract void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException, PDFException;
}
