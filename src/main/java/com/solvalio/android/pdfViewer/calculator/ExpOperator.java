/*
 * Pops the exponent, then the base, and pushes base raised to exponent as a Double, so 2 3 gives
 * 8.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class ExpOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Double(Math.pow(op2.doubleValue(), op1.doubleValue())));
	}

}
