package com.solvalio.android.codec.decoder;

/**
 * The state of one decoding run, handed through the readers of its segments.
 */
public class DecodeContext {
}
