package com.jalmefen.util.global.dto;

import java.util.ArrayList;

/**
 * The histogram of corrections of one brick (its technical id), with a label.
 */
public class CalibrationHistogramWrapperDataObject {
	private final String brickstuniqueId;
	private final ArrayList<CalibrationHistogramDataObject> histogram;
	private final String label;

	public CalibrationHistogramWrapperDataObject(String brickstuniqueId, ArrayList<CalibrationHistogramDataObject> histogram, String label) {
		this.brickstuniqueId = brickstuniqueId;
		this.histogram = histogram;
		this.label = label;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public ArrayList<CalibrationHistogramDataObject> getHistogram() {
		return histogram;
	}

	public String getLabel() {
		return label;
	}
}
