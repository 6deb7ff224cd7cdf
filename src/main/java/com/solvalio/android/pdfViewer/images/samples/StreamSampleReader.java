/*
 * Base for readers with one component per pixel, built from an image dictionary or from a raw
 * stream with explicit size and bit depth; a factory picks the subclass by BitsPerComponent.
 */
package com.solvalio.android.pdfViewer.images.samples;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.DataInputStream;

public abstract class StreamSampleReader extends SampleReader {

	protected StreamSampleReader(PdfStream imageObj) throws PDFException {
		super(imageObj, 1);
	}

	protected StreamSampleReader(DataInputStream imageStream, int width, int height, int bitsPerComponent) {
		super(imageStream, width, height, bitsPerComponent, 1);
	}

	protected StreamSampleReader(DataInputStream imageStream, int width, int height, int bitsPerComponent, int colorComponents) {
		super(imageStream, width, height, bitsPerComponent, colorComponents);
	}


	
	/**
	 * Handles 1, 2, 4, 8 and 16 bits; any other depth throws a PDFException. Each reader made here
	 * uses one component, whatever the image's color space.
	 */
	public static StreamSampleReader createStreamReader(PdfStream imageObj) throws PDFException {
		int bits = PdfNumbers.toInt(imageObj.get("BitsPerComponent"));
		switch(bits) {
		case 1:
			return new OneBitStreamReader(imageObj);
		case 2:
			return new TwoBitStreamReader(imageObj);
		case 4:
			return new FourBitStreamReader(imageObj);
		case 8:
			return new EightBitStreamReader(imageObj);
		case 16:
			return new SixteenBitStreamReader(imageObj);
		default:
			throw new PDFException("Invalid image bits: " + bits);
		}
	}
}
