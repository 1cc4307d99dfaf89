/*
 * Unchecked exception carrying only a message, thrown when a calibration's reference brick is
 * missing.
 */
package com.jalmefen.exceptions;

public class DataInconsistentRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataInconsistentRuntimeException(String message) {
		super(message);
	}
}
