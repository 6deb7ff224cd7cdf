/*
 * Converts three-component calibrated RGB values to opaque Android colors. The constructor keeps
 * only the gamma exponents and the 3x3 matrix, using exponents of 1.0 and the identity matrix when
 * they are absent. toRgb(float[]) raises each component to its gamma, maps the result to XYZ with
 * the matrix, converts XYZ to sRGB, clamps, and applies a 1/2.2 power before scaling to 0..255.
 * The int paths scale 0..255 samples to 0..1 and reuse it.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.parser.PdfNumbers;

public class CalRgbColorSpace implements ColorSpace {
	
	private double matrix[];
	private double gammaExponents[];

	public CalRgbColorSpace(PdfArray wp, PdfArray bp, PdfArray ge, PdfArray mt) throws PDFException {
		gammaExponents = ColorSpaceFactory.readDoubleArray(ge, 3, 1.0);
		if(mt == null) {
			matrix = new double[]{1, 0, 0,
								0, 1, 0,
								0, 0, 1};
		} else {
			matrix = new double[9];
			for(int i = 0; i < 9; i++) {
				// Matrix entries come in groups of three per input component, the order PDF uses
				// for the CalRGB Matrix; exactly nine entries are read.
				matrix[i] = PdfNumbers.toDouble(mt.get(i));
			}
		}
	}

	@Override
	public int getNumComponents() {
		return 3;
	}

	@Override
	public int toRgb(float[] comps) {
		// Gamma is applied in place, so the caller's array holds the adjusted values after the
		// call; the int paths pass their own scratch array.
		comps[0] = (float)Math.pow(comps[0], gammaExponents[0]);
		comps[1] = (float)Math.pow(comps[1], gammaExponents[1]);
		comps[2] = (float)Math.pow(comps[2], gammaExponents[2]);

		// Each XYZ value sums one matrix column, so with the identity matrix xyz equals the
		// gamma-adjusted components.
		double xyz[] = {comps[0] * matrix[0] + comps[1] * matrix[3] + comps[2] * matrix[6],
								   comps[0] * matrix[1] + comps[1] * matrix[4] + comps[2] * matrix[7],
								   comps[0] * matrix[2] + comps[1] * matrix[5] + comps[2] * matrix[8]};
		
		double rgb[] = {xyz[0] * XYZ_TO_SRGB[0] + xyz[1] * XYZ_TO_SRGB[3] + xyz[2] * XYZ_TO_SRGB[6],
				xyz[0] * XYZ_TO_SRGB[1] + xyz[1] * XYZ_TO_SRGB[4] + xyz[2] * XYZ_TO_SRGB[7],
				xyz[0] * XYZ_TO_SRGB[2] + xyz[1] * XYZ_TO_SRGB[5] + xyz[2] * XYZ_TO_SRGB[8]};
		
		double red = Math.max(0.0, Math.min(1.0, rgb[0]));
		double green = Math.max(0.0, Math.min(1.0, rgb[1]));
		double blue = Math.max(0.0, Math.min(1.0, rgb[2]));
		
				
		// The 1/2.2 power brightens mid tones before scaling: a clamped 0.5 gives about 0.73, then
		// 186.
		return Color.argb(255, 
				(int)(Math.pow(red, 1 / 2.2) * 255),
				(int)(Math.pow(green, 1 / 2.2) * 255),
				(int)(Math.pow(blue, 1 / 2.2) * 255));
	}

	@Override
	public int toRgb(int[] comps) {
		float floatComps[] = new float[3];
		floatComps[0] = (float)(comps[0] / 255.0);
		floatComps[1] = (float)(comps[1] / 255.0);
		floatComps[2] = (float)(comps[2] / 255.0);		
		
		return toRgb(floatComps);		
	}

	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgbArray) {
		float[] floatComps = new float[3];
		for (int i = 0; i < length; i++) {
			floatComps[0] = comps[offset]/255f;
			floatComps[1] = comps[offset + 1]/255f;
			floatComps[2] = comps[offset + 2]/255f;
			rgbArray[i] = toRgb(floatComps);
			// Pixels are interleaved, so the read position moves three values per output pixel.
			offset += 3;
		}
	}

	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		float floatComps[] = new float[3];
		// comps holds one row per component; rgb.length sets how many pixels are converted.
		for (int i = 0, len = rgb.length; i < len; i++) {
			floatComps[0] = comps[0][i]/255f;
			floatComps[1] = comps[1][i]/255f;
			floatComps[2] = comps[2][i]/255f;
			rgb[i] = toRgb(floatComps);
		}
	}

	/**
	 * Every component spans 0..1 regardless of index.
	 */
	public float getMaxValue(int nIndex) {
		return 1.f;
	}

	public String getName(int index) {
		
		return "CalRGB";
	}

	public float getMinValue(int nIndex) {
		return 0.0f;
	}

}
