/*
 * Pops a number and pushes its natural logarithm as a Double; zero gives negative infinity and
 * negative inputs give NaN.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class LnOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.log(op.doubleValue())));
	}

}
