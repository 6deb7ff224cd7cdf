/*
 * Marks circle annotations; it declares nothing beyond Annotation.
 */
package com.solvalio.android.pdf.annotations;

public interface Circle extends Annotation {
}
