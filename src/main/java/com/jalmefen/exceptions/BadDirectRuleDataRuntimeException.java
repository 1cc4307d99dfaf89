/*
 * Unchecked exception with a message and, in its second constructor, the cause it wraps, so the
 * underlying failure is kept.
 */
package com.jalmefen.exceptions;

public class BadDirectRuleDataRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadDirectRuleDataRuntimeException(String message) {
		super(message);
	}

	public BadDirectRuleDataRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
