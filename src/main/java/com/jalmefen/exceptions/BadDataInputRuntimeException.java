/*
 * Unchecked IllegalArgumentException carrying only a message, thrown on invalid page input or
 * unknown ids.
 */
package com.jalmefen.exceptions;

public class BadDataInputRuntimeException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;

	public BadDataInputRuntimeException(String message) {
		super(message);
	}
}
