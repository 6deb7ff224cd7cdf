package com.solvalio.android.pdf;

/**
 * A change made to a document: its type, the index of the page it concerns and the object it
 * concerns (the annotation added or deleted).
 */
public class DocumentEvent {
	/**
	 * The type codes are not consecutive, so compare them with these constants, not by range.
	 */
	public static final int PAGE_REMOVED = 4;
	public static final int ANNOTATION_ADDED = 8;
	public static final int ANNOTATION_DELETED = 10;

	private final int eventType;
	private final int pageIndex;
	/**
	 * This is typed as Object, and callers cast it according to the event type.
	 */
	private final Object object;

	public DocumentEvent(int eventType, int pageIndex, Object object) {
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	public int getEventType() {
		return eventType;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public Object getObject() {
		return object;
	}
}
