package com.solvalio.android.pdf.annotations.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.support.NoteIcon;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;

/**
 * A sticky note (Text annotation): an icon of fixed size whose text is /Contents and whose /Name,
 * /Open and /Popup stay as loaded. It is drawn
 * from its /AP when it has one, else with the note icon in its colour.
 */
public class NoteAnnotation extends AnnotationBase {
	public NoteAnnotation(String subtype) {
		super(subtype);
		// A new note is yellow, printable, and neither zoomed nor rotated with the page.
		setColor(Color.YELLOW);
		setPrintable(true);
		setNoZoom(true);
		setNoRotate(true);
	}

	@Override
	public Picture getDrawingPicture() {
		// The base picture is used when there is one; only otherwise is the note icon recorded.
		if (super.getDrawingPicture() == null) {
			NoteIcon icon = NoteIcon.DEFAULT;
			drawingPicture = new Picture();
			// The recording is 2 units larger than the icon in each direction.
			Canvas c = drawingPicture.beginRecording(icon.getWidth() + 2, icon.getHeight() + 2);
			icon.draw(c, 0, 0, Color.BLACK, getColor(), true);
			drawingPicture.endRecording();
		}
		return drawingPicture;
	}

	@Override
	public void saveToDictionary(PdfDictionary d) throws PDFException {
		super.saveToDictionary(d);
		// /Name is written only when missing, so a loaded icon name is kept.
		if (d.get("Name") == null) {
			d.put("Name", new PdfName("Note"));
		}
	}

	@Override
	public String getSubtype() {
		return "Text";
	}

	@Override
	public String getTypeName() {
		return "Note";
	}
}
