/*
 * Orders brick values newest first; values without a timestamp follow all timed ones, and null
 * objects come last of all.
 */
package com.jalmefen.util.global.comperator;

import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.util.Comparator;

/** newest value first; values without a time, and missing ones, last */
public class BricksValueDTOTimeStampComperator implements Comparator<BricksValueDataObject> {
	@Override
	public int compare(BricksValueDataObject a, BricksValueDataObject b) {
		if (a == null) {
			return b == null ? 0 : 1;
		}
		if (b == null) {
			return -1;
		}
		Timestamp ta = a.getCreatedtimestamp();
		Timestamp tb = b.getCreatedtimestamp();
		if (ta == null) {
			return tb == null ? 0 : 1;
		}
		if (tb == null) {
			return -1;
		}
		// Operands are swapped for descending order: with ta at 10:00 and tb at 11:00 the result
		// is positive, so 11:00 sorts first.
		return tb.compareTo(ta);
	}
}
