/*
 * Pops a Number and pushes its ceiling as a Double: 2.1 gives 3.0, -2.1 gives -2.0.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class CeilingOperator extends Operator {

	@Override
	public void execute(Stack s) throws PDFException {
		
		Number num = (Number)s.pop();
		s.push(new Double(Math.ceil(num.doubleValue())));
	}

}
