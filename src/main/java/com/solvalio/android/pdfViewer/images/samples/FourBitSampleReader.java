package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;

/**
 * Unpacks four-bit samples for multi-component images, high nibble first.
 */
public class FourBitSampleReader extends BitDepthSampleReader {

	public FourBitSampleReader(PdfStream imageObj, int components) throws PDFException {
		super(imageObj, components);
	}

	@Override
	protected void readRow(byte[] bytes, int[][] samples, int xstart, int xend) {
		for (int i = xstart; i < xend; ++i) {
			for (int j = 0; j < componentCount; ++j) {
				// Components are interleaved: nibble i * componentCount + j of the row.
				int nibble = i * componentCount + j;
				int b = bytes[nibble >> 1] & 0xff;
				// Even nibbles are high halves. With 3 components, pixel 1's third component is
				// nibble 5, the low half of byte 2.
				samples[j][i] = (nibble & 1) == 0 ? b >> 4 : b & 0x0f;
			}
		}
	}
}
