package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.parser.PdfWriter;
import com.solvalio.android.pdf.security.PdfEncryption;

/**
 * Returned by the tokenizer at the end of its input, or where it sees an "%%EOF" comment.
 */
public class PdfEndMarker extends PdfObject
{
	/**
	 * Holds whether the tokenizer stopped at an %%EOF comment rather than at the end of its input.
	 */
	private final boolean eofCommentSeen;

	public PdfEndMarker(boolean eofCommentSeen)
	{
		this.eofCommentSeen = eofCommentSeen;
	}

	@Override
	public PdfObject copy()
	{
		// The marker cannot change, so a copy may be this same object.
		return this;
	}

	/**
	 * An end marker is not a value and has no PDF syntax.
	 */
	@Override
	public void write(PdfWriter out, PdfEncryption enc, int objNum, int gen)
	{
		throw new IllegalStateException("End of input cannot be written");
	}
}
