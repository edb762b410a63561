/*
 * An Exception subclass that keeps an int code next to its message and optional cause.
 */
package com.torrivia.android.paymentgateway;

/**
 * A checked exception carrying a numeric error code beside its message.
 */
public class NumberedException extends Exception {
	/**
	 * Final and set by both constructors, so every instance carries a code.
	 */
	private final int code;

	public NumberedException(int code, String message) {
		super(message);
		this.code = code;
	}

	public NumberedException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}
}
