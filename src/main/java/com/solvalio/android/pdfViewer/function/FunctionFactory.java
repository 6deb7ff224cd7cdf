/*
 * Builds PdfFunction objects from function dictionaries by reading FunctionType and picking the
 * matching subclass. Types 0 and 4 must be streams, and any other type throws PDFException. A
 * Hashtable cache keyed by the dictionary lets repeated lookups return the same instance.
 * StitchingFunction receives this factory, so its sub-functions share that cache.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.IndirectReference;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.util.Hashtable;

/**
 * Factory class for building PdfFunctions
 */
public class FunctionFactory {
	private static final int TYPE_SAMPLED = 0;
	private static final String FUNCTION_TYPE_KEY = "FunctionType";
	private static final int TYPE_POSTSCRIPT = 4;
	private static final int TYPE_STITCHING = 3;
	private static final int TYPE_EXPONENTIAL = 2;
	/**
	 * Filled only for IndirectReference inputs, though every call looks in it first.
	 */
	private Hashtable cache = new Hashtable();

	public FunctionFactory() {
	}

	private PdfFunction createFunction(PdfDictionary function)
			throws PDFException {
		PdfFunction pdfFunction;
		int type = PdfNumbers.toInt(function.get(FUNCTION_TYPE_KEY));
		if (type == TYPE_SAMPLED)
			pdfFunction = new SampledFunction((PdfStream) function);
		else if (type == TYPE_EXPONENTIAL)
			pdfFunction = new ExponentialFunction(function);
		else if (type == TYPE_STITCHING)
			pdfFunction = new StitchingFunction(function, this);
		else if (type == TYPE_POSTSCRIPT)
			pdfFunction = new PostScriptFunction((PdfStream) function);
		else
			throw new PDFException("Unable to handle functions of type " + type);
		return pdfFunction;
	}

	/**
	 * This method is the sole entry for the factory to return an Function
	 * instance. The decision of which subclass to instantiate is based on the
	 * function type.
	 */
	public PdfFunction getFunction(PdfObject function) throws PDFException {
		PdfDictionary dict = (PdfDictionary) function;
		PdfFunction f = (PdfFunction) cache.get(dict);
		if (f == null) {
			f = createFunction(dict);
			// Direct dictionaries are rebuilt on each call; only indirect ones are stored for
			// reuse.
			if (function instanceof IndirectReference) {
				cache.put(dict, f);
			}
		}
		return f;

	}
}
