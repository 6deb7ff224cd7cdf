/*
 * Gives a document whose bytes are read from a file through a RandomAccessPDFContent opened in the
 * constructor, with its path and name taken from that file; canSave returns true.
 */
package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.content.RandomAccessPDFContent;

import java.io.File;
import java.io.IOException;

/**
 * A document read from a file.
 */
public class FilePDFSource extends PDFSource
{
	private final File file;
	private final PDFContent content;

	public FilePDFSource(File file) throws IOException
	{
		this.file = file;
		content = new RandomAccessPDFContent(file);
	}

	@Override
	public PDFContent getContent()
	{
		return content;
	}

	@Override
	public String getPath()
	{
		return file.getAbsolutePath();
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public boolean canSave()
	{
		return true;
	}
}
