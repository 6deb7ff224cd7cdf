/*
 * Maps N-colorant pixels to ARGB by running them through a tint transform function and passing its
 * output to a base color space. Component bytes are scaled to 0..1 first. The array methods take
 * either interleaved pixels or one plane per colorant. When every colorant is named None, each
 * pixel becomes fully transparent instead.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfViewer.function.PdfFunction;

public class DeviceNColorSpace implements ColorSpace {

	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);
	private ColorSpace baseColorSpace;
	private PdfFunction tintTransform;
	/**
	 * Reused by toRgb(int[]) on every call, so its contents are overwritten each time.
	 */
	private float[] colorBuffer;
	private boolean allColorantsNone;
	private int numComponents;

	public DeviceNColorSpace(PdfArray colorants, ColorSpace baseColorSpace,
			PdfFunction tintTransform) throws PDFException {
		this.baseColorSpace = baseColorSpace;
		this.tintTransform = tintTransform;
		numComponents = colorants.size();
		colorBuffer = new float[colorants.size()];
		// Stays true only if every colorant name is None; the loop stops at the first other name.
		allColorantsNone = true;
		for (int i = 0; i < colorants.size(); i++) {
			PdfName name = (PdfName) colorants.get(i);
			if (!PdfNumbers.keyEquals(name.getName(), "None")) {
				allColorantsNone = false;
				break;
			}
		}
	}

	@Override
	public int getNumComponents() {
		return numComponents;
	}

	@Override
	public void toRgbArray(int[] pixels, int pixOffset, int len, int[] rgbPixels) {
		float[] compBuffer = new float[numComponents];
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < numComponents; j++)
				compBuffer[j] = pixels[pixOffset + j] / 255f;
			rgbPixels[i] = toRgb(compBuffer);
			// Pixels are interleaved, numComponents values each; with two colorants, pixels
			// {255,0,128,64} and len 2 give inputs {1,0} and then about {0.502,0.251}.
			pixOffset += numComponents;
		}
	}

	@Override
	public void toRgbArray(int[][] pixels, int[] rgbPixels) {
		float[] compBuffer = new float[numComponents];
		int len = rgbPixels.length;
		for (int i = 0; i < len; i++) {
			// Planar layout: pixels[j][i] is colorant j of pixel i.
			for (int j = 0; j < numComponents; j++)
				compBuffer[j] = pixels[j][i] / 255f;
			rgbPixels[i] = toRgb(compBuffer);
		}
	}

	@Override
	public int toRgb(float[] components) {
		if (allColorantsNone)
			return TRANSPARENT;

		// Opaque black is kept if the tint transform throws PDFException.
		int rgb = Color.BLACK;
		try {
			float[] result = tintTransform.evaluate(components);
			rgb = baseColorSpace.toRgb(result);
		} catch (PDFException e) {
		}
		return rgb;
	}

	@Override
	public int toRgb(int[] componentBytes) {
		for (int i = 0; i < componentBytes.length; i++) {
			colorBuffer[i] = (float) componentBytes[i] / 255;
		}
		return toRgb(colorBuffer);
	}

}
