/*
 * Marks push-button widgets; it declares nothing beyond Widget.
 */
package com.solvalio.android.pdf.annotations;

public interface WidgetPushButton extends Widget {
}
