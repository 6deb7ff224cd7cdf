/*
 * Pops one number and pushes its absolute value as a Double, so Integer -3 becomes 3.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class AbsOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.abs(op.doubleValue())));
	}

}
