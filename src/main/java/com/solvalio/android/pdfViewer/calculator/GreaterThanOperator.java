/*
 * Pops two operands and pushes Boolean.TRUE when the lower one is greater than the top one, so 3 2
 * gives true.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class GreaterThanOperator extends Operator {

	@Override
	@SuppressWarnings("unchecked")
	public void execute(Stack operands) throws PDFException {
		Comparable op1 = (Comparable) operands.pop();
		Comparable op2 = (Comparable) operands.pop();
		
		// Numbers of different classes, such as Integer 3 and Double 2.5, are compared as doubles
		// because compareTo between them would throw ClassCastException; operands of the same
		// class use compareTo.
		if (op2 instanceof Number && op1 instanceof Number && !op2.getClass().equals(op1.getClass())) {
			if(((Number)op2).doubleValue()>((Number)op1).doubleValue())
				operands.push(Boolean.TRUE);
			else
				operands.push(Boolean.FALSE);
		} else {
			if(op2.compareTo(op1)>0)
				operands.push(Boolean.TRUE);
			else
				operands.push(Boolean.FALSE);
		}

	}

}
