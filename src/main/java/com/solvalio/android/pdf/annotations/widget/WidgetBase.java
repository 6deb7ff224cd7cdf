package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

import java.util.Enumeration;

/**
 * Base of the button widgets: check boxes, radio buttons and push buttons. Their state is picked
 * by /AS among the appearance states of /AP.
 */
public abstract class WidgetBase extends WidgetAnnotation {
	public static final String OFF_STATE = "Off";

	private String onValue;

	public WidgetBase(float verticalPosition, AbstractFormField field) {
		super(verticalPosition, field);
		// A new widget is off until loadFromDictionary reads /AS.
		appearanceState = OFF_STATE;
	}

	/**
	 * The name of the widget's on state: the appearance state of /AP /N (else /D) that is not Off.
	 */
	public String getOnValue() {
		// The result is cached once found. With no dictionary, no /AP or a read error it stays
		// null, and the lookup is tried again on the next call.
		if (onValue == null && dictionary != null) {
			try {
				PdfDictionary ap = (PdfDictionary) dictionary.get("AP");
				if (ap != null) {
					onValue = findOnState(ap.get("N"));
					if (onValue == null)
						onValue = findOnState(ap.get("D"));
				}
			} catch (PDFException e) {
			}
		}
		return onValue;
	}

	private static String findOnState(Object states) {
		if (states instanceof PdfDictionary) {
			for (Enumeration keys = ((PdfDictionary) states).keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				// The first key other than Off is taken. When /N holds only Off, /D is tried next.
				if (!OFF_STATE.equals(key))
					return key;
			}
		}
		return null;
	}

	/**
	 * Whether the widget holds an on and an off state.
	 */
	public boolean isCheckable() {
		return true;
	}

	@Override
	protected void loadFromDictionary(PdfDictionary wdic, DocumentContext ctx, ResourceMap resources,
			Destinations dests, float pageHeight) throws PDFException {
		// Without /AS the widget keeps the Off state set by the constructor.
		PdfName as = (PdfName) wdic.get("AS");
		if (as != null)
			appearanceState = as.getName();
	}
}
