package com.solvalio.android.pdf;

/**
 * Global switches for how pages draw their form fields: highlight editable fields, draw the
 * validity mark on signed signature fields and the "sign here" tag on unsigned ones.
 */
public class PDFRenderHints {
	/**
	 * These are static fields shared by every page and document in the process, so a change
	 * affects all drawing that follows it.
	 */
	private static boolean highlightFields = false;
	private static boolean renderSignatureVerify = true;
	private static boolean renderSignatureTag = true;

	public static void setHighlightFields(boolean highlight) {
		highlightFields = highlight;
	}

	public static boolean isHighlightFields() {
		return highlightFields;
	}

	public static boolean isRenderSignatureVerify() {
		return renderSignatureVerify;
	}

	public static boolean isRenderSignatureTag() {
		return renderSignatureTag;
	}
}
