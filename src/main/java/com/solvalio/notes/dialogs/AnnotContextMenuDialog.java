package com.solvalio.notes.dialogs;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.util.LocalizedStrings;
import com.solvalio.notes.QPDFNotesView;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The menu of a long-pressed annotation: its properties (for types that have them), its note,
 * and delete.
 */
public class AnnotContextMenuDialog extends Dialog {
	private final QPDFNotesView viewer;
	private final AnnotComponent component;
	private final LinearLayout list;

	public AnnotContextMenuDialog(QPDFNotesView viewer, final AnnotComponent component) {
		super(viewer.getContext());
		this.viewer = viewer;
		this.component = component;
		list = new LinearLayout(getContext());
		list.setOrientation(LinearLayout.VERTICAL);
		setContentView(list);

		// The change of form is offered here (for text markup: highlight, underline, strike-out).
		final AnnotationPropsDialog props = viewer.getController().createPropsDialog(component, true);
		// The properties entry appears only when the controller gives a dialog for this annotation
		// type.
		if (props != null) {
			addEntry("properties", new Runnable() {
				public void run() {
					props.show();
				}
			});
		}
		addEntry("note", new Runnable() {
			public void run() {
				component.showNote();
			}
		});
		addEntry("delete", new Runnable() {
			public void run() {
				delete();
			}
		});
	}

	private void addEntry(String labelKey, final Runnable action) {
		Button entry = new Button(getContext());
		entry.setText(LocalizedStrings.getString(labelKey));
		entry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The menu is dismissed before the action runs, so it is gone before the next
				// dialog or note shows.
				dismiss();
				action.run();
			}
		});
		list.addView(entry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Removes the annotation from its page; the page view hears of it through the document.
	 */
	private void delete() {
		// The selection is cleared before removal, so it does not hold the annotation being
		// removed.
		viewer.clearAnnotationSelection();
		try {
			component.getPageView().getPage().removeAnnotation(component.getAnnot());
		} catch (PDFException e) {
			// On failure the error is shown; the menu is already closed.
			Utils.showError(viewer.getActivity(), e);
		}
	}
}
