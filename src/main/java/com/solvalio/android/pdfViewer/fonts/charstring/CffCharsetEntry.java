package com.solvalio.android.pdfViewer.fonts.charstring;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An entry covers every code from startCode to endCode inclusive. Equal codes mean a single code.
 * Subclasses decide how each code maps and how the entry is added to the lookup tables.
 */
public abstract class CffCharsetEntry {

	/** The start code of the entry. */
	private int startCode;

	/** The end code or this entry. If the end code is the same as the start
	 * code, then this entry represents a single code, otherwise it represents a
	 * range of codes. */
	private int endCode;

	/** Construct a charset entry with a start and end code. */
	public CffCharsetEntry (int startCode, int endCode) {
		this.startCode = startCode;
		this.endCode = endCode;
	}

	/** Get the start code for this entry. */
	public int getStartCode() {
		return startCode;
	}

	/** Map a specific code to the value it represents. */
	public abstract int mapCode (int fntCode) throws IOException ;

	/** Add the mappings for the codes to a hTable and mapTable. */
	public abstract void addMappings (Hashtable hTable, Vector mapTable);

	/** Get the end code for this entry. */
	public int getEndCode() {
		return endCode;
	}
}
