/*
 * Reads one 16-bit component per pixel.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class SixteenBitStreamReader extends StreamSampleReader {

	public SixteenBitStreamReader(PdfStream imageObj) throws PDFException {
		super(imageObj);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {
		for(int i = xstart; i < xend; ++i) {
			// Pixel i is bytes 2i and 2i+1, high byte first, so 0xFF 0x00 gives 65280.
			samples[0][i] = ((bytes[i * 2] & 0xff) << 8) + (bytes[i * 2 + 1] & 0xff);
		}
	}
}
