/*
 * Peeks at the top operand and pushes a fresh copy; copyOperand rejects anything but Integer,
 * Double or Boolean.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class DupOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Object op = operands.peek();
		operands.push(copyOperand(op));
	}

}
