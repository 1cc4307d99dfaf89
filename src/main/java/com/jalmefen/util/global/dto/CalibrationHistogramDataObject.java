package com.jalmefen.util.global.dto;

/**
 * One class of a brick's histogram of corrections: its middle and how many corrections fall in it.
 */
public class CalibrationHistogramDataObject {
	private final double classCenter;
	private final int count;

	public CalibrationHistogramDataObject(double classCenter, int count) {
		this.classCenter = classCenter;
		this.count = count;
	}

	public double getClassCenter() {
		return classCenter;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "CalibrationHistogramDataObject [classCenter=" + classCenter + ", count=" + count + "]";
	}
}
