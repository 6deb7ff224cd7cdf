/*
 * Reads one 8-bit component per pixel, from an image dictionary or from a raw stream with explicit
 * size and bit depth.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

import java.io.DataInputStream;

public class EightBitStreamReader extends StreamSampleReader {

	public EightBitStreamReader(PdfStream imageObj) throws PDFException {
		super(imageObj);
	}
	
	public EightBitStreamReader(DataInputStream imageStream, int width, int height, int bitsPerComponent) {
		super(imageStream, width, height, bitsPerComponent);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {

		for (int i = xstart; i < xend; ++i) {
			// Masking with 0xff turns a signed byte such as -1 into 255; columns outside
			// xstart..xend keep their earlier values.
			samples[0][i] = bytes[i] & 0xff;
		}
	}
}
