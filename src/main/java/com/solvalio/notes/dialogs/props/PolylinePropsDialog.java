package com.solvalio.notes.dialogs.props;

import android.app.Activity;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Colour, width, style and opacity of an open polygon (a polyline), which has no fill.
 */
public class PolylinePropsDialog extends AnnotationPropsDialog {

	public PolylinePropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		// false: no fill row, as a polyline has no interior.
		addShapeRows(false);
	}

	@Override
	protected void apply() {
		// Writes back the rows addShapeRows added.
		applyShapeRows();
	}
}
