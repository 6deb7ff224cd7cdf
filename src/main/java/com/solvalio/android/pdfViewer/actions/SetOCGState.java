package com.solvalio.android.pdfViewer.actions;

import java.util.Vector;

/**
 * Turns optional content groups on, off or over, as a run of sequences each naming a state and the
 * groups (PdfLayers) it applies to.
 */
public class SetOCGState extends Action {
	/**
	 * The state of a Sequence; these match the PDF names ON, OFF and Toggle.
	 */
	public static final int OCG_ACTION_ON = 0;
	public static final int OCG_ACTION_OFF = 1;
	public static final int OCG_ACTION_TOGGLE = 2;

	/**
	 * A raw Vector of Sequence objects, kept in order and not copied.
	 */
	private final Vector sequences;

	public SetOCGState(Vector sequences) {
		super("SetOCGState");
		this.sequences = sequences;
	}

	public static class Sequence {
		private final int state;
		/**
		 * A raw Vector of the groups (PdfLayers) this state is set on.
		 */
		private final Vector groups;

		public Sequence(int state, Vector groups) {
			this.state = state;
			this.groups = groups;
		}
	}
}
