/*
 * Pops the divisor, then the dividend, truncates both to int and pushes the remainder as an
 * Integer with the sign of the dividend, so -7 3 gives -1.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class ModOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Integer(op2.intValue() % op1.intValue()));
	}

}
