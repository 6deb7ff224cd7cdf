/*
 * Pops the divisor, then the dividend, truncates both to int and pushes the integer quotient, so
 * 7.9 2 gives 3; a zero divisor throws ArithmeticException.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class IntDivOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Integer(op2.intValue()/op1.intValue()));
	}

}
