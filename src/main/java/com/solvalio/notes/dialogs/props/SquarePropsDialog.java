package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Border colour, fill (or none), border width and style, and opacity of a square annotation.
 */
public class SquarePropsDialog extends AnnotationPropsDialog {

	public SquarePropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		// true adds the fill row, since the square has an interior.
		addShapeRows(true);
	}

	@Override
	protected void apply() {
		// Writes back the rows addShapeRows added.
		applyShapeRows();
	}
}
