package com.solvalio.android.pdf.form;

/**
 * A choice field shown as a combo box.
 */
public interface ComboField extends ChoiceField {
}
