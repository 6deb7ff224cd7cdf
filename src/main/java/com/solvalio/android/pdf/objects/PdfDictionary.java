package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.content.PDFObjectStore;
import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary. Keys are names without the '/', kept in insertion order. A dictionary read from
 * a document, or added to one, knows that document, which takes its new indirect objects.
 */
public class PdfDictionary extends PdfObject
{
	/**
	 * write emits keys in insertion order. Putting an existing key again keeps its place.
	 */
	private final LinkedHashMap<String, PdfObject> entries = new LinkedHashMap<String, PdfObject>();

	protected PDFObjectStore document;

	public PdfDictionary()
	{
	}

	public void setDocument(PDFObjectStore document)
	{
		this.document = document;
	}

	/**
	 * The document the dictionary belongs to, or null.
	 */
	public PDFObjectStore getDocument()
	{
		return document;
	}

	/**
	 * The value of key, with an indirect reference followed to its object; null if absent.
	 */
	public PdfObject get(String key) throws PDFException
	{
		PdfObject o = entries.get(key);
		// An absent key and a reference to a missing object both give null.
		return o instanceof IndirectReference ? ((IndirectReference) o).getObject() : o;
	}

	/**
	 * The value as stored, an indirect reference not followed.
	 */
	public PdfObject getDirect(String key)
	{
		return entries.get(key);
	}

	/**
	 * The text of a string value (or the name of a name value); null if absent.
	 */
	public String getString(String key) throws PDFException
	{
		PdfObject o = get(key);
		return o == null ? null : o.getStringValue();
	}

	public Enumeration<String> keys()
	{
		return Collections.enumeration(entries.keySet());
	}

	public void put(String key, PdfObject value)
	{
		entries.put(key, value);
	}

	public PdfObject remove(String key)
	{
		return entries.remove(key);
	}

	/**
	 * Stores value as a new indirect object of this dictionary's document, and a reference to it
	 * under key. A dictionary of no document stores the value itself.
	 */
	public void putIndirect(String key, PdfObject value) throws PDFException
	{
		// The entry stored is whatever addObject returns for the value.
		put(key, document != null ? document.addObject(value) : value);
	}

	/**
	 * Streams must be indirect objects, so a stream is stored as putIndirect does; anything else
	 * is stored as is.
	 */
	public void putObject(String key, PdfObject value) throws PDFException
	{
		if (value instanceof PdfStream)
			putIndirect(key, value);
		else
			put(key, value);
	}

	/**
	 * Copies into target the entries of source that target lacks; where both hold a dictionary
	 * (such as /Font), the source's entries that the target's lacks go into it.
	 */
	public static void merge(PdfDictionary target, PdfDictionary source) throws PDFException
	{
		for (Map.Entry<String, PdfObject> e : source.entries.entrySet()) {
			// target.get follows references, so a reference to a missing object counts as absent
			// and is replaced.
			PdfObject mine = target.get(e.getKey());
			if (mine == null) {
				// A copied reference is the same instance and still names the source's object
				// numbers.
				target.put(e.getKey(), e.getValue().copy());
			} else if (mine instanceof PdfDictionary && !(mine instanceof PdfStream)) {
				// mine may be an object a reference names, so merging changes that shared object
				// for every holder of the reference.
				PdfObject theirs = source.get(e.getKey());
				if (theirs instanceof PdfDictionary) {
					PdfDictionary sub = (PdfDictionary) theirs;
					for (Map.Entry<String, PdfObject> s : sub.entries.entrySet()) {
						// Only one level deep, checked against mine's own entries. Example: target
						// /Font holding F1 and source /Font holding F1 and F2 gives target F2 and
						// leaves its F1.
						if (!((PdfDictionary) mine).entries.containsKey(s.getKey()))
							((PdfDictionary) mine).put(s.getKey(), s.getValue().copy());
					}
				}
			}
		}
	}

	/**
	 * Copies the entries of source, deeply, into this dictionary.
	 */
	protected void copyEntries(PdfDictionary source)
	{
		for (Map.Entry<String, PdfObject> e : source.entries.entrySet())
			entries.put(e.getKey(), e.getValue().copy());
	}

	@Override
	public PdfObject copy()
	{
		PdfDictionary d = new PdfDictionary();
		// The copy keeps the document, so its putIndirect adds to the same document.
		d.document = document;
		d.copyEntries(this);
		return d;
	}

	@Override
	public void decrypt(PdfEncryption enc, int objNum, int gen) throws PDFException
	{
		for (PdfObject o : entries.values())
			o.decrypt(enc, objNum, gen);
	}

	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen) throws IOException, PDFException
	{
		out.write("<<");
		for (Map.Entry<String, PdfObject> e : entries.entrySet()) {
			PdfName.writeName(out, e.getKey());
			out.write(" ");
			e.getValue().write(out, enc, objNum, gen);
			// Each entry ends with a newline, so the output is "<<", one line per entry, then
			// ">>".
			out.write("\n");
		}
		out.write(">>");
	}
}
