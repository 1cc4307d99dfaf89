/*
 * Orders sensor values by timestamp, oldest first, and puts values with a null timestamp ahead of
 * all others.
 */
package com.jalmefen.util.global.comperator;

import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.sql.Timestamp;
import java.util.Comparator;

/** oldest value first; without a value first of all */
public class SensorValueDataObjectTimeStampComperator implements Comparator<SensorValueDataObject> {
	@Override
	public int compare(SensorValueDataObject a, SensorValueDataObject b) {
		// Only null timestamps are handled here; a and b themselves must not be null.
		return Comparator.nullsFirst(Comparator.<Timestamp>naturalOrder()).compare(a.getTimestamp(), b.getTimestamp());
	}
}
