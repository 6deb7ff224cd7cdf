package com.solvalio.notes.dialogs.props;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.solvalio.android.pdf.annotations.widget.FreeTextAnnotation;
import com.solvalio.notes.dialogs.AnnotationPropsDialog;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Font, size, text colour, border, fill, alignment and text of a free text annotation.
 */
public class FreeTextPropsDialog extends AnnotationPropsDialog {
	private static final String[] FONTS = { "Helvetica", "Times-Roman", "Courier" };
	/** In the order of the /Q values: 0 left, 1 centred, 2 right. */
	private static final String[] ALIGNMENTS = { "Left", "Center", "Right" };

	private final Spinner font, alignment;
	private final SeekBar size, borderWidth;
	private final ColorChoice textColor, borderColor, fill;
	private final EditText text;

	public FreeTextPropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity, component, showChangeForm);
		FreeTextAnnotation ft = (FreeTextAnnotation) annot;
		font = addChoice("font", FONTS, ft.getFontName());
		size = addSlider("fontsize", 72, Math.round(ft.getFontSize()));
		textColor = addColor("textcolor", ft.getTextColor(), false);
		borderColor = addColor("color", ft.getColor(), false);
		borderWidth = addSlider("linewidth", 20, Math.round(ft.getBorderWidth()));
		fill = addColor("fillcolor", ft.getFillColor(), true);
		alignment = addChoice("alignment", ALIGNMENTS, ALIGNMENTS[Math.max(0, Math.min(2, ft.getAlignment()))]);
		text = addText("text", ft.getContents(), true);
	}

	@Override
	protected void apply() {
		FreeTextAnnotation ft = (FreeTextAnnotation) annot;
		ft.setFont((String) font.getSelectedItem(), Math.max(1, size.getProgress()));
		ft.setTextColor(textColor.getColor());
		ft.setColor(borderColor.getColor());
		ft.setBorderWidth(borderWidth.getProgress());
		ft.setFillColor(fill.getColor());
		ft.setAlignment(alignment.getSelectedItemPosition());
		ft.setContents(text.getText().toString());
	}
}
