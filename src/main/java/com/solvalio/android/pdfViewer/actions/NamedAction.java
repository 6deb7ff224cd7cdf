package com.solvalio.android.pdfViewer.actions;

/**
 * A predefined viewer action such as NextPage, by its name.
 */
public class NamedAction extends Action {
	/**
	 * Only the name is kept, e.g. NextPage; nothing runs it here.
	 */
	private final String actionName;

	public NamedAction(String actionName) {
		super("Named");
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}
}
