/*
 * Pops a number and pushes its square root as a Double; a negative input gives NaN.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class SqrtOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.sqrt(op.doubleValue())));
	}

}
