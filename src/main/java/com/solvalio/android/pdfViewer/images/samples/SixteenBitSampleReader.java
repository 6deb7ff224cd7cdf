/*
 * Reads 16-bit interleaved samples stored big-endian.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class SixteenBitSampleReader extends BitDepthSampleReader {

	public SixteenBitSampleReader(PdfStream imageObj, int components)
			throws PDFException {
		super(imageObj, components);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] buff, int xstart, int xend) {
		int offs;
		for (int k = xstart; k < xend; ++k) {

			// Pixel k starts at byte k * componentCount * 2, and each component takes two bytes,
			// high byte first, so bytes 0x01 0x02 give 258.
			offs = k*(componentCount * 2);
			for (int j = 0; j < componentCount; ++j) {
				buff[j][k] = ((bytes[j * 2 + offs] & 0xff) << 8) + (bytes[j * 2 + offs + 1] & 0xff);
			}
		}
	}
}
