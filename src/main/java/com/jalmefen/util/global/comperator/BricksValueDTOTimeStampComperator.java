package com.jalmefen.util.global.comperator;

import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.util.Comparator;

/** newest value first; values without a time, and missing ones, last */
public class BricksValueDTOTimeStampComperator implements Comparator<BricksValueDataObject> {
	private static final Comparator<BricksValueDataObject> ORDER = Comparator.nullsLast(Comparator
			.comparing(BricksValueDataObject::getCreatedtimestamp, Comparator.nullsLast(Comparator.<Timestamp>reverseOrder())));

	@Override
	public int compare(BricksValueDataObject a, BricksValueDataObject b) {
		return ORDER.compare(a, b);
	}
}
