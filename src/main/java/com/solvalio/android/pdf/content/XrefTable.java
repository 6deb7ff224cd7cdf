package com.solvalio.android.pdf.content;

import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfDictionary;

import java.util.Hashtable;

/**
 * What XrefReader finds in a file: where each object is, the merged trailer, and the offsets of
 * the last xref and startxref keywords.
 */
public class XrefTable
{
	public PdfDictionary trailer;
	/**
	 * Each object reference maps to the loader for that object; Hashtable rejects null keys and
	 * null values.
	 */
	public Hashtable<IndirectReference, ObjectLoader> entries = new Hashtable<IndirectReference, ObjectLoader>();
	public int maxObjectNumber;
	public long xrefOffset;
	public long startXrefOffset;
}
