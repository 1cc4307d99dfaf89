package com.jalmefen.sensors.json;

import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.JSONHistoricalData;

import java.util.List;

/**
 * Brings data into the form its JSON files take.
 */
public class TransformDataToJasonFileFormat {

	/** the history rows of the brick as series of [day, value], one per statistic */
	public static JSONHistoricalData transformHistoricalData(List<BricksHistoValueDataObject> rows, String brickTechId) {
		JSONHistoricalData data = new JSONHistoricalData(brickTechId);
		for (BricksHistoValueDataObject row : rows) {
			data.add(row);
		}
		return data;
	}
}
