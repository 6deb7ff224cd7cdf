package com.solvalio.viewer.controller;

import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

/**
 * Holds the annotation components shown over the pages (the overlays of the ScrollViewWrapper)
 * and the selected ones among them. Both lists exist from the start, since the content view may
 * scroll before any document is loaded.
 */
public class ScrollHandler {
	private final PdfViewController controller;
	private final Vector<AnnotComponent> annotComponents = new Vector<AnnotComponent>();
	private final Vector<AnnotComponent> selectedComponents = new Vector<AnnotComponent>();

	public ScrollHandler(PdfViewController controller) {
		this.controller = controller;
	}

	public Vector<AnnotComponent> getSelectedComponents() {
		return selectedComponents;
	}

	public Vector<AnnotComponent> getAnnotComponents() {
		return annotComponents;
	}

	/**
	 * Shows the component over its page and makes it the selection.
	 */
	public void select(AnnotComponent component) {
		// A selected component is also an overlay, so both lists and the scroll view gain it
		// together.
		annotComponents.add(component);
		selectedComponents.add(component);
		controller.getScrollView().addView(component);
		// The page redraws, so it stops drawing the annotation that the component now draws.
		component.getPageView().invalidate();
	}

	/**
	 * Removes every selected component from the overlays; returns true if there was any.
	 */
	public boolean clearSelection() {
		boolean any = !selectedComponents.isEmpty();
		// A copy is walked, so changes to the selection while views are removed cannot disturb the
		// loop.
		for (AnnotComponent c : new Vector<AnnotComponent>(selectedComponents)) {
			annotComponents.remove(c);
			controller.getScrollView().removeView(c);
			// The page redraws, so it draws the annotation again itself.
			c.getPageView().invalidate();
		}
		selectedComponents.clear();
		return any;
	}

	/**
	 * True while a selected hideable component draws this annotation itself, so the page must not.
	 */
	public boolean isDrawnByComponent(Annotation annot) {
		for (AnnotComponent c : selectedComponents) {
			// Matched by identity, not equals.
			if (c instanceof AnnotComponentHideable && c.getAnnot() == annot)
				return true;
		}
		return false;
	}
}
