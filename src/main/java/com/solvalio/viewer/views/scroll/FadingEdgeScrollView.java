/*
 * Paged scroll view that turns on both fading edges and works out each edge's fade strength from
 * how far the first child reaches past that edge. Strength rises linearly from 0 to 1 across the
 * fading-edge length and is 0 when there is no child.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.util.AttributeSet;

public class FadingEdgeScrollView extends PagedScrollView {
	
	public FadingEdgeScrollView(Context context) {
		super(context);
		setVerticalFadingEdgeEnabled(true);
		setHorizontalFadingEdgeEnabled(true);
	}

	public FadingEdgeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalFadingEdgeEnabled(true);
		setHorizontalFadingEdgeEnabled(true);
	}
	
	@Override
	protected float getBottomFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getVerticalFadingEdgeLength();
        final int bottomEdge = getHeight() - getPaddingBottom();
        // Pixels of content still hidden below the visible area, with padding excluded. With a
        // length of 40, a span of 10 gives a strength of 0.25 and a span of 50 gives 1.
        final int span = getChildAt(0).getBottom() - getScrollY() - bottomEdge;
        if (span < length) {
            return (float)span / length;
        }

        return 1.0f;
    }
	
	@Override
    protected float getLeftFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getHorizontalFadingEdgeLength();
        // The scroll offset itself is the hidden amount on the left. With a length of 40, a
        // scrollX of 20 gives a strength of 0.5.
        if (getScrollX() < length) {
            return (float)getScrollX() / length;
        }

        return 1.0f;
    }

	@Override
    protected float getRightFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getHorizontalFadingEdgeLength();
        final int rightEdge = getWidth() - getPaddingRight();
        // Content hidden past the right edge after padding. With a length of 30, a span of 15
        // gives 0.5.
        final int span = getChildAt(0).getRight() - getScrollX() - rightEdge;
        if (span < length) {
            return (float)span / length;
        }

        return 1.0f;
    }

	@Override
    protected float getTopFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getVerticalFadingEdgeLength();
        // Scrolled 10 pixels down with a length of 40 gives a strength of 0.25.
        if (getScrollY() < length) {
            return (float)getScrollY() / length;
        }

        return 1.0f;
    }
}
