/*
 * Marks combo widgets, a kind of choice widget, adding no members.
 */
package com.solvalio.android.pdf.annotations;

public interface WidgetCombo extends WidgetChoice {
}
