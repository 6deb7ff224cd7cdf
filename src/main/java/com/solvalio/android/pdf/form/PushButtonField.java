package com.solvalio.android.pdf.form;

/**
 * A push button field.
 */
public interface PushButtonField extends FormField {
}
