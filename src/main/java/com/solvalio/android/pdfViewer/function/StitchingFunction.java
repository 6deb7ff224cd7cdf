/*
 * Evaluates a stitching function. The Bounds array decides which sub-function covers the first
 * input. That input is rescaled from its sub-interval onto the matching Encode pair, and the
 * chosen sub-function's output is returned unchanged. Sub-functions are built once in the
 * constructor through the shared FunctionFactory.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.util.Vector;

public class StitchingFunction extends PdfFunction {

	private static final String FUNCTIONS_KEY = "Functions";
	private static final String BOUNDS_KEY = "Bounds";
	private static final String ENCODE_KEY = "Encode";
	private Vector subFunctions;
	private double[] bounds;
	private double[] encode;

	public StitchingFunction(PdfDictionary d, FunctionFactory factory)
			throws PDFException {
		super(d);
		subFunctions = new Vector();
		// Assume range and domain given correctly
		// function array
		PdfArray functions = (PdfArray) d.get(FUNCTIONS_KEY);
		for (int i = 0; i < functions.size(); i++) {
			subFunctions.add(factory.getFunction(functions.get(i)));
		}
		// Bounds array
		PdfArray array = (PdfArray) d.get(BOUNDS_KEY);
		bounds = new double[array.size()];
		for (int i = 0; i < array.size(); i++) {
			bounds[i] = PdfNumbers.toDouble(array.get(i));
		}
		// Encode array
		array = (PdfArray) d.get(ENCODE_KEY);
		encode = new double[array.size()];
		for (int i = 0; i < array.size(); i++) {
			encode[i] = PdfNumbers.toDouble(array.get(i));
		}
	}

	@Override
	public float[] evaluate(float[] sample) throws PDFException {
		// determine which partition
		double min = domain[0][0];
		double max = domain[0][1];
		int i = 0;
		// Finds the first bound above the input. Its index picks the sub-function, and the bounds
		// on either side, or the domain ends, delimit the sub-interval.
		for (i = 0; i < bounds.length; i++) {
			if (sample[0] < bounds[i]) {
				max = bounds[i];
				break;
			} else
				min = bounds[i];
		}
		// Example: Domain 0..1, Bounds {0.5}, Encode {0 1 0 1} and input 0.75 pick i = 1 and d =
		// 0.5, so sub-function 1 receives 0.5.
		double d = (sample[0] - min) / (max - min);
		double encodeMin = encode[i * 2];
		double encodeMax = encode[i * 2 + 1];
		double mappedValue = encodeMin + d * (encodeMax - encodeMin);

		PdfFunction f = (PdfFunction) subFunctions.get(i);
		float[] mapped = { (float) mappedValue };
		return f.evaluate(mapped);
	}
}
