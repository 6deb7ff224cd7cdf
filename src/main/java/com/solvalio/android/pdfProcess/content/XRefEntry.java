/*
 * Holds one cross-reference entry for a PDF object, made of its object number, generation and byte
 * offset. It formats the entry as a fixed-width line and sorts entries by object number.
 */
package com.solvalio.android.pdfProcess.content;

import java.text.DecimalFormat;

public class XRefEntry implements Comparable {

	protected static final DecimalFormat OFFSET_FORMAT = new DecimalFormat(
			"0000000000"); // 10 digits
	protected static final DecimalFormat GENERATION_FORMAT = new DecimalFormat(
			"00000"); // 5 digits

	protected int objectNumber;
	protected int generation;
	protected long offset;

	public XRefEntry(int number, int gen, long o) {
		objectNumber = number;
		generation = gen;
		offset = o;
	}

	/**
	 * The stored offset is relative and headerSize is added to it. For example, offset 1234 with
	 * header 15 gives "0000001249 00000 n " followed by a newline, which makes the 20-byte line
	 * the PDF standard asks for.
	 */
	public String formatEntry(long headerSize) {
		StringBuffer result = new StringBuffer();
		result.append(OFFSET_FORMAT.format(offset + headerSize));
		result.append(" ");
		result.append(GENERATION_FORMAT.format(generation));
		result.append(" ");
		result.append("n");
		result.append(" ");
		result.append("\n");
		return result.toString();
	}

	public long getOffset() {
		return offset;
	}

	public int getObjectNumber() {
		return objectNumber;
	}

	/**
	 * Only the object number is compared, so a sorted set would treat two entries with the same
	 * number as duplicates, whatever their generation or offset.
	 */
	@Override
	public int compareTo(Object o) {
		if (!(o instanceof XRefEntry))
			throw new ClassCastException();

		XRefEntry other = (XRefEntry) o;

		if (getObjectNumber() < other.getObjectNumber())
			return -1;
		else if (getObjectNumber() > other.getObjectNumber())
			return 1;
		else
			return 0;
	}

	public int getGeneration() {
		return generation;
	}

}
