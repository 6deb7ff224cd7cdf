/*
 * Uses the base class's shape rows without a fill row, then adds two choosers for the line
 * endings. Both choosers are read from and written to the LineAnnotation as a pair.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.Spinner;

import com.solvalio.android.pdf.annotations.widget.LineAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Colour, width, style, opacity and the two line endings of a line annotation.
 */
public class LinePropsDialog extends AnnotationPropsDialog {
	/** The line endings LineAnnotation draws. */
	private static final String[] ENDINGS = { "None", "OpenArrow", "ClosedArrow" };

	private final Spinner startEnding, endEnding;

	public LinePropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		LineAnnotation line = (LineAnnotation) annot;
		addShapeRows(false);
		// Index 0 of getLineEndings is the start and index 1 is the end, the same order
		// setLineEndings takes them in apply().
		startEnding = addChoice("linestart", ENDINGS, line.getLineEndings()[0]);
		endEnding = addChoice("lineend", ENDINGS, line.getLineEndings()[1]);
	}

	@Override
	protected void apply() {
		LineAnnotation line = (LineAnnotation) annot;
		applyShapeRows();
		// The selected items are the ENDINGS strings themselves, passed unchanged to
		// setLineEndings.
		line.setLineEndings((String) startEnding.getSelectedItem(), (String) endEnding.getSelectedItem());
	}
}
