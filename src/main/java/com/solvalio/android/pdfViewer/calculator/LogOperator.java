/*
 * Pops a number and pushes its base-10 logarithm, computed as ln(x)/ln(10), so 100 gives about
 * 2.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class LogOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.log(op.doubleValue())/Math.log(10)));
	}

}
