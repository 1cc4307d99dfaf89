package com.jalmefen.sensors.validator;

import com.jalmefen.exceptions.BadDataInputRuntimeException;

/**
 * Checks of the text fields the pages send; a field that fails throws
 * BadDataInputRuntimeException.
 */
public class InputValidator {

	/** a mandatory field must not be empty; a value may hold letters, digits, blanks, _ . and - only */
	public static void validateInputStringBasic(String value, String fieldName, boolean mandatory) {
		if (value == null || value.isEmpty()) {
			if (mandatory) {
				throw new BadDataInputRuntimeException("ERROR: FIELD [" + fieldName + "] CANNOT BE EMPTY");
			}
		} else if (!value.matches("[A-Za-z0-9_. -]+")) {
			throw new BadDataInputRuntimeException("ERROR: FIELD [" + fieldName + "] MAY HOLD LETTERS, DIGITS, BLANKS, _ . AND - ONLY, NOT [" + value + "]");
		}
	}
}
