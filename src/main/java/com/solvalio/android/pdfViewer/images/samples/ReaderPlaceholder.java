/*
 * Declares an empty public class with no fields or methods.
 */
package com.solvalio.android.pdfViewer.images.samples;

public class ReaderPlaceholder {
}
