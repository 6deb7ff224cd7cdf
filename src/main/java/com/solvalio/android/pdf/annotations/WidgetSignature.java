/*
 * Marks signature widgets; it declares nothing beyond Widget.
 */
package com.solvalio.android.pdf.annotations;

public interface WidgetSignature extends Widget {
}
