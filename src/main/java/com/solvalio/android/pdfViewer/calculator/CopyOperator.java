/*
 * Pops a count n, removes the top n operands and pushes them back twice in their original order,
 * so 1 2 3 with count 2 becomes 1 2 3 2 3.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;
import java.util.Vector;

public class CopyOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		
		Object tmp = operands.pop();
		// Only an Integer count is accepted, so a Double 2.0 raises PDFException; a count of 0
		// leaves the stack unchanged.
		if(tmp instanceof Integer) {
			Integer operand = (Integer)tmp;
			Vector tmpStack = new Vector();
			
			for(int i=0; i<operand.intValue(); i++)
				tmpStack.add(operands.pop());
			
			for(int i=0; i<2; i++) 
				for(int j=operand.intValue()-1; j>=0; j--)
					operands.push(copyOperand(tmpStack.get(j)));
		} else
			throw new PDFException("Unsupported postscript copy operation.");
				
	}

}
