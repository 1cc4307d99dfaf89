package com.jalmefen.util.global.dto;

import java.util.ArrayList;

/**
 * The calibration values of one brick, oldest first.
 */
public class CalibrationValueDataBagByBrick {
	private final ArrayList<CalibrationValueDataObject> calibrationValuesList = new ArrayList<CalibrationValueDataObject>();

	public ArrayList<CalibrationValueDataObject> getCalibrationValuesList() {
		return calibrationValuesList;
	}
}
