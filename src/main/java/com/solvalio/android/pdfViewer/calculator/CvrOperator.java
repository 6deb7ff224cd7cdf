/*
 * Pops a number and pushes the same value as a Double, so Integer 7 becomes 7.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class CvrOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(op.doubleValue()));
	}

}
