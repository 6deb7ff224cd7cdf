package com.solvalio.android.geom;

import android.graphics.PointF;

/**
 * A straight line from a start point to an end point.
 */
public class LineSegment {
	private PointF start;
	private PointF end;

	/**
	 * The points are kept as given, not copied, so changing them moves the segment.
	 */
	public LineSegment(PointF start, PointF end) {
		this.start = start;
		this.end = end;
	}

	public PointF getStart() {
		return start;
	}

	public PointF getEnd() {
		return end;
	}
}
