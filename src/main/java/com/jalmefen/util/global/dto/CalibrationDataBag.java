package com.jalmefen.util.global.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A calibration with its bricks. Bricks added as selection entries are kept, if ticked, as plain
 * bricks, so the bricks of a bag are always BricksDataObject.
 */
public class CalibrationDataBag {
	private final CalibrationDataObject calibration;
	private final List<BricksDataObject> bricks = new ArrayList<BricksDataObject>();

	public CalibrationDataBag(CalibrationDataObject calibration) {
		this.calibration = calibration;
	}

	/** adds the brick if it is selected */
	public void addSelectedBrick(BricksDataObjectSelected brick) {
		if (brick.isSelected()) {
			bricks.add(new BricksDataObject(brick));
		}
	}

	public CalibrationDataObject getCalibration() {
		return calibration;
	}

	public List<BricksDataObject> getBricks() {
		return bricks;
	}
}
