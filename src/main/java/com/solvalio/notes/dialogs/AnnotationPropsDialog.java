/*
 * Builds a scrolling form of labelled rows for editing one annotation, with OK and Cancel buttons
 * kept below it. Subclasses call the add helpers while they build, keep the widgets these return,
 * and read them back in apply(). The shape helpers keep their widgets in fields, so addShapeRows
 * must run before applyShapeRows. Colours are ARGB ints, and opacity is a 0 to 100 slider folded
 * into the alpha byte.
 */
package com.solvalio.notes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.ShapeAnnotation;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.notes.views.colors.ColorSwatchButton;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Arrays;

/**
 * The properties of one annotation as a form. Each subclass adds the rows of its annotation type
 * and writes them back in apply(); OK applies and redraws, Cancel changes nothing.
 */
public abstract class AnnotationPropsDialog extends Dialog {
	/**
	 * Twelve colours, laid out six to a row by ColorChoice.
	 */
	private static final int[] PALETTE = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, Color.rgb(255, 128, 0), Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, Color.rgb(128, 0, 128) };

	/** Border styles offered for shapes and lines, and their dash arrays (null is solid). */
	protected static final String[] DASH_NAMES = { "Solid", "Dashed", "Dotted" };
	/**
	 * Indexed in step with DASH_NAMES; dashOf reads it by spinner position.
	 */
	private static final float[][] DASHES = { null, { 3, 3 }, { 1, 2 } };

	protected final AnnotComponent component;
	protected final AnnotationBase annot;
	protected final boolean showChangeForm;
	private final LinearLayout form;
	/**
	 * Set only by addShapeRows; fill stays null when the shape has no fill row.
	 */
	private ColorChoice stroke, fill;
	private SeekBar width, opacity;
	private Spinner dash;

	/**
	 * A colour chosen from the palette; the swatch at the start of the row shows it.
	 */
	protected class ColorChoice {
		private final ColorSwatchButton current;
		/**
		 * When true, getColor gives Color.TRANSPARENT whatever the swatch holds.
		 */
		private boolean none;

		ColorChoice(String labelKey, int color, boolean allowNone) {
			TableLayout table = new TableLayout(getContext());
			TableRow row = new TableRow(getContext());
			current = new ColorSwatchButton(getContext(), color);
			// Disabled so the swatch only shows the choice and cannot be clicked.
			current.setEnabled(false);
			row.addView(current);
			if (allowNone) {
				ColorSwatchButton noColor = new ColorSwatchButton(getContext());
				noColor.setNoColor();
				noColor.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setNone();
					}
				});
				row.addView(noColor);
			}
			table.addView(row);
			// The first row holds the current swatch (and the no-colour swatch); i % 6 starts new
			// rows at 0 and 6, giving two rows of six palette swatches beneath it.
			for (int i = 0; i < PALETTE.length; i++) {
				if (i % 6 == 0) {
					row = new TableRow(getContext());
					table.addView(row);
				}
				final ColorSwatchButton swatch = new ColorSwatchButton(getContext(), PALETTE[i]);
				swatch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						setColor(swatch.getColor());
					}
				});
				row.addView(swatch);
			}
			// A fully transparent starting colour, such as a fill of 0x00000000, opens as no
			// colour.
			if (allowNone && Color.alpha(color) == 0)
				setNone();
			addRow(labelKey, table);
		}

		void setNone() {
			none = true;
			current.setNoColor();
		}

		void setColor(int color) {
			none = false;
			current.setColor(color);
		}

		/** The chosen colour, opaque, or Color.TRANSPARENT for no colour. */
		public int getColor() {
			// The alpha is forced to 0xff, so 0x80FF0000 gives 0xFFFF0000; opacity is added later
			// by withOpacity.
			return none ? Color.TRANSPARENT : current.getColor() | 0xff000000;
		}
	}

	protected AnnotationPropsDialog(Activity activity, AnnotComponent component, boolean showChangeForm) {
		super(activity);
		// ok() needs the owner activity to show an error.
		setOwnerActivity(activity);
		this.component = component;
		this.annot = component.getAnnot();
		this.showChangeForm = showChangeForm;
		setTitle(LocalizedStrings.getString("properties"));

		form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		int pad = Utils.dpToPx(8, activity);
		form.setPadding(pad, pad, pad, pad);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(form);

		Button ok = new Button(activity);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ok();
			}
		});
		Button cancel = new Button(activity);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 lets the form take only the space left, so the buttons stay
		// on screen.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/**
	 * Writes the form's values to the annotation.
	 */
	protected abstract void apply() throws PDFException;

	private void ok() {
		try {
			// markModified runs only when apply succeeds, but the views are redrawn and the dialog
			// closes either way.
			apply();
			annot.markModified();
		} catch (PDFException e) {
			Utils.showError(getOwnerActivity(), e);
		}
		component.requestLayout();
		component.invalidate();
		component.getPageView().invalidate();
		component.getViewer().redrawScrollView(component.getDirtyRect());
		dismiss();
	}

	protected void addRow(String labelKey, View view) {
		TextView label = new TextView(getContext());
		label.setText(LocalizedStrings.getString(labelKey));
		form.addView(label);
		form.addView(view);
	}

	protected ColorChoice addColor(String labelKey, int color, boolean allowNone) {
		return new ColorChoice(labelKey, color, allowNone);
	}

	protected SeekBar addSlider(String labelKey, int max, int value) {
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(max);
		bar.setProgress(value);
		addRow(labelKey, bar);
		return bar;
	}

	/** A slider of the colour's opacity, 0 to 100. */
	protected SeekBar addOpacity(int color) {
		// An alpha of 128 gives 128 * 100 / 255 = 50.2, rounded to 50.
		return addSlider("opacity", 100, Math.round(Color.alpha(color) * 100 / 255f));
	}

	protected static int withOpacity(int color, SeekBar opacity) {
		// A progress of 50 gives 127.5, rounded to 128, so the alpha byte becomes 0x80.
		return (color & 0x00ffffff) | (Math.round(opacity.getProgress() * 255 / 100f) << 24);
	}

	protected Spinner addChoice(String labelKey, String[] values, String current) {
		Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
		spinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values));
		int i = Arrays.asList(values).indexOf(current);
		// A value not in the list selects the first entry.
		spinner.setSelection(Math.max(0, i));
		addRow(labelKey, spinner);
		return spinner;
	}

	/** A choice of solid or dashed border, from the annotation's dash array. */
	protected Spinner addDash() {
		// Only for ShapeAnnotation types; a dash array matching no entry, or none, shows Solid.
		float[] dash = ((ShapeAnnotation) annot).getBorderDash();
		String current = DASH_NAMES[0];
		for (int i = 1; i < DASHES.length; i++)
			if (Arrays.equals(DASHES[i], dash))
				current = DASH_NAMES[i];
		return addChoice("borderstyle", DASH_NAMES, current);
	}

	protected static float[] dashOf(Spinner dash) {
		// Solid maps to a null dash array.
		return DASHES[dash.getSelectedItemPosition()];
	}

	/**
	 * The rows of a shape or line: colour, fill (for closed shapes), width, border style and
	 * opacity.
	 */
	protected void addShapeRows(boolean withFill) {
		stroke = addColor("color", annot.getColor(), false);
		if (withFill)
			fill = addColor("fillcolor", ((ShapeAnnotation) annot).getInternalColor(), true);
		// The width is rounded to whole units, and the slider goes up to 20.
		width = addSlider("linewidth", 20, Math.round(annot.getBorderWidth()));
		dash = addDash();
		// The slider starts at the stroke colour's alpha and is applied to the fill as well.
		opacity = addOpacity(annot.getColor());
	}

	protected void applyShapeRows() {
		annot.setColor(withOpacity(stroke.getColor(), opacity));
		if (fill != null)
			((ShapeAnnotation) annot).setInternalColor(fill.getColor() == Color.TRANSPARENT ? Color.TRANSPARENT : withOpacity(fill.getColor(), opacity));
		annot.setBorderWidth(width.getProgress());
		((ShapeAnnotation) annot).setBorderDash(dashOf(dash));
	}

	protected EditText addText(String labelKey, String value, boolean multiLine) {
		EditText text = new EditText(getContext());
		text.setSingleLine(!multiLine);
		// A null value shows as an empty box.
		text.setText(value == null ? "" : value);
		addRow(labelKey, text);
		return text;
	}
}
