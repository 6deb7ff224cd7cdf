/*
 * Holds an ordered list of PDF objects. get follows indirect references, while getDirect returns
 * the entry as stored. The write methods emit the items separated by spaces inside brackets, and
 * the static overload writes floats into a content stream.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;
import java.util.ArrayList;

public class PdfArray extends PdfObject
{
	private final ArrayList<PdfObject> items = new ArrayList<PdfObject>();

	public void add(PdfObject o)
	{
		items.add(o);
	}

	public void insert(PdfObject o, int index)
	{
		items.add(index, o);
	}

	/**
	 * The item at i, with an indirect reference followed to its object.
	 */
	public PdfObject get(int i) throws PDFException
	{
		PdfObject o = items.get(i);
		// When a reference names no object, this returns null.
		return o instanceof IndirectReference ? ((IndirectReference) o).getObject() : o;
	}

	/**
	 * The item at i as stored, an indirect reference not followed.
	 */
	public PdfObject getDirect(int i)
	{
		return items.get(i);
	}

	public PdfObject remove(int i)
	{
		return items.remove(i);
	}

	/**
	 * Writes "[a b c] " into a content stream.
	 */
	public static void write(PageContentWriter w, float[] values)
	{
		w.writeString("[");
		for (float v : values)
			w.writeNumber(v, true);
		// The trailing space separates the array from the operator that follows it.
		w.writeString("] ");
	}

	public void set(int i, PdfObject o)
	{
		items.set(i, o);
	}

	public int size()
	{
		return items.size();
	}

	@Override
	public PdfObject copy()
	{
		PdfArray a = new PdfArray();
		// Each item copies itself. An IndirectReference copies as itself, so the copy shares
		// references, not the objects they name.
		for (PdfObject o : items)
			a.items.add(o.copy());
		return a;
	}

	@Override
	public void decrypt(PdfEncryption enc, int objNum, int gen) throws PDFException
	{
		// Every item is decrypted with the number and generation of the object that contains the
		// array.
		for (PdfObject o : items)
			o.decrypt(enc, objNum, gen);
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException, PDFException
	{
		out.write("[");
		for (int i = 0; i < items.size(); i++) {
			// Items are separated by single spaces with none at the ends, so an empty array writes
			// "[]".
			if (i > 0)
				out.write(" ");
			items.get(i).write(out, enc, objNum, gen);
		}
		out.write("]");
	}
}
