package com.jalmefen.util.global.comperator;

import com.jalmefen.util.global.dto.JSPToBrickFileContentDataObject;

import java.util.Comparator;

/**
 * Newest command first, by the time text of the command file (java.sql.Timestamp text sorts as
 * the time does); commands without a time last.
 */
public class JSPToBrickFileContentDataObjectComperator implements Comparator<JSPToBrickFileContentDataObject> {
	private static final Comparator<JSPToBrickFileContentDataObject> ORDER = Comparator
			.comparing(JSPToBrickFileContentDataObject::getTimestamp, Comparator.nullsLast(Comparator.<String>reverseOrder()));

	@Override
	public int compare(JSPToBrickFileContentDataObject a, JSPToBrickFileContentDataObject b) {
		return ORDER.compare(a, b);
	}
}
