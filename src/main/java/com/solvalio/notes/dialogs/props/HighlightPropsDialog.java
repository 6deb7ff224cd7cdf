/*
 * Fills the rows from the annotation in the constructor and writes them back in apply(). The
 * colour and the opacity are stored together as one colour value. The kind row exists only when
 * showChangeForm is set.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Colour and opacity of a text markup annotation, and, when the form may change, its kind:
 * highlight, underline or strike-out.
 */
public class HighlightPropsDialog extends AnnotationPropsDialog {
	private static final String[] KINDS = { "Highlight", "Underline", "StrikeOut" };

	private final ColorChoice color;
	private final SeekBar opacity;
	/**
	 * Not final: it stays null when showChangeForm is false, and apply() tests for that.
	 */
	private Spinner kind;

	public HighlightPropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		color = addColor("color", annot.getColor(), false);
		opacity = addOpacity(annot.getColor());
		if (showChangeForm)
			kind = addChoice("kind", KINDS, annot.getSubtype());
	}

	@Override
	protected void apply() {
		// withOpacity merges the chosen colour with the slider's opacity into the single colour
		// that is stored.
		annot.setColor(withOpacity(color.getColor(), opacity));
		if (kind != null)
			annot.setSubtype((String) kind.getSelectedItem());
	}
}
