/*
 * Pops a procedure and then the Boolean below it, and runs the procedure on the same stack only
 * when that Boolean is true.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class IfOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Procedure proc = (Procedure) operands.pop();
		boolean bValue = ((Boolean) operands.pop()).booleanValue();
		
		if (bValue)
			proc.execute(operands);
	}

}
