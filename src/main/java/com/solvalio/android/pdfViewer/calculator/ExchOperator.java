/*
 * Swaps the two topmost operands of any type, so 1 2 becomes 2 1.
 */
package com.solvalio.android.pdfViewer.calculator;

import java.util.Stack;

public class ExchOperator extends Operator {

	@Override
	public void execute(Stack operands) {
		Object op1 = operands.pop();
		Object op2 = operands.pop();
		
		operands.push(op1);
		operands.push(op2);
	}

}
