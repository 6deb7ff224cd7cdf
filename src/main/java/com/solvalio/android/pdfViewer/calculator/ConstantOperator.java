/*
 * Holds one value given at construction and pushes that same object onto the stack on every
 * execute.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class ConstantOperator extends Operator {

	private Object value;
		
	public ConstantOperator(Object obj) {
		
		value = obj;
	}
	@Override
	public void execute(Stack s) throws PDFException {

		s.push(value);
	}
}
