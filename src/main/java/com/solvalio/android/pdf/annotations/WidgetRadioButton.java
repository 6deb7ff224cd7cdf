/*
 * Marks radio-button widgets; it declares nothing beyond Widget.
 */
package com.solvalio.android.pdf.annotations;

public interface WidgetRadioButton extends Widget {
}
