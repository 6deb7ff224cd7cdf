/*
 * Reads one 4-bit component per pixel, two pixels per byte, high nibble first.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class FourBitStreamReader extends StreamSampleReader {

	public FourBitStreamReader(PdfStream imageObj) throws PDFException {
		super(imageObj);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {

		// The whole row is decoded: byte 0x5A gives samples 5 and 10. For an odd width, the last
		// sample is the high nibble of byte width/2.
		int n = width/2;
		int offs = 0;
		for (int i = 0; i < n; ++i) {
			samples[0][offs]   = (bytes[i] >> 4) & 0x0f;
			samples[0][offs+1] = bytes[i] & 0x0f;
			
			offs += 2;
		}
		
		if (samples[0].length % 2 != 0) {
			samples[0][offs] = (bytes[n] >> 4) & 0x0f;
		}
	}
}
