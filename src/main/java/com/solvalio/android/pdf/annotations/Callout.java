/*
 * Marks callout annotations; it declares nothing beyond Annotation.
 */
package com.solvalio.android.pdf.annotations;

public interface Callout extends Annotation {
}
