package com.solvalio.android.util;

import com.solvalio.viewer.cache.Utils;

/**
 * Holds an outline item: its title and the destination page index, tree
 * level, rotation and zoom.
 */
public class PageItem {
	protected int index;
	protected int level;
	protected float zoom;
	protected String title;
	protected int rotation;

	/** 
	 * Constructs an un-named Outline tree entry with the specific level and zero-based destination page index. 
	 
	 * @param destPageIndex
	 *            zero-based page index
	 * @param level
	 * 			specify the tree view level
	 * @param rotation
	 * 			the rotation
	 * @param zoom
	 * 			the zoom value for the destination
	 */
	public PageItem(int destPageIndex, int level, int rotation, float zoom) {
		// The title starts as an empty string rather than null.
		this.title = "";// $NON-NLS-1$
		this.index = destPageIndex;
		this.level = level;
		this.rotation = rotation;
		this.zoom = zoom;
	}
	
	
	public PageItem(String title, int destPageIndex, int level, int rotation, float zoom) {
		this.title = title;
		this.index = destPageIndex;
		this.level = level;
		this.rotation = rotation;
		this.zoom = zoom;
	}

	/**
	 * Returns the page zoom
	 * 
	 * @return the zoom
	 */
	public float getZoom() {
		return zoom;
	}
	
	

	/**
	 * Sets the title of the outline item
	 * 
	 * @param title The title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	
	/**
	 * Returns the rotation
	 * 
	 * @return the rotation
	 */
	public int getRotation() {
		return rotation;
	}		

	
	/**
	 * Returns the level of this outline item
	 * 
	 * @return the tree level
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * Returns the page number this pageItem points to 
	 * 
	 * @return the zero-based page index
	 */
	public int getIndex() {
		return index;
	}

	/** return this PageItem's String information **/
	@Override
	public String toString() {
		// A blank title is shown as a one-based page label, so index 0 reads Page 1.
		return Utils.isBlank(title) ? "Page " + (index + 1) : title; //$NON-NLS-1$
	}
	
	
}
