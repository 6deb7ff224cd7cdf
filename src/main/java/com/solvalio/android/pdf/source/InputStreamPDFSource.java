package com.solvalio.android.pdf.source;

import com.solvalio.android.pdf.parser.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A document read whole from an input stream into memory. It has no file to be saved to.
 */
public class InputStreamPDFSource extends PDFSource
{
	private final PDFContent content;

	public InputStreamPDFSource(InputStream in) throws IOException
	{
		// The whole stream is read before the constructor returns; only its bytes are kept.
		content = new ByteArrayPDFContent(StreamUtils.readStream(in));
	}

	@Override
	public PDFContent getContent()
	{
		return content;
	}

	@Override
	public String getPath()
	{
		return null;
	}

	@Override
	public String getName()
	{
		// There is no file, so the name is empty and getPath gives null.
		return "";
	}

	@Override
	public boolean canSave()
	{
		return false;
	}
}
