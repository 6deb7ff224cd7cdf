package com.solvalio.android.pdf.form;

/**
 * A group of radio buttons sharing one value.
 */
public interface RadioButtonGroupField extends FormField {
}
