package com.solvalio.android.pdfViewer.render;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * Stores geometry information for a page, as well as provides a convenient API for accessing it.
 */
public class PageGeometry {
	
	/**
	 * The page object which this geometry belongs to.
	 */
	private PDFPage page;
	
	/**
	 * The dimensions for this page.
	 */
	private double[] values;
	
	/**
	 * Creates a page geometry object.
	 * 
	 * @param page
	 * 			The page which this geometry belongs to.
	 * 
	 * @param values
	 * 			The array of dimension values.
	 */
	public PageGeometry(PDFPage page, double[] values){
		this.page = page;
		// The array is stored as given, not copied. It needs at least four entries: index 0 is
		// read as left, 1 as width and 3 as bottom.
		this.values = values;
	}
	
	/**
	 * Returns the y position of the bottom coordinate of the page.
	 * 
	 * @return
	 * 			The y position of the bottom coordinate of the page.
	 */
	public double getBottom(){
		return values[3];
	}
	
	/**
	 * Returns the y position adjusted for the page rotation.
	 * 
	 * @return
	 * 			The y position adjusted for the page rotation, or 0 for a rotation
	 * 			that is not a multiple of 90.
	 */
	public int getRotatedY(){
		// A left value of exactly 0 takes y from values[2]. Any other left value takes y from
		// values[1], the same entry getWidth reads.
		double y = (getLeft() == 0) ? values[2] : values[1];
		int rotation = page.getPageRotation();
		
		//Adjust y to take page rotation into account
		while(rotation < 0)//Rotation may be specified as negative
			rotation += 360;
		// Multiples of 360, including 0, are matched first, and 270 is tested before 180 and 90.
		// So -90, which the loop above raises to 270, uses the crop box right edge.
		if(rotation % 360 == 0){
			return (int)(page.getCropBox().bottom - y);
		} else if(rotation % 270 == 0){
			return (int)(page.getCropBox().right - y); 
		} else if(rotation % 180 == 0){
			return (int)(y - page.getCropBox().top);
		} else if(rotation % 90 == 0){
			return (int)(y - page.getCropBox().left); 
		}
		// Rotations that are not a multiple of 90, such as 45, give 0.
		return 0;
	}
	
	/**
	 * Returns the x position of the left coordinate of the page.
	 * 
	 * @return
	 * 			The x position of the left coordinate of the page.
	 */
	public double getLeft(){
		return values[0];
	}
	
	/**
	 * Returns the page object which this geometry belongs to.
	 * 
	 * @return
	 * 			The page object.
	 */
	public PDFPage getPage(){
		return page;
	}
	
	/**
	 * Returns the width of the page.
	 * 
	 * @return
	 * 			The width of the page.
	 */
	public int getWidth(){
		return (int)values[1];
	}
}
