/*
 * Scrolls one child on both axes. onMeasure lets the child take its full unconstrained size, and
 * onLayout pins the child at the origin and clamps the scroll. Touch handling turns drags and
 * flings into scroll positions. onInterceptTouchEvent and handleOnTouchEvent share the last touch
 * point and the dragging flag, so a drag recognized while intercepting continues without a jump.
 * Flings run in the OverScroller and are stepped each frame by computeScroll, and all movement
 * ends in scrollTo.
 */
package com.solvalio.viewer.views.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A container that scrolls its single child on both axes, by dragging and by fling. Every move
 * goes through scrollTo, so subclasses can clamp and react to each new position.
 */
public class PagedScrollView extends FrameLayout {
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop, minFlingVelocity, maxFlingVelocity;
	/**
	 * Point the next scroll step is measured from; it only advances when a whole pixel of movement
	 * was applied.
	 */
	private float lastX, lastY;
	/**
	 * True once this view has taken over the gesture; onInterceptTouchEvent returns it.
	 */
	private boolean dragging;

	public PagedScrollView(Context context) {
		super(context);
		init(context);
	}

	public PagedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PagedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);
	}

	/**
	 * Same as ScrollView's clamp: the scroll position n for a viewport of size my over a child of
	 * size child.
	 */
	protected static int clamp(int n, int my, int child) {
		// Example: a 500-pixel viewport over an 800-pixel child allows 0 to 300, so n = 400
		// becomes 300 and n = -20 becomes 0, and any n gives 0 when the child fits.
		if (my >= child || n < 0)
			return 0;
		if (my + n > child)
			return child - my;
		return n;
	}

	/**
	 * True when the child is larger than the viewport on either axis. The event may be null.
	 */
	protected boolean canScroll(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		View child = getChildAt(0);
		return child.getWidth() > getWidth() || child.getHeight() > getHeight();
	}

	/**
	 * True when a mostly horizontal move is left to the child, as a page swipe.
	 */
	protected boolean canSwipe() {
		// Here no move is left to the child, so any drag past the slop may scroll.
		return false;
	}

	public void stopScroll() {
		scroller.forceFinished(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = 0, h = 0;
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// Unspecified on both axes, so the child reports its full size, which may exceed this
			// view.
			child.measure(unspecified, unspecified);
			w = child.getMeasuredWidth();
			h = child.getMeasuredHeight();
		}
		setMeasuredDimension(size(widthMeasureSpec, w), size(heightMeasureSpec, h));
	}

	private static int size(int spec, int content) {
		switch (MeasureSpec.getMode(spec)) {
		case MeasureSpec.EXACTLY:
			return MeasureSpec.getSize(spec);
		case MeasureSpec.AT_MOST:
			return Math.min(content, MeasureSpec.getSize(spec));
		default:
			return content;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			// Keeps the position inside the content after a size change.
			int x = clamp(getScrollX(), r - l, child.getMeasuredWidth());
			int y = clamp(getScrollY(), b - t, child.getMeasuredHeight());
			if (x != getScrollX() || y != getScrollY())
				scrollTo(x, y);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A touch that lands while a fling is running catches the content at once: it counts
			// as a drag and the fling stops.
			dragging = !scroller.isFinished();
			stopScroll();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - lastX), dy = Math.abs(ev.getY() - lastY);
			// Starts a drag once either axis passes the slop, unless the move is mostly horizontal
			// and left to the child as a swipe, and only when there is room to scroll.
			if (!dragging && (dx > touchSlop || dy > touchSlop) && !(dx > dy && canSwipe()) && canScroll(ev)) {
				dragging = true;
				// Restarting from here avoids a first jump by the slop distance.
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent instead of the child.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleOnTouchEvent(ev);
	}

	/**
	 * Drags and flings the content; also fed by the touch handler for drags that start on the
	 * viewer outside the pages.
	 */
	public boolean handleOnTouchEvent(MotionEvent ev) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopScroll();
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Ignores moves with several pointers, such as a pinch, and content that fits.
			if (ev.getPointerCount() > 1 || !canScroll(ev))
				break;
			// A finger moving right gives a negative dx, which scrolls toward the left edge;
			// sub-pixel moves round to zero and keep accumulating from the old point.
			int dx = Math.round(lastX - ev.getX());
			int dy = Math.round(lastY - ev.getY());
			if (dx != 0 || dy != 0) {
				scrollTo(getScrollX() + dx, getScrollY() + dy);
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Velocity in pixels per second, capped at the platform maximum, and negated for the
			// fling like the drag deltas.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int vx = (int) velocityTracker.getXVelocity();
			int vy = (int) velocityTracker.getYVelocity();
			if ((Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) && canScroll(null))
				fling(-vx, -vy);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Also reached from ACTION_UP, so the tracker is released and the next gesture obtains
			// a new one.
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	private void fling(int vx, int vy) {
		if (getChildCount() == 0)
			return;
		View child = getChildAt(0);
		int maxX = Math.max(0, child.getWidth() - getWidth());
		int maxY = Math.max(0, child.getHeight() - getHeight());
		// Limits run from 0 to the overhang on each axis; where the child fits, the overhang is 0
		// and that axis stays still.
		scroller.fling(getScrollX(), getScrollY(), vx, vy, 0, maxX, 0, maxY);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Keeps asking for frames until the scroller finishes or stopScroll ends it.
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return getChildCount() == 0 ? getWidth() : getChildAt(0).getWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return getChildCount() == 0 ? getHeight() : getChildAt(0).getHeight();
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return Math.max(0, getScrollX());
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return Math.max(0, getScrollY());
	}

	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}
}
