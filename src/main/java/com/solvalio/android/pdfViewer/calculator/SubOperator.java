/*
 * Pops the subtrahend, then the minuend, and pushes their difference as a Double, so 5 3 gives
 * 2.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class SubOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Double(op2.doubleValue() - op1.doubleValue()));
	}

}
