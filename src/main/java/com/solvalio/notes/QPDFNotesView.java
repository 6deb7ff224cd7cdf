package com.solvalio.notes;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * The viewer in notes mode: the toolbar has the annotation tools, annotations and form fields
 * can be edited, and the document saved and signed.
 */
public class QPDFNotesView extends QPDFViewerView {
	private AnnotDrawingTool drawingTool;
	private boolean clearingTool;

	public QPDFNotesView(Context context) {
		super(context, true);
	}

	/**
	 * Signs the field into a copy of the document, chosen in a save dialog.
	 */
	public void signAndSaveAs(SignatureField field, SigningInformation info) {
		getController().signDocument(field, info);
	}

	public void startDrawingTool(AnnotDrawingTool tool) {
		// Any annotation selection is dropped before the tool takes over.
		clearAnnotationSelection();
		drawingTool = tool;
		getController().setDrawingTool(tool);
	}

	/**
	 * Ends the current tool: its view leaves the pages, the toolbar button is released and
	 * scrolling comes back.
	 */
	public void clearDrawingTool() {
		// A call made while one is running returns at once. The finally block resets the flag even
		// when resetTools throws.
		if (clearingTool)
			return;
		clearingTool = true;
		try {
			getController().resetTools();
			// The tool's view is removed only while it is attached to a parent.
			if (drawingTool != null && drawingTool.getParent() != null)
				((ViewGroup) drawingTool.getParent()).removeView(drawingTool);
			drawingTool = null;
		} finally {
			clearingTool = false;
		}
	}

	public Dialog initAnnotContextDialog(AnnotComponent component) {
		return getController().createContextMenu(component);
	}
}
