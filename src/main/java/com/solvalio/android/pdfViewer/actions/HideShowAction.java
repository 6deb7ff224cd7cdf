package com.solvalio.android.pdfViewer.actions;

/**
 * Hides or shows the annotations of a form field.
 */
public class HideShowAction extends Action {
	private final String fieldName;
	/**
	 * True hides the field's annotations, false shows them again.
	 */
	private final boolean hide;

	public HideShowAction(String fieldName, boolean hide) {
		super("Hide");
		this.fieldName = fieldName;
		this.hide = hide;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isHide() {
		return hide;
	}
}
