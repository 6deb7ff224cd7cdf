/*
 * Reads the note's colour, text and opacity into rows when the dialog is built. apply() writes
 * them back, storing the colour and the opacity together as one colour value.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;

import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Colour, text and opacity of a note (text annotation).
 */
public class NotePropsDialog extends AnnotationPropsDialog {
	private final ColorChoice color;
	private final EditText text;
	private final SeekBar opacity;

	public NotePropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		NoteAnnotation note = (NoteAnnotation) annot;
		color = addColor("color", note.getColor(), false);
		text = addText("text", note.getContents(), true);
		// The opacity row starts from the note's current colour, the same value the colour row
		// starts from.
		opacity = addOpacity(note.getColor());
	}

	@Override
	protected void apply() {
		NoteAnnotation note = (NoteAnnotation) annot;
		// Opacity has no field of its own on the note; withOpacity folds it into the stored
		// colour.
		note.setColor(withOpacity(color.getColor(), opacity));
		note.setContents(text.getText().toString());
	}
}
