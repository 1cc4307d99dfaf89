/*
 * Sorts bricks by status descending, so active (1) come before inactive (0) and deleted (-1) come
 * last.
 */
package com.jalmefen.util.global.dto;

import java.util.Comparator;

/** active bricks (status 1) before inactive ones (0) */
public class BrickDataComparator implements Comparator<BricksDataObject> {
	@Override
	public int compare(BricksDataObject a, BricksDataObject b) {
		return Integer.compare(b.getStatus(), a.getStatus());
	}
}
