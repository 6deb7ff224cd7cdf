/*
 * Reads one 2-bit component per pixel, four pixels per byte, highest pair first.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class TwoBitStreamReader extends StreamSampleReader {

	public TwoBitStreamReader(PdfStream imageObj) throws PDFException {
		super(imageObj);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {

		// Full bytes come first, then leftover pixels from the top pairs of byte width/4. With
		// width 6, byte 0 gives four samples, and bits 7-6 and 5-4 of byte 1 give the last two.
		int n = width/4;
		int offs = 0;
		for (int i = 0; i < n; ++i) {
			samples[0][offs]   = (bytes[i] >> 6) & 0x03;
			samples[0][offs+1] = (bytes[i] >> 4) & 0x03;
			samples[0][offs+2] = (bytes[i] >> 2) & 0x03;
			samples[0][offs+3] = bytes[i] & 0x03;
			
			offs += 4;
		}
		
		int rem = samples[0].length % 4;
		if (rem != 0) {
			int shift = 6;
			for (int i = 0; i < rem; ++i) {
				samples[0][offs + i] = (bytes[n] >> shift) & 0x03;
				shift -= 2;
			}
		}
	}
}
