/*
 * Pops a Number and pushes its intValue as an Integer, truncating toward zero: -3.7 gives -3.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class CviOperator extends Operator {
	
	@Override
	public void execute(Stack s) throws PDFException {
		
		Number num = (Number)s.pop();
		s.push(new Integer(num.intValue()));		
	}

}
