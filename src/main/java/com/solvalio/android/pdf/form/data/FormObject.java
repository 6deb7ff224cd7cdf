package com.solvalio.android.pdf.form.data;

/**
 * Base of the helper objects of the form model.
 */
public class FormObject {
}
