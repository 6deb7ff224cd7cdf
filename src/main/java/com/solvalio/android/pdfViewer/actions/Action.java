package com.solvalio.android.pdfViewer.actions;

/**
 * An action of a link, a widget or a Next chain, named by the /S entry of its PDF action
 * dictionary.
 */
public abstract class Action {
	/**
	 * Set once by each subclass constructor, e.g. "GoTo" for GotoPageAction.
	 */
	private final String actionType;

	protected Action(String actionType) {
		this.actionType = actionType;
	}

	/**
	 * The PDF name of the action type (the /S entry), never null.
	 */
	public String getActionType() {
		return actionType;
	}
}
