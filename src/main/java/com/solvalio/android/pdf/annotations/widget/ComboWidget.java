/*
 * Combo-box form widget. On screen it draws the inherited choice-widget look, then adds a grey
 * embossed button with a black down arrow at the right edge. Into the page content it writes the
 * field's value as text, preferring the display value when one is set. Loading from the dictionary
 * keeps only the /AS appearance state before calling updateForDocument.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.WidgetCombo;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.form.data.ComboBoxField;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.parser.PdfNumbers;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

public class ComboWidget extends ChoiceWidget implements WidgetCombo {

	public ComboWidget(float verticalPosition, AbstractFormField field) {
		super(verticalPosition, field);
	}

	@Override
	public void drawCanvas(Canvas canvas, boolean selected) {
		super.drawCanvas(canvas, selected);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		paint.setMaskFilter(new EmbossMaskFilter(new float[] {
				1, 1, 1
		}, .9f, 1, 1));
				
		float w = 16;
		// The button is 16 wide and sits 2 units in from the right, top and bottom edges, so a
		// 100-wide rectangle gets a button spanning x 82 to 98.
		float bx = getRectangle().width() - w - 2;
		
		canvas.drawRect(bx, 2, getRectangle().width() - 2, getRectangle().height() - 2, paint);
		// Cleared so that the arrow is drawn flat, without the emboss.
		paint.setMaskFilter(null);
		
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		// Draw triangle arrow
		Path arrow = new Path();
		float aw = 6;
		// The arrow is 6 wide and centred in the button, so with the example above ax = 82 + 5 =
		// 87. Its tip is 6 units below its top edge on a y-down canvas, so it points down.
		float ax = bx + (w - aw)/2;
		arrow.moveTo(ax, getRectangle().height()/2 - 3);
		arrow.lineTo(ax+6, getRectangle().height()/2 - 3);
		arrow.lineTo(w/2 + bx, getRectangle().height()/2 + 3);
		arrow.lineTo(ax, getRectangle().height()/2 - 3);
		canvas.drawPath(arrow, paint);		
	}

	@Override
	protected void drawContent(PageContentWriter contentWriter, RenderContext renderContext) throws PDFException {
		String txt = ((ComboBoxField) getField()).getValue();
		String dispVal = ((ComboBoxField) getField()).getDisplayValue(txt);
		// The raw value is kept when the display value normalises to empty.
		if (!PdfNumbers.isEmpty(PdfNumbers.normalize(dispVal))) {
			txt = dispVal;
		}

		writeTextAppearance(txt);
	}

	/**
	 * Gets the form field linked to this widget
	 */
	public ComboBoxField getFormField() {
		return (ComboBoxField) field;
	}

	@Override
	protected void loadFromDictionary(PdfDictionary wdic, DocumentContext ctx, ResourceMap resources, Destinations dests, float pageheight) throws PDFException {
		PdfName as = (PdfName) wdic.get("AS");
		if (as != null) {
			appearanceState = as.getName();
		}
		updateForDocument(null, false);
	}
}
