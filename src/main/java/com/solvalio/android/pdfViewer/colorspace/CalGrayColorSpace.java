/*
 * Converts a one-component calibrated gray value to an opaque Android color. Every path ends in
 * toRgb(float[]), which applies gamma, places the result between black point and white point in
 * XYZ, maps XYZ to sRGB through the shared XYZ_TO_SRGB table and clamps. The int variants first
 * scale 0..255 samples to 0..1.
 */
package com.solvalio.android.pdfViewer.colorspace;

import android.graphics.Color;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.parser.PdfNumbers;

public class CalGrayColorSpace implements ColorSpace {

	double whitePoint[];
	double blackPoint[];
	double gamma;
	
	public CalGrayColorSpace(PdfArray wp, PdfArray bp, PdfObject gamma) throws PDFException {
		
		// Absent WhitePoint or BlackPoint arrays become three zeros, and an absent Gamma becomes
		// 1.0, leaving the input linear.
		whitePoint = ColorSpaceFactory.readDoubleArray(wp, 3, 0.0);
		blackPoint = ColorSpaceFactory.readDoubleArray(bp, 3, 0.0);
		if (gamma == null) {
			this.gamma = 1.0;
		} else {
			this.gamma = PdfNumbers.toDouble(gamma);
		}
	}

	public CalGrayColorSpace(double[] wp, double[] bp, double gamma) {
		
		whitePoint = wp;
		blackPoint = bp;
		this.gamma = gamma;
	}

	@Override
	public int getNumComponents() {
		return 1;
	}
	
	@Override
	public int toRgb(float[]comps) {
		
		// With gamma 2.2 an input of 0.5 becomes about 0.218, which is the fraction of the way
		// from black point to white point.
		double agr = Math.pow(comps[0], gamma);
		
		double xyz[] = {blackPoint[0] + (whitePoint[0] - blackPoint[0]) * agr, 
				blackPoint[1] + (whitePoint[1] - blackPoint[1]) * agr,
				blackPoint[2] + (whitePoint[2] - blackPoint[2]) * agr};
		
		// XYZ to sRGB
		
		double rgb[] = {xyz[0] * XYZ_TO_SRGB[0] + xyz[1] * XYZ_TO_SRGB[3] + xyz[2] * XYZ_TO_SRGB[6],
				xyz[0] * XYZ_TO_SRGB[1] + xyz[1] * XYZ_TO_SRGB[4] + xyz[2] * XYZ_TO_SRGB[7],
				xyz[0] * XYZ_TO_SRGB[2] + xyz[1] * XYZ_TO_SRGB[5] + xyz[2] * XYZ_TO_SRGB[8]};
		
		// The sums above multiply XYZ as a row vector by XYZ_TO_SRGB, read as a row-major 3x3
		// matrix; clamping to 0..1 keeps each channel within 0..255 after scaling.
		double red = Math.max(0.0, Math.min(1.0, rgb[0]));
		double green = Math.max(0.0, Math.min(1.0, rgb[1]));
		double blue = Math.max(0.0, Math.min(1.0, rgb[2]));
		
				
		return Color.argb(255, (int)(red * 255), (int)(green * 255), (int)(blue * 255));
	}
	
	@Override
	public int toRgb(int comps[]) {
		
		float floatComps[] = new float[1];
		
		floatComps[0] = (float)(comps[0] / 255.0);
		
		return toRgb(floatComps);
	}
	
	
	@Override
	public void toRgbArray(int[] comps, int offset, int length, int[] rgb) {
		float[] floatComps = new float[1];
		
		for (int i = 0; i < length; i++) {
			// One sample per pixel, so offset advances by one.
			floatComps[0] = comps[offset] / 255f;
			rgb[i] = toRgb(floatComps);
			offset++;
		}
	}
	
	
	@Override
	public void toRgbArray(int[][] comps, int[] rgb) {
		
		float floatComps[] = new float[1];
				
		for (int i = 0, len = rgb.length; i < len; i++) {
			// comps holds one row per component, and rgb.length sets how many pixels are
			// converted.
			floatComps[0] = comps[0][i]/255f;
			rgb[i] = toRgb(floatComps);
		}	
	}
}
