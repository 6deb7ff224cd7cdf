/*
 * Pops two numbers and pushes their product as a Double, so Integer 4 and 5 give 20.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class MulOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Double(op1.doubleValue()*op2.doubleValue()));
	}

}
