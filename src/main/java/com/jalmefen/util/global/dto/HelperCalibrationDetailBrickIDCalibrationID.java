/*
 * Carries one brick's row for a calibration's details; the constructor takes only the brick's
 * technical id, and label, uniqueId and description are filled in afterwards through setters.
 */
package com.jalmefen.util.global.dto;

/**
 * One brick of a calibration as its details list it.
 */
public class HelperCalibrationDetailBrickIDCalibrationID {
	private final String brickTechId;
	private String brickLabel;
	private String brickUniqueId;
	private String brickUserDescription;

	public HelperCalibrationDetailBrickIDCalibrationID(BricksDataObject brick, CalibrationDataObject calibration) {
		// The calibration argument is not read, and the other three fields stay null until their
		// setters run.
		brickTechId = brick.getUniqueId();
	}

	public String getBrickTechId() {
		return brickTechId;
	}

	public void setBrickLabel(String brickLabel) {
		this.brickLabel = brickLabel;
	}

	public String getBrickUniqueId() {
		return brickUniqueId;
	}

	public void setBrickUniqueId(String brickUniqueId) {
		this.brickUniqueId = brickUniqueId;
	}

	public String getBrickUserDescription() {
		return brickUserDescription;
	}

	public void setBrickUserDescription(String brickUserDescription) {
		this.brickUserDescription = brickUserDescription;
	}
}
