package com.solvalio.android.pdfProcess.content;

/**
 * A form XObject of the page resources, by its resource name, that a PageContentWriter draws with
 * "/name Do".
 */
public class AppearanceContent {
	/**
	 * The key of the form XObject in the page resources' /XObject dictionary.
	 */
	public String name;
}
