package com.solvalio.notes.views.annotcomps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.EditText;

import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * A selected annotation that the page stops drawing while the component draws it, so that it
 * can change live; a long press on it opens the annotation's context menu.
 */
public abstract class AnnotComponentHideable extends AnnotComponent {

	public AnnotComponentHideable(AnnotationBase annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	/**
	 * The matrix from the annotation's picture (origin at the rectangle's upper left corner, y
	 * down, page units) to pixels of the page view.
	 */
	protected Matrix getAnnotMatrix() {
		// Page space to page view pixels at the current zoom.
		Matrix m = Utils.pageToView(m_PageView.getPage(), getViewer().getCurrentScale());
		m.preTranslate(m_Annot.getRectangle().left, m_Annot.getRectangle().bottom);
		// Picture point (x, y) lands on page point (left + x, bottom - y); with left 100 and
		// bottom 700, (10, 20) goes to (110, 680).
		m.preScale(1, -1);
		return m;
	}

	/**
	 * Draws the annotation as the page would, with a change of place (in page view pixels) after
	 * it.
	 */
	protected void drawAnnotation(Canvas canvas, Matrix change) {
		RectF loc = getScreenLocation();
		int save = canvas.save();
		// loc is in the parent's coordinates and includes the page view's left, so this moves the
		// origin back to the page view's corner.
		canvas.translate(m_PageView.getLeft() - loc.left, -loc.top);
		// concat applies the last matrix to points first: picture to page view pixels, then the
		// change, then the canvas.
		canvas.concat(change);
		canvas.concat(getAnnotMatrix());
		m_Annot.paint(canvas, false);
		// Undoes all three transforms, so drawing after this is in the component's own
		// coordinates.
		canvas.restoreToCount(save);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Identity: without a drag the annotation is drawn where it is.
		drawAnnotation(canvas, new Matrix());
	}

	/**
	 * Edits the annotation's text (its comment); OK stores it, Cancel changes nothing.
	 */
	@Override
	public void showNote() {
		final EditText text = new EditText(getContext());
		String contents = m_Annot.getContents();
		// A missing comment shows as an empty field.
		text.setText(contents == null ? "" : contents);
		// Cancel has no listener, so it closes with no change.
		new AlertDialog.Builder(getContext()).setView(text).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_Annot.setContents(text.getText().toString());
						// Marks the annotation as changed, then redraws the component and the page
						// view under it.
						m_Annot.markModified();
						invalidate();
						m_PageView.invalidate();
					}
				}).show();
	}
}
