/*
 * Provides the base type for the stack operators of a small PostScript-style calculator, together
 * with a registry from token names to operator instances. The static table is filled once when the
 * class loads, and getOperator hands back the shared instance for a name. Each subclass pops its
 * inputs from the Stack passed to execute and pushes its results onto the same Stack, so operators
 * chain through that stack alone. copyOperand gives the operators that duplicate values a fresh
 * copy of an Integer, Double or Boolean.
 */
package com.solvalio.android.pdfViewer.calculator;

import com.solvalio.android.pdf.PDFException;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A base class for all postscript operators
 */
public abstract class Operator {
	
	/**
	 * Token names that the lookup table maps to operator instances.
	 */
	public static final String ABS = "abs";
	public static final String ADD = "add";
	public static final String ATAN = "atan";
	public static final String CEILING = "ceiling";
	public static final String CVI = "cvi";
	public static final String CVR = "cvr";
	public static final String DIV = "div";
	public static final String DUP = "dup";
	public static final String EXCH = "exch";
	public static final String EXP = "exp";
	public static final String FLOOR = "floor";
	public static final String IDIV = "idiv";
	public static final String LN = "ln";
	public static final String LOG = "log";
	public static final String MOD = "mod";
	public static final String MUL = "mul";
	public static final String NEG = "neg";
	public static final String ROUND = "round";
	public static final String SIN = "sin";
	public static final String SQRT = "sqrt";
	public static final String SUB = "sub";
	public static final String TRUNCATE = "truncate";
	public static final String COS = "cos";
	public static final String COPY = "copy";
	public static final String INDEX = "index";
	public static final String ROLL = "roll";
	/**
	 * The brace tokens have constants but no table entry, so getOperator returns null for them.
	 */
	public static final String CLOSE_BRACE = "}";
	public static final String OPEN_BRACE = "{";
	public static final String GT = "gt";
	public static final String LT = "lt";
	public static final String IF = "if";
	public static final String IFELSE = "ifelse";
	public static final String POP = "pop";
	
	/**
	 * One shared instance per name, created when the class loads and reused for every lookup.
	 */
	private static Hashtable OPERATORS = new Hashtable();
	
	static {
		OPERATORS.put(ABS, new AbsOperator());
		OPERATORS.put(ADD, new AddOperator());
		OPERATORS.put(ATAN, new AtanOperator());
		OPERATORS.put(COS, new CosOperator());
		OPERATORS.put(CEILING, new CeilingOperator());
		// cvi is mapped to CviOperator and not to the TruncateOperator used for truncate.
		OPERATORS.put(CVI, new CviOperator());
		OPERATORS.put(CVR, new CvrOperator());
		OPERATORS.put(DIV, new DivOperator());
		OPERATORS.put(DUP, new DupOperator());
		OPERATORS.put(EXCH, new ExchOperator());
		OPERATORS.put(EXP, new ExpOperator());
		OPERATORS.put(FLOOR, new FloorOperator());
		OPERATORS.put(IDIV, new IntDivOperator());
		OPERATORS.put(LN, new LnOperator());
		OPERATORS.put(LOG, new LogOperator());
		OPERATORS.put(MOD, new ModOperator());
		OPERATORS.put(MUL, new MulOperator());
		OPERATORS.put(NEG, new NegOperator());
		OPERATORS.put(ROUND, new RoundOperator());
		OPERATORS.put(SIN, new SinOperator());
		OPERATORS.put(SQRT, new SqrtOperator());
		OPERATORS.put(SUB, new SubOperator());
		OPERATORS.put(TRUNCATE, new TruncateOperator());
		OPERATORS.put(INDEX, new IndexOperator());
		OPERATORS.put(ROLL, new RollOperator());
		OPERATORS.put(POP, new PopOperator());
		OPERATORS.put(COPY, new CopyOperator());
		OPERATORS.put(GT, new GreaterThanOperator());
		OPERATORS.put(LT, new LessThanOperator());
		OPERATORS.put(IF, new IfOperator());
		OPERATORS.put(IFELSE, new IfElseOperator());
	}
	
	/**
	 * Returns the registered instance, or null for a name that is not in the table; a null name
	 * makes Hashtable throw NullPointerException.
	 */
	public static Operator getOperator(String operatorName){
		return ((Operator) OPERATORS.get(operatorName));
	}
	
	/**
	 * this method execute an operator
	 * @param operands the operand stack
	 * @throws PDFException 
	 */
	public abstract void execute(Stack operands)throws PDFException;

	/**
	 * Duplicate an operand
	 * 
	 * @param op the operand to duplicate
	 * @return a new object with the same value
	 * @throws PDFException if the operand cannot be duplicated
	 */
	protected Object copyOperand(Object op) throws PDFException {
		// Each call returns a new wrapper holding the same value; any other type, such as a
		// Procedure or a Float, raises PDFException.
		Object retVal;
		if (op instanceof Integer) {
			Integer intObj = (Integer)op;
			retVal = new Integer(intObj.intValue());
		} else if (op instanceof Double) {
			Double doubleObj = (Double)op;
			retVal = new Double(doubleObj.doubleValue());
		} else if (op instanceof Boolean) {
			Boolean boolObj = (Boolean)op;
			retVal = new Boolean(boolObj.booleanValue());
		} else
			throw new PDFException("Unable to duplicate PS operand: " + op);
		
		return retVal;
	}
	
}
