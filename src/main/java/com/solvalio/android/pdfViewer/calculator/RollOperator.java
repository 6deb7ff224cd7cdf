/*
 * Pops a shift j and a count n, then rotates the top n operands by j places, so a b c 3 1 roll
 * gives c a b and a b c 3 -1 roll gives b c a.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class RollOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		int j = ((Number)operands.pop()).intValue();
		int n = ((Number)operands.pop()).intValue();
		int stackSize = operands.size();
		// A count above the remaining stack size raises PDFException.
		if (n > stackSize)
			throw new PDFException("Postscript stack underflow on 'roll'.");
		
		if (j > 0) {
			for (int i=0; i<j; i++) {
				Object obj = operands.pop();
				operands.insertElementAt(obj, stackSize-n);
			}
		} else {
			for (int i=0; i>j; i--) {
				Object obj = operands.get(stackSize-n);
				operands.removeElementAt(stackSize-n);
				operands.push(obj);
			}
		}
	}

}
