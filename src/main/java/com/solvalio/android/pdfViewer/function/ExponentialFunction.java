/*
 * Evaluates a PDF exponential function. The first input is clamped to its domain, raised to N and
 * blended between the C0 and C1 arrays for each output. The result is then clamped to Range if one
 * is given. C0 and C1 are optional and default to 0 and 1 per output.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;

public class ExponentialFunction extends PdfFunction {

	private static final String C0_KEY = "C0";
	private static final String N_KEY = "N";
	private static final String C1_KEY = "C1";
	private double exponent;
	private double[] c0Values;
	private double[] c1Values;

	public ExponentialFunction(PdfDictionary dictionary) throws PDFException {
		super(dictionary);
		exponent = PdfNumbers.toDouble(dictionary.get(N_KEY));

		PdfArray array = (PdfArray) dictionary.get(C0_KEY);
		if (array != null) {
			c0Values = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				c0Values[i] = PdfNumbers.toDouble(array.get(i));
			}
		}

		array = (PdfArray) dictionary.get(C1_KEY);
		if (array != null) {
			c1Values = new double[array.size()];
			for (int i = 0; i < array.size(); i++) {
				c1Values[i] = PdfNumbers.toDouble(array.get(i));
			}
		}
	}

	@Override
	public float[] evaluate(float[] sample) throws PDFException {
		float[] evalSample = new float[sample.length];
		// clamp the input to the domain
		for (int i = 0; i < sample.length; i++) {
			evalSample[i] = Math.min(Math.max(sample[i], domain[i][0]),
					domain[i][1]);
		}

		// Find range size
		int rangeSize = 1;
		// The output count comes from the Range pairs, else from C0, else from C1, else it is one.
		if (range != null)
			rangeSize = range.length;
		else if (c0Values != null)
			rangeSize = c0Values.length;
		else if (c1Values != null)
			rangeSize = c1Values.length;

		float[] results = new float[rangeSize];
		for (int i = 0; i < rangeSize; i++) {
			double c0 = 0;
			if (c0Values != null && c0Values.length > i)
				c0 = c0Values[i];
			double c1 = 1;
			if (c1Values != null && c1Values.length > i)
				c1 = c1Values[i];
			// Only evalSample[0] is used; for example C0 {0}, C1 {1}, N 2 and input 0.5 give 0.25.
			results[i] = (float) (c0 + (c1 - c0) * Math.pow(evalSample[0],
					exponent));
		}
		// range.length equals results.length here, because the output count was taken from Range.
		if (range != null) {
			for (int i = 0; i < range.length; i++) {
				results[i] = Math.min(Math.max(results[i], range[i][0]),
						range[i][1]);

			}
		}
		return results;
	}

}
