/*
 * Mutable pair holding any value together with an int index.
 */
package com.solvalio.viewer.cache;

public class IndexedObject {
	public Object value;
	public int index;
	
	public IndexedObject(Object value, int index){
		this.value = value;
		this.index = index;
	}
}
