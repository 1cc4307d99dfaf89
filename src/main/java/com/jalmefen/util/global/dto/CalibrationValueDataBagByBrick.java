package com.jalmefen.util.global.dto;

import java.util.ArrayList;

/**
 * The calibration values of one brick (its technical id), oldest first.
 */
public class CalibrationValueDataBagByBrick {
	private final String brickstuniqueId;
	private final ArrayList<CalibrationValueDataObject> calibrationValuesList = new ArrayList<CalibrationValueDataObject>();

	public CalibrationValueDataBagByBrick(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public ArrayList<CalibrationValueDataObject> getCalibrationValuesList() {
		return calibrationValuesList;
	}
}
