package com.jalmefen.util.global.comperator;

import com.jalmefen.util.global.dto.JSPToBrickFileContentDataObject;

import java.util.Comparator;

/**
 * Newest command first, by the time text of the command file (java.sql.Timestamp text sorts as
 * the time does); commands without a time last.
 */
public class JSPToBrickFileContentDataObjectComperator implements Comparator<JSPToBrickFileContentDataObject> {
	@Override
	public int compare(JSPToBrickFileContentDataObject a, JSPToBrickFileContentDataObject b) {
		String ta = a.getTimestamp();
		String tb = b.getTimestamp();
		if (ta == null) {
			return tb == null ? 0 : 1;
		}
		if (tb == null) {
			return -1;
		}
		return tb.compareTo(ta);
	}
}
