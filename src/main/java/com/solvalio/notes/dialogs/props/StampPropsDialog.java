/*
 * Offers only an opacity row, which starts from the stamp's current colour. apply() folds the
 * slider value back into that colour.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.SeekBar;

import com.solvalio.android.pdf.annotations.widget.StampAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The stamp's opacity.
 */
public class StampPropsDialog extends AnnotationPropsDialog {
	private final SeekBar opacity;

	public StampPropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		StampAnnotation stamp = (StampAnnotation) annot;
		opacity = addOpacity(stamp.getColor());
	}

	@Override
	protected void apply() {
		StampAnnotation stamp = (StampAnnotation) annot;
		// With no colour row, the base colour comes from the stamp itself; only its opacity
		// changes.
		stamp.setColor(withOpacity(stamp.getColor(), opacity));
	}
}
