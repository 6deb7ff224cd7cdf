/*
 * Reads 2-bit interleaved samples, four per byte, highest pair first.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class TwoBitSampleReader extends BitDepthSampleReader {

	public TwoBitSampleReader(PdfStream imageObj, int components)
			throws PDFException {
		super(imageObj, components);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {
		// Pairs run on across pixels: with three components, pixel 0 takes the top three pairs of
		// byte 0 and pixel 1 starts with its lowest pair.
		int val = bytes[0] & 0xff;
		int num = 6;
		
		int n = 1;
		for (int i = 0; i < width; ++i) {
			for (int j = 0; j < componentCount; ++j) {
				samples[j][i] = (val >> num) & 0x3;
				
				num -= 2;
				// move to the next byte once all four samples of this one are used
				if (num < 0 && n < bytes.length) {
					val = bytes[n++] & 0xff; 
					num = 6;
				}
			}
		}
	}
}
