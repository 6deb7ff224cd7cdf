/*
 * Models a run of glyphs laid out along a baseline: its text, per-character start offsets in run
 * space, ascent and descent, and a Matrix mapping run space to page space. Construction and
 * applyMatrix recompute the page-space corners, rotation angle and baseline from the local bounds,
 * so any change to bounds or matrix needs computeCorners afterwards. Static helpers sort, merge
 * and search vectors of runs; mergeRuns joins runs lying on one line, and the search methods slice
 * matched ranges into new runs before turning them into positions. Offsets are indexed by
 * character, so text and offsets must stay in step whenever characters are appended, removed or
 * joined.
 */
package com.solvalio.android.pdf.text;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;

import com.solvalio.android.geom.GeometryUtils;
import com.solvalio.android.geom.LineSegment;
import com.solvalio.android.pdf.TextPosition;
import com.solvalio.android.pdf.TextPositionWithContext;
import com.solvalio.android.pdf.parser.PdfNumbers;

import java.util.Vector;

public class TextRun implements Comparable {
	/**
	 * Threshold used by overlapsVertically, which mergeRuns and compareTo rely on to decide
	 * whether two runs share a line.
	 */
	private static final float OVERLAP_RATIO = 0.75F;
	
	/**
	 * Maps run space, with the origin at the baseline start and x along the text, to page space;
	 * identity until applyMatrix.
	 */
	private Matrix matrix;
	/**
	 * Run-space rectangle whose corners computeCorners maps; rebuilt whenever the width changes.
	 */
	private RectF bounds;

	private String text;
	private double width; // the user-space width of the string
	private float ascent; // The ascent of this run where the baseline is y=0
	private float descent; // The descent of this run where the baseline is y=0
	private float fontSize; // Font Size

	/**
	 * Selects the vertical layout branch in makeBounds, makeSliceBounds and positionInRect.
	 */
	private boolean vertical;

	/**
	 * Direction of the mapped bottom edge in radians from atan2; compared between runs to decide
	 * whether they share a baseline.
	 */
	private float angle;
	/**
	 * Page-space corners of bounds after the matrix; getCorners and the quad arrays of toPosition
	 * use the order top left, top right, bottom left, bottom right.
	 */
	private PointF bottomLeft, bottomRight, topLeft, topRight;
	/**
	 * Run-space y=0 from bounds.left to bounds.right, mapped to page space; mergeRuns measures
	 * gaps between these endpoints.
	 */
	private LineSegment baseline;
	
	/**
	 * Entry i is the start of text character i measured from the run start; the run's width marks
	 * the end of the last character.
	 */
	private Vector<Double> offsets;

	/**
	 * Set only by findWithContext and overwritten on each match, so they hold the last match's
	 * values.
	 */
	String matchedText;
	String contextBefore;
	String contextAfter;
	
	/**
	 * Builds a horizontal run.
	 */
	public TextRun(String text, double width, Vector offsets, float ascent, float descent, float fontSize) {
		this(text, width, offsets, ascent, descent, fontSize, false);
	}
	
	public TextRun(String text, double width, Vector offsets, float ascent, float descent, float fontSize,
			boolean vertical) {
		this.text = text;
		this.width = width;
		this.ascent = ascent;
		this.descent = descent;
		this.fontSize = fontSize;
		this.matrix = new Matrix();
		// Copied so later appends, joins and removals don't change the caller's vector.
		this.offsets = new Vector(offsets);
		this.bounds = makeBounds();
		this.vertical = vertical;
		
		// Must follow makeBounds: corners, angle and baseline are all derived from bounds and the
		// identity matrix.
		computeCorners();
	}
	
	/**
	 * Returns the index of the first match of <code>query</code> in <code>text</code> starting at
	 * <code>fromIndex</code> or <code>-1</code> if no match is found.
	 * 
	 * @param query The string to search for.
	 * @param text The string to search within.
	 * @param caseSensitive Whether the search should be case sensitive.
	 * @param wholeWord Whether only whole words should be matched.
	 * @param fromIndex The index at which the search should start.
	 * @return The index of the first match of <code>query</code> in <code>text</code> or <code>-1</code>
	 * if no match is found.
	 */
	
