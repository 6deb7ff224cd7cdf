/*
 * Turns a radio button or check box widget on when tapped, then repaints the widget and the other
 * widgets in its radio group, since the group's other buttons may look different afterwards.
 * showEditor chooses the new value, setFieldValue writes it through the field type that matches
 * the widget, and updateWidget builds the area to repaint.
 */
package com.solvalio.notes.views.annotcomps.formfields;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.widget.AnnotationBase;
import com.solvalio.android.pdf.annotations.widget.CheckBoxWidget;
import com.solvalio.android.pdf.annotations.widget.RadioButtonWidget;
import com.solvalio.android.pdf.annotations.widget.WidgetBase;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.RadioButtonGroupControl;
import com.solvalio.viewer.cache.Utils;
import com.solvalio.viewer.views.PDFPageView;

import java.util.Vector;

public class RadioButtonComponent extends FormComponent {

	public RadioButtonComponent(AnnotationBase annot, PDFPageView pageview) {
		super(annot, pageview);
	}

	/**
	 * Maps a widget's PDF rectangle to the screen, widens it by BUFFER on each side and shifts it
	 * down by the page view's top. Fractional edges are truncated to int.
	 */
	private Rect toScreenRect(AnnotationBase annot) {
		RectF r = new RectF(annot.getRectangle());
		convPdfToScreen(r);
		r.set(r.left - BUFFER, r.top - BUFFER, r.right + BUFFER, r.bottom + BUFFER);
		r.offset(0, getPageView().getTop());
		return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
	}

	private WidgetBase getWidgetAnnot() {
		return (WidgetBase) m_Annot;
	}

	private void setFieldValue(String value) {
		try {
			// Any other widget type is left unchanged.
			if (m_Annot instanceof CheckBoxWidget) {
				((AbstractFormField)getWidgetAnnot().getField()).setValue(value);
			} else if (m_Annot instanceof RadioButtonWidget) {
				((RadioButtonGroupControl)getWidgetAnnot().getField()).setValue(value);
			}
		} catch (PDFException pdfExc) {
			Utils.showError(getViewer().getActivity(), pdfExc);
		}
	}

	@Override
	protected void showEditor() {
		if (getWidgetAnnot() == null) {
			return;
		}
		
		String onValue = getWidgetAnnot().getOnValue();

		// A radio button that is already on stays on; only a check box goes back to "Off".
		if (!getWidgetAnnot().getAppearanceState().equals(onValue)) {
			setFieldValue(onValue);
		} else if (m_Annot instanceof CheckBoxWidget) {
			// a checked check box is toggled off
			setFieldValue("Off");
		}

		updateWidget();
	}

	@Override
	public void updateWidget() {
		if (m_Annot instanceof RadioButtonWidget) {
			Vector widgets = getWidgetAnnot().getField().getWidgets();
			// Starting from an empty Rect, union grows the area to cover every other widget in the
			// group. The component's own widget is repainted by super.updateWidget.
			Rect dirty = new Rect();
			for (RadioButtonWidget widget : (Vector<RadioButtonWidget>) widgets) {
				if (widget != m_Annot) { // skip this component's own widget
					dirty.union(toScreenRect(widget));
				}
			}
			getViewer().redrawScrollView(dirty); // redraw the other widgets of the group
		}
		super.updateWidget();
	}

}
