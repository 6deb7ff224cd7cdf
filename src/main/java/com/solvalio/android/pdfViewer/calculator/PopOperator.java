/*
 * Discards the top operand; on an empty stack Stack.pop throws EmptyStackException.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class PopOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		operands.pop();
	}

}
