package com.solvalio.android.pdf.annotations.widget;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.form.data.AbstractFormField;
import com.solvalio.android.pdf.form.data.TextFormField;
import com.solvalio.android.pdf.parser.ContentBuilder;
import com.solvalio.android.pdfProcess.content.PageContentWriter;
import com.solvalio.android.pdfProcess.content.RenderContext;
import com.solvalio.android.pdfViewer.fonts.PdfFont;
import com.solvalio.android.pdfViewer.render.FontContext;

import java.util.Arrays;

/**
 * Widget of a text field. A changed value is written into its normal appearance stream: on one
 * line, wrapped on several lines (Multiline), masked (Password) or spread over equal cells (Comb).
 */
public class TextFieldWidget extends WidgetAnnotation {
	/** Ff bits, counted from 1: 14 Password, 25 Comb. */
	private static final int PASSWORD_FLAG = 1 << 13, COMB_FLAG = 1 << 24;

	public TextFieldWidget(float verticalPosition, AbstractFormField field) {
		super(verticalPosition, field);
	}

	/**
	 * The text field of this widget.
	 */
	public TextFormField getTextField() {
		return (TextFormField) getField();
	}

	@Override
	protected void drawContent(PageContentWriter contentWriter, RenderContext renderContext) throws PDFException {
		writeTextAppearance(getTextField().getValue());
	}

	@Override
	protected void appendTextContent(ContentBuilder sb, String text, float width, float height) {
		int flags = getTextField().getFlags();
		if ((flags & PASSWORD_FLAG) != 0) {
			// Every character becomes '*', so the masked text keeps the value's length.
			char[] mask = new char[text.length()];
			Arrays.fill(mask, '*');
			text = new String(mask);
		}

		PdfFont font = getFont();
		FontContext fontContext = new FontContext();
		// Comb layout needs a positive MaxLen; with MaxLen 0 the text falls through to the other
		// layouts.
		if ((flags & COMB_FLAG) != 0 && getMaxLength() > 0) {
			// Each character is centred in its own cell of width / MaxLen.
			float cell = width / getMaxLength();
			float y = (height - font.getAscent() + font.getDescent()) / 2;
			float x = 0;
			// Characters past MaxLen are not shown.
			for (int i = 0; i < text.length() && i < getMaxLength(); i++) {
				float cw = (float) font.getStringWidth(new char[] { text.charAt(i) }, fontContext);
				float cx = i * cell + (cell - cw) / 2;
				// Td is relative, so each move is the distance from the previous character's
				// start. With a cell of 10 and equal widths, every move after the first is 10.
				// Only the first move sets y.
				sb.append("\n" + NUMBER_FORMAT.format(cx - x) + " " + NUMBER_FORMAT.format(i == 0 ? y : 0) + " Td");
				appendShowText(sb, text.substring(i, i + 1));
				x = cx;
			}
		} else if (getTextField().isMultiLine()) {
			// Lines are broken at line ends and wrapped at spaces, from the top down.
			float leading = font.getAscent() - font.getDescent();
			// The first line starts 2 units in and one ascent below a 2-unit top margin; later
			// lines move by 0 and -leading from it.
			float x = 2;
			float y = height - 2 - font.getAscent();
			// The -1 limit keeps empty lines, so a blank line still moves down.
			for (String paragraph : text.split("\r\n|\r|\n", -1)) {
				String line = "";
				for (String word : paragraph.split(" ", -1)) {
					String candidate = line.length() == 0 ? word : line + " " + word;
					// A word too wide for an empty line is still put on that line and never split.
					if (line.length() > 0 && font.getStringWidth(candidate.toCharArray(), fontContext) > width - 4) {
						appendLine(sb, line, x, y);
						x = 0;
						y = -leading;
						candidate = word;
					}
					line = candidate;
				}
				appendLine(sb, line, x, y);
				x = 0;
				y = -leading;
			}
		} else {
			super.appendTextContent(sb, text, width, height);
		}
	}

	private static void appendLine(ContentBuilder sb, String line, float dx, float dy) {
		sb.append("\n" + NUMBER_FORMAT.format(dx) + " " + NUMBER_FORMAT.format(dy) + " Td");
		appendShowText(sb, line);
	}
}
