package com.jalmefen.util.global.dto;

import java.math.BigDecimal;

/**
 * One point of a brick's correction curve: the value the brick measured and the reference at that
 * point; calculateCorrectionValues gives the correction, reference minus measured.
 */
public class CalibrationReferenceObject {
	private final BigDecimal measuredValue;
	private final BigDecimal referenceValue;
	private BigDecimal correctionValue;
	private String brickUID;

	public CalibrationReferenceObject(BigDecimal measuredValue, BigDecimal referenceValue) {
		this.measuredValue = measuredValue;
		this.referenceValue = referenceValue;
	}

	public void calculateCorrectionValues() {
		correctionValue = referenceValue.subtract(measuredValue);
	}

	public BigDecimal getMeasuredValue() {
		return measuredValue;
	}

	public BigDecimal getCorrectionValue() {
		return correctionValue;
	}

	public void setBrickUID(String brickUID) {
		this.brickUID = brickUID;
	}

	@Override
	public String toString() {
		return "CalibrationReferenceObject [brickUID=" + brickUID + ", measuredValue=" + measuredValue + ", referenceValue="
				+ referenceValue + ", correctionValue=" + correctionValue + "]";
	}
}
