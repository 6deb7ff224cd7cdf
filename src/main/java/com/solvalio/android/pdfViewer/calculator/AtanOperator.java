package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;

public class AtanOperator extends Operator {

	@Override
	public void execute(Stack operands) throws PDFException {
		Number op1 = (Number) operands.pop();
		Number op2 = (Number) operands.pop();
		// The x value is on top and y below it; the result is in degrees from 0 to 360, for
		// example 0 1 gives 0.0 and -1 1 gives 315.0.
		operands.push(new Double((Math.toDegrees(Math.atan2(op2.doubleValue(), op1.doubleValue())) + 360) % 360));
	}

}
