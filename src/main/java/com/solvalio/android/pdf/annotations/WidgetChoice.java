/*
 * Marks choice widgets; it declares nothing beyond Widget.
 */
package com.solvalio.android.pdf.annotations;

public interface WidgetChoice extends Widget {
}
