package com.solvalio.android.pdfProcess;

import android.graphics.Color;

/**
 * How a path written into a content stream is painted: ARGB fill and stroke colours (alpha
 * included), line width, dash pattern, blend mode and paint style.
 */
public class PDFPaint {
	public enum Composite {
		MULTIPLY
	}

	public enum Style {
		FILL, STROKE, FILLANDSTROKE
	}

	/**
	 * Colours are ARGB ints as android.graphics.Color packs them; the alpha byte is the opacity.
	 */
	private int fillColor = Color.BLACK;
	private int strokeColor = Color.BLACK;
	private float strokeWidth = 1;
	/**
	 * Null until setDashPattern; the array is kept as passed, not copied.
	 */
	private float[] dashPattern;
	private float dashPhase;
	/**
	 * Null until setComposite; MULTIPLY is the only blend mode there is.
	 */
	private Composite composite;
	private Style style = Style.FILL;

	public PDFPaint() {
	}

	/**
	 * Copies every field, so changes to the copy leave other alone, except through the dash array.
	 */
	public PDFPaint(PDFPaint other) {
		fillColor = other.fillColor;
		strokeColor = other.strokeColor;
		strokeWidth = other.strokeWidth;
		// the same array: the content writer compares dash patterns by reference
		dashPattern = other.dashPattern;
		dashPhase = other.dashPhase;
		composite = other.composite;
		style = other.style;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float[] getDashPattern() {
		return dashPattern;
	}

	public float getDashPhase() {
		return dashPhase;
	}

	public void setDashPattern(float[] dashPattern, float dashPhase) {
		this.dashPattern = dashPattern;
		this.dashPhase = dashPhase;
	}

	public Composite getComposite() {
		return composite;
	}

	public void setComposite(Composite composite) {
		this.composite = composite;
	}

	public Style getStyle() {
		return style;
	}

	public void setStyle(Style style) {
		this.style = style;
	}
}
