package com.jalmefen.util.global.dto;

import java.math.BigDecimal;

/**
 * A calibration as the calibration manager lists it: with the number of its values, their minimum
 * and maximum, and the brickuniqueid of its reference brick.
 */
public class CalibrationDataObjectForDispl extends CalibrationDataObject {
	private static final long serialVersionUID = 1L;

	private long calibrationTotalDataCount;
	private String referenceSensorName;
	private BigDecimal maxValue;
	private BigDecimal minValue;

	public CalibrationDataObjectForDispl(CalibrationDataObject cdo) {
		super(cdo);
	}

	public long getCalibrationTotalDataCount() {
		return calibrationTotalDataCount;
	}

	public void setCalibrationTotalDataCount(long calibrationTotalDataCount) {
		this.calibrationTotalDataCount = calibrationTotalDataCount;
	}

	public String getReferenceSensorName() {
		return referenceSensorName;
	}

	public void setReferenceSensorName(String referenceSensorName) {
		this.referenceSensorName = referenceSensorName;
	}

	public BigDecimal getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}

	public BigDecimal getMinValue() {
		return minValue;
	}

	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}
}
