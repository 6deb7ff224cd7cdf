package com.solvalio.android.pdf.source;

/**
 * Where a document's bytes come from.
 */
public abstract class PDFSource
{
	public abstract PDFContent getContent();

	/**
	 * The file's path, or null when the bytes come from no file.
	 */
	public abstract String getPath();

	/**
	 * The file's name, or an empty string when there is no file.
	 */
	public abstract String getName();

	/**
	 * True if the document can be saved back to where it came from.
	 */
	public abstract boolean canSave();
}
