/*
 * Keeps three slots that all start as the same object: original never changes after construction,
 * while value and current are changed independently by their setters.
 */
package com.solvalio.android.pdf.annotations.support;

public class ValueHolder {
	private Object value, current, original;
	
	public ValueHolder(Object original){
		this.value = original;
		this.current = original;
		this.original = original;
	}
	
	public Object getValue(){
		return value;
	}
	
	public void setCurrent(Object value){
		this.current = value;
	}
	
	public Object getCurrent(){
		return current;
	}
	
	public void setValue(Object value){
		this.value = value;
	}
	
	public Object getOriginal(){
		return original;
	}
}
