/*
 * Holds one offering read from the offerings file as plain strings, and turns the price into a
 * number only when asked.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/** one licence offering of the offerings file (xml/features.xsd) */
public class FeatureOfferingDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String features;
	private String endPrice;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	public void setEndPrice(String endPrice) {
		this.endPrice = endPrice;
	}

	public BigDecimal getEndPriceAsBigDecimal() {
		// Parses on every call: "19.90" gives 19.90 with scale 2, a non-numeric price throws
		// NumberFormatException and a null one throws NullPointerException.
		return new BigDecimal(endPrice);
	}

	public String toString() {
		return id + "\t" + name;
	}
}
