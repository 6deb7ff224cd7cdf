package com.solvalio.android.pdf;

/**
 * Registered on the layers that marked content depends on.
 */
public interface LayerListener {
}
