package com.solvalio.android.pdfProcess.content;

/**
 * The context an annotation's appearance is drawn in, handed through drawContent and
 * regenerateAppearance. The drawing needs nothing from it: the callers pass null.
 */
public class RenderContext {
}
