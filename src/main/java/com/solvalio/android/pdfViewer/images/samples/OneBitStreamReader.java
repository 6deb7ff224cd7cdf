/*
 * Reads one 1-bit component per pixel, eight pixels per byte with the most significant bit first,
 * from an image dictionary or a raw stream with explicit size.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

import java.io.DataInputStream;

public class OneBitStreamReader extends StreamSampleReader {

	public OneBitStreamReader(PdfStream imageObj) throws PDFException {
		super(imageObj);
	}
	
	public OneBitStreamReader(DataInputStream imageStream, int width, int height) {
		super(imageStream, width, height, 1);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {

		// Full bytes are unpacked first, then leftover pixels come from the top bits of byte
		// width/8. With width 10, byte 0 gives eight samples and bits 7 and 6 of byte 1 give the
		// last two. The whole row is decoded regardless of xstart and xend.
		int n = width/8;
		int offs = 0;
		for (int i = 0; i < n; ++i) {
			samples[0][offs]   = (bytes[i] >> 7) & 0x01;
			samples[0][offs+1] = (bytes[i] >> 6) & 0x01;
			samples[0][offs+2] = (bytes[i] >> 5) & 0x01;
			samples[0][offs+3] = (bytes[i] >> 4) & 0x01;
			samples[0][offs+4] = (bytes[i] >> 3) & 0x01;
			samples[0][offs+5] = (bytes[i] >> 2) & 0x01;
			samples[0][offs+6] = (bytes[i] >> 1) & 0x01;
			samples[0][offs+7] = bytes[i] & 0x01;
			
			offs += 8;
		}
		
		int rem = samples[0].length % 8;
		if (rem != 0) {
			for (int i = 0; i < rem; ++i) {
				samples[0][offs + i] = (bytes[n] >> (7-i)) & 0x01;
			}
		}
	}
}
