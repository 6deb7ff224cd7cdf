package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

/**
 * Hosts the scrolling content view (child 0) and, above it, the overlays: annotation components,
 * placed over their annotation as the content scrolls, and drawing tools, which cover the whole
 * wrapper.
 */
public class ScrollViewWrapper extends FrameLayout {

	public ScrollViewWrapper(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() == 0) {
			setMeasuredDimension(0, 0);
			return;
		}
		// The content view gets at most the room of the wrapper, so a small document stays
		// centred in the viewer.
		View content = getChildAt(0);
		content.measure(atMost(widthMeasureSpec), atMost(heightMeasureSpec));
		int w = content.getMeasuredWidth(), h = content.getMeasuredHeight();
		setMeasuredDimension(w, h);

		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AnnotComponent) {
				RectF r = ((AnnotComponent) child).getScreenLocation();
				child.measure(MeasureSpec.makeMeasureSpec(Math.round(r.width()), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.round(r.height()), MeasureSpec.EXACTLY));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}
	}

	private static int atMost(int spec) {
		if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED)
			return spec;
		return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(spec), MeasureSpec.AT_MOST);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() == 0)
			return;
		View content = getChildAt(0);
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());

		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AnnotComponent) {
				// The screen location is in page container space on x and relative to the page
				// top on y; the content view's scroll moves it on screen.
				AnnotComponent c = (AnnotComponent) child;
				View pc = (View) c.getPageView().getParent();
				RectF loc = c.getScreenLocation();
				int left = Math.round(loc.left) + (pc == null ? 0 : pc.getLeft()) - content.getScrollX();
				int top = Math.round(loc.top) + c.getPageView().getTop() + (pc == null ? 0 : pc.getTop()) - content.getScrollY();
				// Measured again here, since the location changes with every scroll and drag.
				child.measure(MeasureSpec.makeMeasureSpec(Math.round(loc.width()), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.round(loc.height()), MeasureSpec.EXACTLY));
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			} else {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}
}
