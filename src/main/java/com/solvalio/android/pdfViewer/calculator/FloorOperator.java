/*
 * Pops a number and pushes the largest whole value not above it, as a Double, so -1.5 gives -2.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class FloorOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Double(Math.floor(op.doubleValue())));
	}

}
