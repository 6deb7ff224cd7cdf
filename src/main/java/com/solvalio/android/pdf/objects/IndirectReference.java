package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PDFObjectStore;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;

/**
 * A reference "N G R" to an indirect object of a document. References are equal when their
 * object and generation numbers are, so they serve as keys of the document's object table.
 */
public class IndirectReference extends PdfObject
{
	private final PDFObjectStore document;
	private final int objectNumber;
	private final int generation;

	public IndirectReference(PDFObjectStore document, int objectNumber, int generation)
	{
		this.document = document;
		this.objectNumber = objectNumber;
		this.generation = generation;
	}

	public int getObjectNumber()
	{
		return objectNumber;
	}

	public int getGeneration()
	{
		return generation;
	}

	/**
	 * The object this reference names, or null when the document has no such object.
	 */
	public PdfObject getObject() throws PDFException
	{
		// A reference with no document gives null without a lookup.
		return document == null ? null : document.getObject(this);
	}

	@Override
	public PdfObject copy()
	{
		// The fields are final, so copies share this instance, and a copied container still names
		// the same objects.
		return this;
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException
	{
		// Written as "N G R", never encrypted; enc is not used.
		out.write(toString());
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof IndirectReference))
			return false;
		IndirectReference r = (IndirectReference) o;
		// The document is not compared, so equal numbers in different documents are equal
		// references.
		return r.objectNumber == objectNumber && r.generation == generation;
	}

	@Override
	public int hashCode()
	{
		// Example: "12 0 R" hashes to 372.
		return objectNumber * 31 + generation;
	}

	@Override
	public String toString()
	{
		return objectNumber + " " + generation + " R";
	}
}
