/*
 * Base for readers of interleaved multi-component samples, with a factory that picks the subclass
 * by BitsPerComponent.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;

public abstract class BitDepthSampleReader extends SampleReader {

	protected BitDepthSampleReader(PdfStream imageObj,
			int colorComponents) throws PDFException {
		super(imageObj, colorComponents);
	}

	/**
	 * SampleReader.createReader calls this for component counts other than one. It supports 1, 2,
	 * 4, 8 and 16 bits per component; any other value throws a PDFException naming it.
	 */
	public static SampleReader createReader(PdfStream imageObj, int components) throws PDFException {
		int bits = PdfNumbers.toInt(imageObj.get("BitsPerComponent"));
		switch(bits) {
		case 1:
			return new OneBitSampleReader(imageObj, components);
		case 2:
			return new TwoBitSampleReader(imageObj, components);
		case 4:
			return new FourBitSampleReader(imageObj, components);
		case 8:
			return new EightBitSampleReader(imageObj, components);
		case 16:
			return new SixteenBitSampleReader(imageObj, components);
		default:
			throw new PDFException("Invalid image bits: " + bits);
		}
	}


}
