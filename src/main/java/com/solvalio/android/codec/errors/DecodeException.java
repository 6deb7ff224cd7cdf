package com.solvalio.android.codec.errors;

/**
 * Malformed data met while decoding an image codec's stream.
 */
public class DecodeException extends Exception {

	/**
	 * Only the message is kept; no cause is attached.
	 */
	public DecodeException(String message) {
		super(message);
	}
}
