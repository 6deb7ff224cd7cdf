/*
 * Parses a PostScript calculator stream once into a tree of Procedure objects, then evaluates that
 * tree on a stack for each call. Braces open and close nested procedures, names become Operators,
 * and numbers or booleans become constants. evaluate pushes the clamped inputs and runs the root
 * procedure. Whatever remains on the stack becomes the outputs, clamped to Range.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfStream;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdf.parser.PdfTokenParser;
import com.solvalio.android.pdf.parser.PeekableInputStream;
import com.solvalio.android.pdfViewer.calculator.ConstantOperator;
import com.solvalio.android.pdfViewer.calculator.Operator;
import com.solvalio.android.pdfViewer.calculator.Procedure;

import java.io.ByteArrayInputStream;
import java.util.Stack;

public class PostScriptFunction extends PdfFunction {

	/**
	 * Set to the first procedure that processToken returns; for a stream starting with '{' that is
	 * the outermost braced procedure.
	 */
	private Procedure root;

	public PostScriptFunction(PdfStream stream) throws PDFException {
		super(stream);
		// Unnamed holder above the outermost braces, so the closing '}' has a parent to attach to.
		Procedure currentProcedure = new Procedure(null);
		byte[] data = stream.getStreamData();
		// Use a PdfTokenParser to get components
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		PeekableInputStream pis = new PeekableInputStream(bais);
		PdfTokenParser parser = new PdfTokenParser();
		Object token = parser.readObject(pis);
		while (!(token instanceof PdfTokenParser.EndOfInput)) {
			currentProcedure = processToken(token, currentProcedure);
			if (root == null)
				root = currentProcedure;
			token = parser.readObject(pis);
		}
	}

	public Procedure processToken(Object token, Procedure currentProcedure)
			throws PDFException {
		if (token instanceof String) {
			if (PdfNumbers.keyEquals(token, "{")) {
				currentProcedure = new Procedure(currentProcedure);
			} else if (PdfNumbers.keyEquals(token, "}")) {
				// A finished procedure is added to its parent as a ConstantOperator, and parsing
				// then continues in the parent.
				if (currentProcedure.getParent() != null)
					currentProcedure.getParent().addOperator(
							new ConstantOperator(currentProcedure));
				currentProcedure = currentProcedure.getParent();
			} else {
				// Unknown names throw PDFException rather than being skipped.
				Operator o = Operator.getOperator((String) token);
				if (o == null) {
					throw new PDFException("Unrecognized postscript command: "
							+ token);
				}
				currentProcedure.addOperator(o);
			}
		} else if (token instanceof Integer || token instanceof Double
				|| token instanceof Boolean) {
			currentProcedure.addOperator(new ConstantOperator(token));
		} else
			throw new PDFException("Unrecognized postscript token: " + token);
		return currentProcedure;
	}

	@Override
	public float[] evaluate(float[] sample) throws PDFException {
		float[] evaluatedInput = new float[sample.length];
		// clamp values to domains
		for (int i = 0; i < sample.length; i++) {
			evaluatedInput[i] = Math.min(Math.max(sample[i], domain[i][0]),
					domain[i][1]);
		}
		Stack<Object> stack = new Stack<Object>();
		// Inputs are pushed in order, so the last input ends up on top.
		for (int i = 0; i < sample.length; i++) {
			stack.push(new Double(evaluatedInput[i]));
		}
		root.execute(stack);
		float[] results = new float[stack.size()];
		// Popping fills results from the end, so the stack bottom lands in results[0]; Range needs
		// at least as many pairs as there are values left on the stack.
		int counter = stack.size() - 1;
		while (stack.size() > 0) {
			results[counter] = PdfNumbers.toFloat(stack.pop());
			results[counter] = Math.min(
					Math.max(results[counter], range[counter][0]),
					range[counter][1]);
			counter--;
		}
		return results;
	}
}
