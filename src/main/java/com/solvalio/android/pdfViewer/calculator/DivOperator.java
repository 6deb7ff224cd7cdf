/*
 * Pops the divisor, then the dividend, and pushes their floating-point quotient, so 7 2 gives 3.5;
 * a zero divisor gives infinity or NaN instead of an exception.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class DivOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Double(op2.doubleValue()/op1.doubleValue()));
	}

}
