/*
 * Base for PDF functions. The constructor parses the required Domain and the optional Range arrays
 * into [min, max] pairs. Subclasses use these pairs to clamp inputs and outputs in evaluate.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;

public abstract class PdfFunction {

	private static final String DOMAIN_KEY = "Domain";
	private static final String RANGE_KEY = "Range";
	protected float[][] domain;
	/**
	 * Null when the dictionary has no Range entry.
	 */
	protected float[][] range;

	public PdfFunction(PdfDictionary dictionary) throws PDFException {
		PdfArray array = (PdfArray) dictionary.get(DOMAIN_KEY);
		// Domain must be present; a flat array {0 1 0 2} becomes {{0,1},{0,2}}.
		domain = new float[array.size() / 2][2];
		for (int i = 0; i < array.size(); i += 2) {
			domain[i / 2][0] = PdfNumbers.toFloat(array.get(i));
			domain[i / 2][1] = PdfNumbers.toFloat(array.get(i + 1));
		}
		range = parseRanges((PdfArray) dictionary.get(RANGE_KEY));
	}

	/**
	 * Clamps in place; ranges needs at least sample.length pairs.
	 */
	protected void clampToRanges(float[] sample, float[][] ranges) {
		for (int i = 0; i < sample.length; i++) {
			sample[i] = Math.max(sample[i], ranges[i][0]);
			sample[i] = Math.min(sample[i], ranges[i][1]);
		}

	}

	public abstract float[] evaluate(float[] sample) throws PDFException;

	/**
	 * Pairs values the same way as Domain, but returns null for an absent array so callers can
	 * fall back to a default.
	 */
	protected float[][] parseRanges(PdfArray array) throws PDFException {
		float[][] newRange = null;

		if (array != null) {
			newRange = new float[array.size() / 2][2];
			for (int i = 0; i < array.size(); i += 2) {
				newRange[i / 2][0] = PdfNumbers.toFloat(array.get(i));
				newRange[i / 2][1] = PdfNumbers.toFloat(array.get(i + 1));
			}
		}
		return newRange;
	}

}
