/*
 * Pops an angle in degrees and pushes its sine as a Double, so 30 gives about 0.5.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class SinOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.sin(Math.toRadians(op.doubleValue()))));
	}

}
