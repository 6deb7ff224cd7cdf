package com.solvalio.android.pdf.objects;

/**
 * Where the data of a stream starts in a document's content: the offset just after the "stream"
 * keyword.
 */
public class StreamPosition
{
	/**
	 * Ties the offset to one document's content; PdfStream will not read it against another
	 * document.
	 */
	private final int documentId;
	private final long offset;

	public StreamPosition(int documentId, long offset)
	{
		this.documentId = documentId;
		this.offset = offset;
	}

	public int getDocumentId()
	{
		return documentId;
	}

	public long getOffset()
	{
		return offset;
	}
}
