/*
 * Holds a start and end offset, and ranges sort by start only, ignoring end.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

public class OffsetRange implements Comparable {

	public int start, end;

	@Override
	public int compareTo(Object other) {
		return ((start < ((OffsetRange)other).start) ? -1 : ((start > ((OffsetRange)other).start) ? 1 : 0));
	}
}
