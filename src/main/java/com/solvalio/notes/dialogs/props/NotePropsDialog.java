package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.solvalio.android.pdf.annotations.widget.NoteAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Icon, colour, text and opacity of a note (text annotation).
 */
public class NotePropsDialog extends AnnotationPropsDialog {
	/** The note icons of ISO 32000 (12.5.6.4). */
	private static final String[] ICONS = { "Note", "Comment", "Key", "Help", "NewParagraph", "Paragraph", "Insert" };

	private final Spinner icon;
	private final ColorChoice color;
	private final EditText text;
	private final SeekBar opacity;

	public NotePropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		NoteAnnotation note = (NoteAnnotation) annot;
		icon = addChoice("icon", ICONS, getName("Name", "Note"));
		color = addColor("color", note.getColor(), false);
		text = addText("text", note.getContents(), true);
		opacity = addOpacity(note.getColor());
	}

	@Override
	protected void apply() {
		NoteAnnotation note = (NoteAnnotation) annot;
		setName("Name", (String) icon.getSelectedItem());
		note.setColor(withOpacity(color.getColor(), opacity));
		note.setContents(text.getText().toString());
	}
}
