package com.solvalio.android.pdf.annotations.widget;

/**
 * An annotation of a kind with no class of its own: drawn from its /AP into the page, never
 * edited.
 */
public class RenderedAnnotation extends AnnotationBase {
	/**
	 * Adds no behaviour of its own to AnnotationBase.
	 */
	public RenderedAnnotation(String subtype) {
		super(subtype);
	}
}
