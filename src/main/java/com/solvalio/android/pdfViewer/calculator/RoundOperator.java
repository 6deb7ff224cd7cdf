/*
 * Pops a number and pushes it rounded to the nearest whole value as a Double, with halves rounded
 * up, so -2.5 gives -2.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class RoundOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.round(op.doubleValue())));
	}

}
