/*
 * Pops two numbers and pushes their sum as a Double, so Integer 2 and 3 give 5.0 rather than an
 * Integer.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class AddOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		operands.push(new Double(op1.doubleValue()+op2.doubleValue()));
	}

}
