package com.solvalio.android.pdf.annotations.widget;

/**
 * A link: activating it runs its /A actions or goes to its /Dest (see getActions). It is drawn
 * only from its /AP, if it has one.
 */
public class ActionAnnotation extends AnnotationBase {
	public ActionAnnotation(String subtype) {
		super(subtype);
	}

	/**
	 * This always reports Link, whatever subtype the constructor was given.
	 */
	@Override
	public String getSubtype() {
		return "Link";
	}
}
