/*
 * Reads 1-bit interleaved samples, taking bits from the most significant end of each byte.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class OneBitSampleReader extends BitDepthSampleReader {

	public OneBitSampleReader(PdfStream imageObj, int components)
			throws PDFException {
		super(imageObj, components);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {

		// Bits run on across pixels: with three components, pixel 2 uses bits 1 and 0 of byte 0
		// and bit 7 of byte 1. The n check keeps reads inside the row.
		int val = bytes[0] & 0xff;
		int num = 7;

		int n = 1;
		for (int i = 0; i < width; ++i) {
			for (int j = 0; j < componentCount; ++j) {
				samples[j][i] = (val >> num) & 0x1;

				num--;
				// move to the next byte once all its bits are used
				if (num < 0 && n < bytes.length) {
					val = bytes[n++] & 0xff;
					num = 7;
				}
			}
		}
	}


}
