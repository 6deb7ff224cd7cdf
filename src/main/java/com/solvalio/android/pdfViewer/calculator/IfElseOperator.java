/*
 * Pops the else procedure, then the then procedure, then a Boolean, and runs the first procedure
 * when it is true or the second when it is false, on the same stack.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class IfElseOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Procedure proc2 = (Procedure) operands.pop();
		Procedure proc1 = (Procedure) operands.pop();
		
		boolean bValue = ((Boolean) operands.pop()).booleanValue();
		
		if (bValue)
			proc1.execute(operands);
		else
			proc2.execute(operands);
	}

}
