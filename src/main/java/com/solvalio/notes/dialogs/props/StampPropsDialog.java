package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.solvalio.android.pdf.annotations.widget.StampAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The stamp's name (one of the standard stamps) and its opacity.
 */
public class StampPropsDialog extends AnnotationPropsDialog {
	/** The stamp names of ISO 32000 (12.5.6.12). */
	private static final String[] NAMES = { "Approved", "Experimental", "NotApproved", "AsIs", "Expired", "NotForPublicRelease", "Confidential", "Final",
			"Sold", "Departmental", "ForComment", "TopSecret", "Draft", "ForPublicRelease" };

	private final Spinner name;
	private final SeekBar opacity;

	public StampPropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		StampAnnotation stamp = (StampAnnotation) annot;
		name = addChoice("stamp", NAMES, getName("Name", "Draft"));
		opacity = addOpacity(stamp.getColor());
	}

	@Override
	protected void apply() {
		StampAnnotation stamp = (StampAnnotation) annot;
		setName("Name", (String) name.getSelectedItem());
		stamp.setColor(withOpacity(stamp.getColor(), opacity));
	}
}
