/*
 * Popup annotation whose only field is the open flag, which is set by the constructor, by setOpen
 * or by the /Open entry when loading. It writes no page content. drawCanvas paints only a picture
 * already held in drawingPicture, because getDrawingPicture returns that field without building
 * one.
 */
package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Popup;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.render.DocumentContext;
import com.solvalio.android.pdfViewer.render.ResourceMap;

public class PopupAnnotation extends AnnotationBase implements Popup {
	
	private boolean open = false;

	public PopupAnnotation(float verticalPosition) {
		super(verticalPosition);		
		// New popups start white and printable, and their flags keep them fixed under zoom and
		// rotation.
		setColor(Color.WHITE);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}
	
	public PopupAnnotation(boolean isOpen) {
		// Delegates to the position constructor so that the defaults above apply before the flag
		// is set; the position is 0.
		this(0F);
		setOpen(isOpen);
	}

	@Override
	public void drawCanvas(Canvas canvas, boolean selected) {
		if (getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}		
	}
	
	@Override
	public void drawContent(PageContentWriter contentWriter,
			RenderContext renderContext) {
	}	
	
	@Override
	protected void loadFromDictionary(PdfDictionary adict, DocumentContext ctx, ResourceMap resources, Destinations dests,
			float pageheight) throws PDFException {
		PdfBoolean open = (PdfBoolean) adict.get("Open");
		// A missing /Open leaves the flag as it was, which is false for a new instance.
		if (open != null) {
			this.open = open.booleanValue();
		}
	}

	@Override
	public Picture getDrawingPicture() {
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Popup";
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public String getTypeName() {
		return "Sticky note";
	}

	public void clearState() {
	}

	@Override
	public void setOpen(boolean isOpen) {
		open = isOpen;
		
	}
}
