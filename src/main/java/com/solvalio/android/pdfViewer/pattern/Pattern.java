/*
 * Common type of the tiling and shading patterns that PatternCache hands out.
 */
package com.solvalio.android.pdfViewer.pattern;

public interface Pattern {
}
