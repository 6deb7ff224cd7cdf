package com.solvalio.android.geom;

import android.graphics.PointF;

/**
 * Distances and segment intersection in the plane.
 */
public class GeometryUtils {

	public static float distance(PointF a, PointF b) {
		return distance(a.x, a.y, b.x, b.y);
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		// Math.hypot computes the length without squaring overflow; for example, (0,0) to (3,4)
		// gives 5.
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}

	/**
	 * Tells whether the segment (x1,y1)-(x2,y2) meets the segment (x3,y3)-(x4,y4), touching and
	 * collinear overlapping segments included.
	 */
	public static boolean linesIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		int d1 = side(x3, y3, x4, y4, x1, y1);
		int d2 = side(x3, y3, x4, y4, x2, y2);
		int d3 = side(x1, y1, x2, y2, x3, y3);
		int d4 = side(x1, y1, x2, y2, x4, y4);

		// This is a proper crossing: each segment's endpoints lie strictly on opposite sides of
		// the other segment's line.
		if (d1 * d2 < 0 && d3 * d4 < 0) {
			return true;
		}
		// Otherwise an endpoint that lies on the other line counts only inside that segment's box,
		// which covers touching ends and collinear overlap.
		return (d1 == 0 && within(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && within(x3, y3, x4, y4, x2, y2))
				|| (d3 == 0 && within(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && within(x1, y1, x2, y2, x4, y4));
	}

	/** Sign of the cross product (b - a) x (p - a): which side of the line a-b the point p is on. */
	private static int side(double ax, double ay, double bx, double by, double px, double py) {
		// The result is -1, 0 or 1. It is 0 only for an exactly zero cross product, with no
		// tolerance.
		return (int) Math.signum((bx - ax) * (py - ay) - (by - ay) * (px - ax));
	}

	/** Whether p, known to be on the line a-b, lies within the segment's bounding box. */
	private static boolean within(double ax, double ay, double bx, double by, double px, double py) {
		return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
	}
}