	private static int indexOfMatch(String query, String text, boolean caseSensitive, boolean wholeWord, int fromIndex) {
		// Only text is normalized here; callers normalize the query. A whole-word hit that touches
		// a word character on either side is rejected and the search resumes one character later.
		// Example: "cat" in "concat cat" fails at 3 (after 'n'), then matches at 7. An empty query
		// matches nothing.
		int index = -1;
		
		// convert left/right quotes to straight quotes
		text = normalizeQuotes(text);
		
		if (query != null && query.length() > 0 && text != null) {
			if (!caseSensitive) {
				index = text.toLowerCase().indexOf(query.toLowerCase(), fromIndex);
			} else {			
				index = text.indexOf(query, fromIndex);
			}
			
			if (index >= 0 && wholeWord) { 
				// if the match starts in the middle of a word or ends in the middle of a word, 
				// it is not a match with whole word set to true.
				if (index > 0 && isWordChar(text.charAt(index - 1))) { // the match starts right after a word character
					// search again starting at next index
					index = indexOfMatch(query, text, caseSensitive, wholeWord, index + 1);
				} else if (query.length() + index < text.length() && // the match ends right before a word character 
						   isWordChar(text.charAt(query.length() + index))) {
					// search again starting at next index
					index = indexOfMatch(query, text, caseSensitive, wholeWord, index + 1);
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Horizontal case: x from 0, top at -descent, then width and |ascent| as RectF's right and
	 * bottom. Example: width 50, ascent -8, descent 2 gives left 0, top -2, right 50, bottom 8.
	 */
	private RectF makeBounds() {
		if (vertical) {
			// Width of run runs along x
			float x = -(ascent + descent) / 2;
			float w = (float) width;

			// Bottom of run is at -ascent (Since y increases upward)
			float y = -w;

			// Height of run is ascent - descent (NOTE: ascent is negative)
			float h = Math.abs(ascent);

			return new RectF(x, y, h, w);
		} else {
			float x = 0.0F;
			float y = -descent;
			float w = (float) width;

			float h = Math.abs(ascent);

			return new RectF(x, y, w, h);
		}
	}

	/**
	 * Same layout as makeBounds but spanning only runX0 to runX1 along the run; horizontally runX0
	 * 10 and runX1 25 give left 10 and right 25.
	 */
	private RectF makeSliceBounds(float runX0, float runX1) {
		if (vertical) {
			// Width of run runs along x
			float x = -(ascent + descent) / 2;
			float h = Math.abs(ascent);

			// Bottom of run is at -start position (since y increases upward)
			float y = -runX0;

			return new RectF(x, y, h, runX1);
		} else {
			float x = runX0;
			float y = -descent;
			float w = runX1;

			float h = Math.abs(ascent);

			return new RectF(x, y, w, h);
		}
	}

	/**
	 * Builds a closed outline bottom left, bottom right, top right, top left; the shape is sized
	 * to that outline's bounding box and the quad array follows getCorners order.
	 */
	private TextPositionWithContext toPositionWithContext(int pageIndex, String contextBefore, String text,
			String contextAfter) {
		PointF quadPoints[] = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };

		Path p = new Path();
		p.moveTo(bottomLeft.x, bottomLeft.y);
		p.lineTo(bottomRight.x, bottomRight.y);
		p.lineTo(topRight.x, topRight.y);
		p.lineTo(topLeft.x, topLeft.y);
		p.close();

		RectF bounds = new RectF();
		p.computeBounds(bounds, false);

		PathShape shape = new PathShape(p, bounds.width(), bounds.height());

		return new TextPositionWithContext(pageIndex, contextBefore, text, contextAfter, shape, quadPoints, angle);
	}
	
	/**
	 * The query is normalized once; each run is searched on its own, so a match spanning two runs
	 * is never found. The search resumes at start + 1, so matches may overlap: "aa" in "aaa" hits
	 * at 0 and 1.
	 */
	public static Vector findMatchesWithContext(String query, Vector runs, int page, boolean caseSensitive,
			boolean wholeWord) {
		Vector result = new Vector();
		if (runs != null && runs.size() > 0) {
			query = normalizeQuotes(query);
			for (int i = 0; i < runs.size(); i++) {
				TextRun tr = (TextRun) runs.get(i);
				if (tr != null) {
					String text = tr.getText();
					int start = indexOfMatch(query, text, caseSensitive, wholeWord, 0);
					while (start >= 0) {
						int end = query.length() + start;
						// The page tag comes first, e.g. page 3 gives "(P3) " followed by up to
						// ten characters of preceding text.
						String contextBefore = "(P" + page + ") " + extractBefore(text, start); //$NON-NLS-1$ //$NON-NLS-2$
						String contextAfter = extractAfter(text, end);
						// normalizeQuotes swaps one character for one, so indexes found in the
						// normalized text stay valid in the raw text read here.
						String runText = text.substring(start, end);
						// The slice gets a matrix translated to the match start, so its corners
						// cover only the matched characters.
						TextRun newRun = tr.slice(start, end);
						result.add(newRun.toPositionWithContext(page, contextBefore, runText, contextAfter));
						start = indexOfMatch(query, text, caseSensitive, wholeWord, start + 1);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same search as findMatchesWithContext, but returns plain positions without page or context.
	 */
	public static Vector findMatchRuns(String query, Vector runs, boolean caseSensitive, boolean wholeWord) {
		Vector result = new Vector();
		if (runs != null && runs.size() > 0) {
			for (int i = 0; i < runs.size(); i++) {
				query = normalizeQuotes(query);
				TextRun tr = (TextRun) runs.get(i);
				if (tr != null) {
					String text = tr.getText();
					int start = indexOfMatch(query, text, caseSensitive, wholeWord, 0);
					while (start >= 0) {
						TextRun newRun = tr.slice(start, query.length() + start);
						result.add(newRun.toPosition());
						start = indexOfMatch(query, text, caseSensitive, wholeWord, start + 1);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Walks runs in the given order, so callers sort first, keeping tr as the current output run
	 * that later runs may join into. A run that shares its angle, overlaps vertically and starts
	 * at most 1.8 scaled font sizes after tr's baseline end is joined into tr, which mutates tr;
	 * otherwise it starts a new output entry. Runs with an equal key starting within 0.15 scaled
	 * font size of tr are dropped as duplicates.
	 */
	public static Vector mergeRuns(Vector runs, boolean preserveSpaces) {
		Vector result = new Vector();
		if (runs != null && runs.size() > 0) {
			TextRun tr = (TextRun) runs.get(0);
			result.add(tr);
			// Collapses near-duplicate repeated characters on every run before comparison, which
			// changes that run's text and offsets.
			tr.mergeDuplicateOffsets();
			for (int i = 1; i < runs.size(); ++i) {
				TextRun nextRun = (TextRun) runs.get(i);
				nextRun.mergeDuplicateOffsets();
				if (sameBaseline(nextRun, tr)) {
					LineSegment nextLine = nextRun.getBaseline();
					LineSegment thisLine = tr.getBaseline();
					
					if (PdfNumbers.keyEquals(nextRun.getText(), tr.getText()) &&
							GeometryUtils.distance(nextLine.getStart(), thisLine.getStart()) <= 0.15 * tr.getScaledFontSize()) {
						// Duplicate run: not added; following runs are compared with, and joined to,
						// the run it repeats
						continue;
					} else if (overlapsVertically(nextRun, tr)) {
						// Gap from the current baseline end to the next baseline start in page x.
						// Example with scaled font size 10: a gap of 12 joins (at most 18), a gap
						// of 25 starts a new run.
						float gapSize = nextLine.getStart().x - thisLine.getEnd().x;
						
						if (!preserveSpaces) {
							gapSize = Math.abs(gapSize);
						}
						
						if (gapSize <= 1.8 * tr.getScaledFontSize()) {
							tr.joinRun(nextRun, gapSize);
						} else { 
							result.add(nextRun);
							tr = nextRun;
						}
					} else {
						result.add(nextRun);
						tr = nextRun;
					}
				} else {
					result.add(nextRun);
					tr = nextRun;
				}
			}
		}
		return result;
	}

	/**
	 * Only ASCII letters and digits 1 to 9 count, so for wholeWord a match next to any other
	 * character, such as '0' or an accented letter, is accepted.
	 */
	private static boolean isWordChar(char ch) {
		return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z') || ('1' <= ch && ch <= '9');
	}

	/**
	 * Compares the y spans of the left edges on the page. The larger of the two
	 * shared-span-to-height ratios must reach OVERLAP_RATIO.
	 */
	private static boolean overlapsVertically(TextRun r1, TextRun r2) {
		float minAy = Math.min(r1.bottomLeft.y, r1.topLeft.y);
		float maxAy = Math.max(r1.bottomLeft.y, r1.topLeft.y);
		
		float minBy = Math.min(r2.bottomLeft.y, r2.topLeft.y);
		float maxBy = Math.max(r2.bottomLeft.y, r2.topLeft.y);

		float maxMinY = Math.max(minAy, minBy);
		float minMaxY = Math.min(maxAy, maxBy);

		// Example with each top above its bottom: r1 spans 0 to 10 and r2 spans 5 to 20, sharing
		// 5; the ratios are 0.5 and 0.33, and the max is below 0.75, so the result is false.
		// Disjoint or touching spans return false at once.
		if (maxMinY < minMaxY) {
			float ratio = Math.max((minMaxY - maxMinY) / (r1.topLeft.y - r1.bottomLeft.y), 
					(minMaxY - maxMinY) / (r2.topLeft.y - r2.bottomLeft.y));
			return ratio >= OVERLAP_RATIO;
		}
		
		return false;
	}
	
	/**
	 * Curly double quotes become a straight double quote and curly single quotes an apostrophe,
	 * each replacing one character with one.
	 */
	private static String normalizeQuotes(String str) {
		if (str != null) {
			str = str.replaceAll("[\u201C\u201D]", "\""); //$NON-NLS-1$ //$NON-NLS-2$
			str = str.replaceAll("[\u2018\u2019]", "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return str;
	}

	/**
	 * Takes up to 30 characters after the match; when cut short, it trims back to the last space
	 * so the context ends at a word break. Without a space, all 30 characters stay.
	 */
	private static String extractAfter(String text, int end) {
		String contextAfter = null;
		
		if (end + 30 >= text.length()) {
			contextAfter = text.substring(end, text.length());
		} else {
			contextAfter = text.substring(end, end + 30);
			int posSpace = contextAfter.lastIndexOf(" "); //$NON-NLS-1$
			if (posSpace >= 0) {
				contextAfter = contextAfter.substring(0, posSpace);
			}
		}
		
		return contextAfter;
	}

	/**
	 * Keeps whole runs that contain at least one match, in input order; null entries are skipped.
	 */
	public static Vector filterContaining(String value, Vector runs, boolean caseSensitive, boolean wholeWord) {
		Vector result = new Vector();
		if (runs != null && runs.size() > 0) {
			value = normalizeQuotes(value);
			for (int i = 0; i < runs.size(); i++) {
				TextRun tr = (TextRun) runs.get(i);
				if (tr != null) {
					String runText = tr.getText();
					if (indexOfMatch(value, runText, caseSensitive, wholeWord, 0) > -1) {
						result.add(tr);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Recomputed whenever corners are, since both depend on bounds and matrix.
	 */
	private void computeBaseline() {
		PointF start = new PointF(bounds.left, 0);
		PointF end = new PointF(bounds.right, 0);

		float[] m1 = new float[] { start.x, start.y };
		matrix.mapPoints(m1, m1);
		start = new PointF(m1[0], m1[1]);

		float[] m2 = new float[] { end.x, end.y };
		matrix.mapPoints(m2, m2);
		end = new PointF(m2[0], m2[1]);

		baseline = new LineSegment(start, end);
	}

	private boolean isNearZero(float angle) {
		return Math.abs(angle) < 0.01;
	}

	/**
	 * Takes up to 10 characters before the match; when the window was cut, everything through its
	 * first space is dropped so the context starts at a word.
	 */
	private static String extractBefore(String text, int start) {
		String contextBefore = null;
		
		if (start - 10 <= 0) {
			contextBefore = text.substring(0, start);
		} else {
			contextBefore = text.substring(start - 10, start);
			int posSpace = contextBefore.indexOf(" "); //$NON-NLS-1$
			if (posSpace >= 0) {
				contextBefore = contextBefore.substring(posSpace + 1);
			}
		}
		
		return contextBefore;
	}

	/**
	 * Only compares angles within 0.05 radians; parallel runs on different lines also pass, so
	 * callers add overlapsVertically.
	 */
	public static boolean sameBaseline(TextRun run1, TextRun run2) {
		return Math.abs(run1.angle - run2.angle) < 0.05;
	}

	/**
	 * Computes the rotated bounds of this run
	 * 
	 */
	private void computeCorners() {
		// Apply our matrix to the corners of our bounds to see where
		// the bounds ended up
		bottomLeft = new PointF(bounds.left, bounds.bottom);
		bottomRight = new PointF(bounds.right, bounds.bottom);
		topLeft = new PointF(bounds.left, bounds.top);
		topRight = new PointF(bounds.right, bounds.top);

		float[] m = new float[] { bottomLeft.x, bottomLeft.y, bottomRight.x, bottomRight.y, topLeft.x, topLeft.y,
				topRight.x, topRight.y };
		matrix.mapPoints(m, m);

		bottomLeft = new PointF(m[0], m[1]);
		bottomRight = new PointF(m[2], m[3]);
		topLeft = new PointF(m[4], m[5]);
		topRight = new PointF(m[6], m[7]);

		// The bottom-edge direction gives the angle: 0 for unrotated text, and π/2 when the mapped
		// bottom edge points along +y.
		float dX = bottomRight.x - bottomLeft.x;
		float dY = bottomRight.y - bottomLeft.y;

		angle = (float) Math.atan2(dY, dX);
		
		computeBaseline();
	}

	/**
	 * Merges runs that have offsets that are very close together (like 'll' ...)
	 */
	private void mergeDuplicateOffsets() {
		// Drops the second of two equal adjacent characters whose offsets are at most 0.15
		// unscaled font size apart, removing its offset too so text and offsets stay aligned.
		// Example with font size 10: "ll" at offsets 20 and 21 becomes "l"; at 20 and 25 both
		// stay. The --ix rechecks the same index against the shortened text, so a triple repeat
		// collapses step by step. Characters past the end of offsets are never checked.
		for (int ix = 1; ix < text.length(); ++ix) {
			char ch = text.charAt(ix);
			if (ch == text.charAt(ix - 1) && ix < offsets.size()) {
				Double lo1 = offsets.get(ix);
				Double lo2 = offsets.get(ix - 1);

				Double compareOffset = new Double(lo1.floatValue() - lo2.floatValue());
				if (compareOffset.compareTo(new Double(0.15 * this.fontSize)) <= 0) {
					offsets.remove(ix);
					String newText = text.substring(0, ix);
					newText = newText.concat(text.substring(ix + 1, text.length()));

					text = newText;

					--ix;
				}
			}
		}
	}

	/**
	 * Converts this run to a TextPosition on the given page.
	 * 
	 * @param textPage
	 */
	public TextPosition toTextPosition(int textPage) {
		// Same outline and corner order as toPosition, with the page index added.
		PointF quadPoints[] = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };

		Path p = new Path();
		p.moveTo(bottomLeft.x, bottomLeft.y);
		p.lineTo(bottomRight.x, bottomRight.y);
		p.lineTo(topRight.x, topRight.y);
		p.lineTo(topLeft.x, topLeft.y);
		p.close();

		RectF bounds = new RectF();
		p.computeBounds(bounds, false);

		PathShape shape = new PathShape(p, bounds.width(), bounds.height());

		return new TextPosition(text, shape, quadPoints, angle, textPage);
	}

	/**
	 * Tests one narrow probe per character against rectIn after mapping it to page space;
	 * horizontally the probe is the middle third of the character's advance and half the ascent
	 * high. The first character that hits starts the slice and the next one that misses ends it,
	 * so only one contiguous range is returned. Returns null when no character hits. Example:
	 * offsets 0, 10, 20 with width 30 give character 1 a probe from x 13.33 to 16.67.
	 */
	public TextPosition positionInRect(RectF rectIn) {
		RectF charRect = new RectF();
		
		float x1 = -1;
		float x2 = -1;
		
		int startPos = -1;
		int endPos = -1;
		
		for (int i = 0; i < offsets.size(); i++) {
			float offset = offsets.get(i).floatValue();
			
			// The width of the char depends on if it's
			// the last char...
			float wChar = (float) (width - offset);
			
			// ...or not.
			if (i < offsets.size() - 1) {
				wChar = offsets.get(i + 1).floatValue() - offset;
			}
						
			if (vertical) {
				charRect.left = -(ascent + descent) / 2;
				charRect.right = (ascent + descent) / 2;

				charRect.top = -offset - (wChar / 3);
				charRect.bottom = charRect.top + (wChar / 3);
			} else {
				charRect.left = offset + (wChar / 3);
				charRect.right = charRect.left + (wChar / 3);
				
				charRect.top = 0;
				charRect.bottom = (float) (charRect.top + 0.5 * Math.abs(ascent));
			}
			
			// mapRect stores the axis-aligned page bounds of the mapped probe.
			matrix.mapRect(charRect);
			
			boolean intersects = charRect.intersect(rectIn);
			
			if (x1 == -1) {
				if (intersects) {
					startPos = i;
					x1 = offset;
				}
			} else {
				if (!intersects) {
					endPos = i;
					x2 = offset;
					break;
				}
			}
		}
		
		TextPosition returnPos = null;
		if (x1 != -1) {
			// If no later character misses, the slice runs to the end of the text and the full
			// width.
			if (x2 == -1) {
				x2 = (float) width;
				endPos = text.length();
			}

			String sliceText = this.text.substring(startPos, endPos);
			
			RectF bounds = null;
			
			if (vertical) {
				bounds = new RectF(-(ascent + descent) / 2, -(float) width, (descent + ascent) / 2, 0);
			} else {
				float x = x1;
				float y = -descent;
				float x_plus_w = x2;
				float y_plus_h = descent + Math.abs(ascent);
				bounds = new RectF(x, y, x_plus_w, y_plus_h);
			}

			// Corner order here is (left, bottom), (right, bottom), (left, top), (right, top), so
			// these quadPoints start with the bottom row, unlike getCorners.
			float[] corners = new float[] { 
					bounds.left, bounds.bottom, 
					bounds.right, bounds.bottom, 
					bounds.left, bounds.top, 
					bounds.right, bounds.top };

			matrix.mapPoints(corners);
			
			PointF quadPoints[] = new PointF[4];
			quadPoints[0] = new PointF(corners[0], corners[1]);
			quadPoints[1] = new PointF(corners[2], corners[3]);
			quadPoints[2] = new PointF(corners[4], corners[5]);
			quadPoints[3] = new PointF(corners[6], corners[7]);
			
			// No shape and no page are set on this position.
			returnPos = new TextPosition(sliceText, null, quadPoints, angle);
		}
		
		return returnPos;
	}

	/**
	 * Rebases offsets so the first sliced character sits at 0, and sets the width to the next
	 * character's offset or, for a slice to the end, the rest of the run. Example: offsets 0, 5,
	 * 12, 20 with width 26 give slice(1,3) offsets 0, 7 and width 15, and slice(2,4) offsets 0, 8
	 * and width 14.
	 */
	public TextRun slice(int start, int end) {
		Vector sliceCharWidth = new Vector();
		
		float initialOffset = offsets.get(start).floatValue();
		sliceCharWidth.add(new Double(0D));
		
		for (int i = start + 1; i < end; i++) {
			float offset = offsets.get(i).floatValue() - initialOffset;			
			sliceCharWidth.add(new Double(offset));
		}
		
		float width = (float) (this.width - initialOffset);
		
		if (offsets.size() >= end + 1) {
			width = offsets.get(end).floatValue() - initialOffset;
		}
				
		Matrix m = new Matrix(getMatrix());
		// preTranslate moves the origin in run space, so the slice starts at its first character
		// along the run's own direction even when rotated.
		m.preTranslate(initialOffset, 0);

		TextRun run = new TextRun(text.substring(start, end), width, sliceCharWidth, ascent, descent, fontSize);

		run.applyMatrix(m);
		
		return run;
	}

   /**
    * Searches the lower-cased text for word as given, so a word containing capital letters matches
    * nothing. Each hit's quad spans from its first offset to the next character's offset, or to
    * the run width at the end. Hits may overlap because the search resumes at pos + 1.
    */
   public Vector<TextPositionWithContext> findWithContext(String word, int page) {
      Vector<TextPositionWithContext> result = new Vector<TextPositionWithContext>();

      int pos = getText().toLowerCase().indexOf(word);
      while (pos > -1) {
         String matchingText = text.substring(pos, pos + word.length());
         
         float runX0 = offsets.get(pos).floatValue();
         float runX1 = 0.0F;
         
         if ((pos + word.length()) < offsets.size()) {
        	 runX1 = offsets.get(pos + word.length()).floatValue();
         } else {
        	 runX1 = (float) width;
         }
         
         RectF bounds = makeSliceBounds(runX0, runX1);
         
         float[] corners = new float[] { 
    		 				bounds.left, bounds.bottom, 
    		 				bounds.right, bounds.bottom, 
    		 				bounds.left, bounds.top, 
    		 				bounds.right, bounds.top };
         
         matrix.mapPoints(corners);
         
         PointF quadPoints[] = new PointF[4];
		 quadPoints[0] = new PointF(corners[0], corners[1]);
		 quadPoints[1] = new PointF(corners[2], corners[3]);
		 quadPoints[2] = new PointF(corners[4], corners[5]);
		 quadPoints[3] = new PointF(corners[6], corners[7]);

   		matchedText = matchingText;
         contextBefore = extractBefore(text, pos);
         contextAfter = extractAfter(text, pos + word.length());
         
		result.add(new TextPositionWithContext(page, contextBefore, matchedText, contextAfter, null, quadPoints, angle));

         pos = getText().toLowerCase().indexOf(word, pos + 1);
      }

      return result;
   }

	/**
	 * The new character starts at the current width, which then grows by the advance: width 30 and
	 * advance 6 add offset 30 and leave width 36. Corners and baseline are not recomputed until
	 * applyMatrix.
	 */
	public void appendChar(char ch, float advance) {
		// Append the incoming character data
		offsets.add(new Double(width));
		
		width += advance;
		this.bounds = makeBounds();

		text = text + ch;
	}
	
	/**
	 * Grows the width without adding a character or offset; bounds and corners stay as they were.
	 */
	public void advance(float advance) {
		width += advance;
	}
	
	/**
	 * Keeps the given matrix object itself, so later changes to it by the caller affect this run.
	 */
	public void applyMatrix(Matrix txMatrix) {
		matrix = txMatrix;

		computeCorners();
	}

	/**
	 * Shifts run2's offsets by this run's width with no gap or rotation handling, unlike joinRun;
	 * both runs are assumed to share run space.
	 */
	public void appendRun(TextRun run2) {
		for (int i = 0; i < run2.offsets.size(); i++) {
			float offset = run2.offsets.get(i).floatValue();
			offsets.add(new Double(offset + width));
		}
		
		width += run2.width;
		bounds = makeBounds();

		text = text + run2.text;
	}

	/**
	 * Joins the given run to this run. The given run may have been rotated
	 * differently.
	 * 
	 * @param run2
	 */
	public void joinRun(TextRun run2, float gapSize) {
		Matrix invMine = new Matrix();
		matrix.invert(invMine);
		
		float h = Math.max(Math.abs(descent), Math.abs(run2.descent));
		float a = Math.max(Math.abs(ascent), Math.abs(run2.ascent));
		
		bounds = new RectF(0, -h, (float) (this.width + run2.width), a);
		computeCorners();

		Matrix r2M = new Matrix(run2.matrix);
		
		float[] gv = new float[] { gapSize, 0 };
		invMine.mapVectors(gv);
		
		PointF gap = new PointF(gv[0], gv[1]);
		
		float advance = gap.x;
		// Example with scaled font size 10: a gap of 4 adds a space whose offset is the old width;
		// a gap of 2 does not.
		boolean space = gapSize > getScaledFontSize() * 0.3;
		
		if (space) {
			text = text + ' ';
			offsets.add(new Double(this.width));
		}
				
		width += advance;
		for (int i = 0; i < run2.offsets.size(); i++) {
			float[] position = new float[] { run2.offsets.get(i).floatValue(), 0 };
			
			// mapVectors ignores translation, so only the rotation and scale between the two
			// matrices carry over; the result is placed after the gap.
			r2M.mapVectors(position);
			invMine.mapVectors(position);
			
			PointF start2 = new PointF(position[0], position[1]);
			
			offsets.add(new Double(width + start2.x));
		}
		
		float[] ttp = new float[] { run2.getAdvance(), 0 };
		
		// mapPoints includes translation, so width becomes run2's end position measured in this
		// run's space rather than a sum of advances.
		r2M.mapPoints(ttp, ttp);
		invMine.mapPoints(ttp, ttp);
		
		PointF stopPoint = new PointF(ttp[0], ttp[1]);
		
		width = stopPoint.x;

		text = text + run2.text;
	}

	/**
	 * Sets the text of this run.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

	// Sort runs by position
	@Override
	public int compareTo(Object o) {
		TextRun run2 = (TextRun) o;

		int result = 1;
		
		if (sameBaseline(this, run2)) {
			LineSegment base1 = getBaseline();
			LineSegment base2 = run2.getBaseline();
			
			boolean overlaps = overlapsVertically(this, run2);

			if (overlaps)
				result = base1.getStart().x > base2.getStart().x ? 1 : -1;
			else
				result = base1.getStart().y > base2.getStart().y ? 1 : -1;

		} else {
			// Compare the angles!
			if (isNearZero(this.angle) && !isNearZero(run2.angle))
				result = -1;
			else if (!isNearZero(this.angle) && isNearZero(run2.angle))
				result = 1;
			else
				result = this.angle < run2.angle ? -1 : 1;
		}

		return result;
	}

	/**
	 * Same search and quad geometry as findWithContext, returning plain positions tagged with the
	 * page and leaving the context fields untouched.
	 */
	public Vector<TextPosition> findTextPositions(String word, int page) {
		Vector<TextPosition> result = new Vector<TextPosition>();

		int pos = getText().toLowerCase().indexOf(word);
		while (pos > -1) {
			String matchingText = text.substring(pos, pos + word.length());
			
			float runX0 = offsets.get(pos).floatValue();
	        float runX1 = 0.0F;
	         
	        if ((pos + word.length()) < offsets.size()) {
	        	runX1 = offsets.get(pos + word.length()).floatValue();
	        } else {
	        	runX1 = (float) width;
	        }
			
	        RectF bounds = makeSliceBounds(runX0, runX1);
	        
	        float[] corners = new float[] { 
	        		bounds.left, bounds.bottom, 
	        		bounds.right, bounds.bottom, 
	        		bounds.left, bounds.top, 
	        		bounds.right, bounds.top };
	         
	        matrix.mapPoints(corners);
	         
	        PointF quadPoints[] = new PointF[4];
			quadPoints[0] = new PointF(corners[0], corners[1]);
			quadPoints[1] = new PointF(corners[2], corners[3]);
			quadPoints[2] = new PointF(corners[4], corners[5]);
			quadPoints[3] = new PointF(corners[6], corners[7]);

			result.add(new TextPosition(matchingText, null, quadPoints, angle, page));

			pos = getText().toLowerCase().indexOf(word, pos + 1);
		}

		return result;
	}

	public String getText() {
		return text;
	}

	/**
	 * Same page-space outline used by the position builders.
	 */
	public Path getPath() {
		Path p = new Path();
		p.moveTo(bottomLeft.x, bottomLeft.y);
		p.lineTo(bottomRight.x, bottomRight.y);
		p.lineTo(topRight.x, topRight.y);
		p.lineTo(topLeft.x, topLeft.y);
		p.close();

		return p;
	}

	public LineSegment getBaseline() {
		return baseline;
	}
	

	/**
	 * Converts the TextRun to a TextPosition
	 */
	public TextPosition toPosition() {
		// Unlike toTextPosition, no page index is attached.
		PointF quadPoints[] = new PointF[] { topLeft, topRight, bottomLeft, bottomRight };

		Path p = new Path();
		p.moveTo(bottomLeft.x, bottomLeft.y);
		p.lineTo(bottomRight.x, bottomRight.y);
		p.lineTo(topRight.x, topRight.y);
		p.lineTo(topLeft.x, topLeft.y);
		p.close();

		RectF bounds = new RectF();
		p.computeBounds(bounds, false);

		PathShape shape = new PathShape(p, bounds.width(), bounds.height());

		return new TextPosition(text, shape, quadPoints, angle);
	}

	/**
	 * Measures the left edge from bottom left to top left in page space, i.e. the run's extent
	 * across the baseline, not its advance.
	 */
	public float getWidth() {
		return GeometryUtils.distance(bottomLeft, topLeft);
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Maps (0,0) and (fontSize,0) as points, so translation cancels and the distance is the font
	 * size scaled along the run direction; a matrix scaling by 2 turns size 12 into 24.
	 */
	public float getScaledFontSize() {
		float[] m = new float[4];
		m[0] = 0;
		m[1] = 0;
		m[2] = fontSize;
		m[3] = 0;

		matrix.mapPoints(m, m);

		return GeometryUtils.distance(m[0], m[1], m[2], m[3]);
	}
	
	public PointF getBaselineStart() {
		return baseline.getStart();
	}

	public Matrix getMatrix() {
		return matrix;
	}
	
	public float getAdvance() {
		return (float) width;
	}

	/**
	 * Returns the live corner objects in the same order as the quad arrays.
	 */
	public PointF[] getCorners() {
		return new PointF[] { topLeft, topRight, bottomLeft, bottomRight };
	}

	@Override
	public String toString() {
		return "m_Text=" + text + " ,m_StringWidth=" + width + " ,m_OrigRect=" + bounds;
	}

}
