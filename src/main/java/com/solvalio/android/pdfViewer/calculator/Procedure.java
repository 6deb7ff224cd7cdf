/*
 * Holds operators in the order they are added, and execute runs each of them in turn on the given
 * stack, so later operators see earlier results.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Stack;
import java.util.Vector;

public class Procedure {

	private Vector operators = new Vector();
	/**
	 * Only stored and returned by getParent; execute does not use it.
	 */
	private Procedure parent;
	
	public Procedure(Procedure parent) {
		this.parent = parent;
	}
	
	public Procedure getParent() {
		return parent;
	}
	
	public void addOperator(Operator op) {
		operators.add(op);
	}
	

	@SuppressWarnings("unchecked")
	public void execute(Stack operands) throws PDFException {
		for(int i = 0; i < operators.size(); i++) {
			Operator cmd = (Operator)operators.get(i);
			cmd.execute(operands);
		}
	}
}
