/*
 * Reads 8-bit interleaved samples, one byte per component.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

public class EightBitSampleReader extends BitDepthSampleReader {

	private int channels;

	public EightBitSampleReader(PdfStream imageObj, int channels)
			throws PDFException {
		super(imageObj, channels);

		this.channels = channels;
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {
		for (int i = xstart; i < xend; ++i) {
			for (int j = 0; j < channels; ++j) {
				// Component j of pixel i sits at byte i * channels + j, so green of pixel 2 in RGB
				// is byte 7; only columns xstart to xend are filled.
				samples[j][i] = bytes[j + i * channels] & 0xff;
			}
		}
	}

}
