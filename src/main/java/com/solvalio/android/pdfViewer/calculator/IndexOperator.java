/*
 * Pops an index n and pushes a copy of the operand n places below the top of the remaining stack,
 * so 0 index duplicates the top and a b c 2 index pushes a.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class IndexOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op = (Number) operands.pop();
		
		int stackSize = operands.size();
		// Indexes from 0 up to the remaining size minus one are accepted; larger ones raise
		// PDFException.
		if (op.intValue() >= stackSize)
			throw new PDFException("Postscript stack underflow on 'index'.");
		
		Object obj = operands.get(stackSize - op.intValue() - 1);
		if (obj instanceof Integer) {
			Integer intObj = (Integer)obj;
			operands.push(new Integer(intObj.intValue()));
		} else if (obj instanceof Double) {
			Double doubleObj = (Double)obj;
			operands.push(new Double(doubleObj.doubleValue()));
		} else if (obj instanceof Boolean) {
			Boolean boolObj = (Boolean)obj;
			operands.push(new Boolean(boolObj.booleanValue()));
		}  else if (obj instanceof Number) {
			double doubleObj = ((Number)obj).doubleValue();
			operands.push(new Double(doubleObj));
		} else
			throw new PDFException("Unable to duplicate PS operand: " + obj);

	}

}
