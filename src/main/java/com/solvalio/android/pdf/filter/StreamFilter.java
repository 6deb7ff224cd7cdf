package com.solvalio.android.pdf.filter;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;

/**
 * Decodes the whole data of a stream at once.
 */
public interface StreamFilter
{
	/**
	 * input is the complete encoded data, and all decoded bytes come back in one array.
	 */
	byte[] decode(byte[] input, PdfDictionary params) throws PDFException;
}
