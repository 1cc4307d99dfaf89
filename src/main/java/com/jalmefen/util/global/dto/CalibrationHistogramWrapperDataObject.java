package com.jalmefen.util.global.dto;

import java.util.ArrayList;

/**
 * The histogram of corrections of one brick; the page names the brick itself, so its technical id
 * and the label are not kept.
 */
public class CalibrationHistogramWrapperDataObject {
	private final ArrayList<CalibrationHistogramDataObject> histogram;

	public CalibrationHistogramWrapperDataObject(String brickstuniqueId, ArrayList<CalibrationHistogramDataObject> histogram, String label) {
		this.histogram = histogram;
	}

	public ArrayList<CalibrationHistogramDataObject> getHistogram() {
		return histogram;
	}
}
