/*
 * Pops a number and pushes its integer part as an Integer, dropping the fraction toward zero, so
 * -2.7 gives -2.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class TruncateOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		operands.push(new Integer(op.intValue()));
	}

}
