package com.jalmefen.util.global.dto;

import java.util.ArrayList;

/**
 * The 12 fields of the RDRL answer of a brick to readDRULE: address, RDRL, correlation id, then
 * rule id, status, event, OW compare value, OW operation (hex), event value, action, action value
 * and the time. toString gives them tab separated: the answer the details page reads.
 */
public class JSPValuesForRDRLDataObject {
	private ArrayList<String> values = new ArrayList<String>();

	public void setValues(ArrayList<String> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return String.join("\t", values);
	}
}
