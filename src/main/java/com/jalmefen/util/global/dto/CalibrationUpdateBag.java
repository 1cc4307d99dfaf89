package com.jalmefen.util.global.dto;

/**
 * A calibration and its bricks to store with CalibrationFacade.createCalibration.
 */
public class CalibrationUpdateBag extends CalibrationDataBag {

	public CalibrationUpdateBag(CalibrationDataBag bag) {
		super(new CalibrationDataObject(bag.getCalibration()));
		getBricks().addAll(bag.getBricks());
	}
}
