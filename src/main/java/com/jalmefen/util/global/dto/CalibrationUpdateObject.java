package com.jalmefen.util.global.dto;

/**
 * The values of a calibration to write with CalibrationFacade.updateCalibration.
 */
public class CalibrationUpdateObject extends CalibrationDataObject {
	private static final long serialVersionUID = 1L;

	public CalibrationUpdateObject(CalibrationDataObject cdo) {
		super(cdo);
	}
}
