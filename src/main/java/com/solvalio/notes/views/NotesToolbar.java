/*
 * Adds fourteen icon buttons to the base Toolbar in its constructor, after whatever that
 * constructor puts in. Each button is kept in a final field and handed out by a getter, so other
 * code can attach listeners to the very views on screen. The order of the addView calls, not the
 * order of the fields, sets the order of the children.
 */
package com.solvalio.notes.views;

import android.content.Context;

import com.solvalio.notes.views.icons.CircleIcon;
import com.solvalio.notes.views.icons.FreeHighlightIcon;
import com.solvalio.notes.views.icons.InkIcon;
import com.solvalio.notes.views.icons.LineIcon;
import com.solvalio.notes.views.icons.NewDocIcon;
import com.solvalio.notes.views.icons.NoteIcon;
import com.solvalio.notes.views.icons.SaveIcon;
import com.solvalio.notes.views.icons.SignatureIcon;
import com.solvalio.notes.views.icons.SquareIcon;
import com.solvalio.notes.views.icons.TextCrossOutIcon;
import com.solvalio.notes.views.icons.TextHighlightIcon;
import com.solvalio.notes.views.icons.TextIcon;
import com.solvalio.notes.views.icons.TextUnderlineIcon;
import com.solvalio.notes.views.icons.TypewriterIcon;
import com.solvalio.viewer.views.Toolbar;

/**
 * The toolbar of notes mode: the viewer's buttons, then new document, save and one button per
 * annotation tool. The ToolbarController sets the listeners.
 */
public class NotesToolbar extends Toolbar {
	/**
	 * Each of these fields is assigned exactly once, inside the addView calls of the constructor.
	 */
	private final NewDocIcon ibNewDoc;
	private final SaveIcon ibSave;
	private final SquareIcon ibToolSquare;
	private final CircleIcon ibToolCircle;
	private final LineIcon ibToolLine;
	private final InkIcon ibToolInk;
	private final NoteIcon ibToolNote;
	private final TextIcon ibToolFreetext;
	private final TypewriterIcon ibToolTypewriter;
	private final FreeHighlightIcon ibToolFreeHighlight;
	private final TextHighlightIcon ibToolHighlight;
	private final TextCrossOutIcon ibToolStrikethrough;
	private final TextUnderlineIcon ibToolUnderline;
	private final SignatureIcon ibToolSignature;

	public NotesToolbar(Context context) {
		// The base constructor runs first, so its children come before every button added below.
		super(context);
		addView(ibNewDoc = new NewDocIcon(context));
		addView(ibSave = new SaveIcon(context));
		addView(ibToolSquare = new SquareIcon(context));
		addView(ibToolCircle = new CircleIcon(context));
		addView(ibToolLine = new LineIcon(context));
		addView(ibToolInk = new InkIcon(context));
		addView(ibToolNote = new NoteIcon(context));
		addView(ibToolFreetext = new TextIcon(context));
		addView(ibToolTypewriter = new TypewriterIcon(context));
		addView(ibToolFreeHighlight = new FreeHighlightIcon(context));
		addView(ibToolHighlight = new TextHighlightIcon(context));
		addView(ibToolUnderline = new TextUnderlineIcon(context));
		// Strike-out is added after underline, the reverse of the field order, and the children
		// follow the addView order.
		addView(ibToolStrikethrough = new TextCrossOutIcon(context));
		addView(ibToolSignature = new SignatureIcon(context));
	}

	/**
	 * Like every getter here, this returns the instance made in the constructor, never a new one.
	 */
	public NewDocIcon getIbNewDoc() {
		return ibNewDoc;
	}

	public SaveIcon getIbSave() {
		return ibSave;
	}

	public SquareIcon getIbToolSquare() {
		return ibToolSquare;
	}

	public CircleIcon getIbToolCircle() {
		return ibToolCircle;
	}

	public LineIcon getIbToolLine() {
		return ibToolLine;
	}

	public InkIcon getIbToolInk() {
		return ibToolInk;
	}

	public NoteIcon getIbToolNote() {
		return ibToolNote;
	}

	public TextIcon getIbToolFreetext() {
		return ibToolFreetext;
	}

	public TypewriterIcon getIbToolTypewriter() {
		return ibToolTypewriter;
	}

	public FreeHighlightIcon getIbToolFreeHighlight() {
		return ibToolFreeHighlight;
	}

	public TextHighlightIcon getIbToolHighlight() {
		return ibToolHighlight;
	}

	public TextCrossOutIcon getIbToolStrikethrough() {
		return ibToolStrikethrough;
	}

	public TextUnderlineIcon getIbToolUnderline() {
		return ibToolUnderline;
	}

	public SignatureIcon getIbToolSignature() {
		return ibToolSignature;
	}
}
