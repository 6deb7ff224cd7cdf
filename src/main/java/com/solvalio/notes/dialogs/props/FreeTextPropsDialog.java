/*
 * Reads a FreeTextAnnotation's current values into the base dialog's rows in the constructor, and
 * writes them back in apply(). Each row's widget is kept in a field so that apply() can read it
 * later. The cast of annot assumes the component holds a free text annotation.
 */
package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.solvalio.android.pdf.annotations.widget.FreeTextAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Font size and colour, background, border width, alignment and text of a free text annotation.
 */
public class FreeTextPropsDialog extends AnnotationPropsDialog {
	/** In the order of the /Q values: 0 left, 1 centred, 2 right. */
	private static final String[] ALIGNMENTS = { "Left", "Center", "Right" };

	private final SeekBar size, borderWidth;
	private final ColorChoice textColor, fill;
	private final Spinner alignment;
	private final EditText text;

	public FreeTextPropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		FreeTextAnnotation ft = (FreeTextAnnotation) annot;
		size = addSlider("fontsize", 72, Math.round(ft.getFontSize()));
		textColor = addColor("textcolor", ft.getTextColor(), false);
		fill = addColor("fillcolor", ft.getColor(), true);
		borderWidth = addSlider("linewidth", 20, Math.round(ft.getBorderWidth()));
		// Clamping keeps the index inside the array: a stored value of 5 selects "Right", and -1
		// selects "Left".
		alignment = addChoice("alignment", ALIGNMENTS, ALIGNMENTS[Math.max(0, Math.min(2, ft.getAlignment()))]);
		text = addText("text", ft.getContents(), true);
	}

	@Override
	protected void apply() {
		FreeTextAnnotation ft = (FreeTextAnnotation) annot;
		// The slider can rest at 0; max(1, ...) keeps the font size at 1 or more.
		ft.setTextStyle(Math.max(1, size.getProgress()), textColor.getColor());
		ft.setColor(fill.getColor());
		ft.setBorderWidth(borderWidth.getProgress());
		// The spinner position is the alignment value itself, because ALIGNMENTS is listed in /Q
		// order.
		ft.setAlignment(alignment.getSelectedItemPosition());
		ft.setContents(text.getText().toString());
	}
}
