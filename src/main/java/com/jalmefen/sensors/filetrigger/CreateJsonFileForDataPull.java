/*
 * Reads the brick's stored values from the epoch onward and groups them by calendar day, keeping
 * running statistics per day. It then writes them as one JSON array to the docroot file.
 */
package com.jalmefen.sensors.filetrigger;

import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.JSONFileUpdate;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.util.DoubleSummaryStatistics;
import java.util.Map;
import java.util.TreeMap;

/**
 * The minimum, maximum and average of each day of a brick's values as JSON file in the docroot:
 * [{"day":"2026-12-17","min":..,"max":..,"avg":..}, ...].
 */
public class CreateJsonFileForDataPull {

	public void createMinMaxAvgDataJsonFile(BricksDataObject brick, String jsonFileName) {
		// The TreeMap sorts its keys, and the yyyy-mm-dd form sorts by date, so days come out
		// oldest first.
		Map<String, DoubleSummaryStatistics> days = new TreeMap<String, DoubleSummaryStatistics>();
		for (BricksValueDataObject value : new BricksValueFacade().findBrickValueForBrickUniqueIDAfterTimestamp(brick.getUniqueId(),
				new Timestamp(0))) {
			// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f...", so the first 10 characters are
			// the date.
			String day = value.getCreatedtimestamp().toString().substring(0, 10);
			if (!days.containsKey(day)) {
				days.put(day, new DoubleSummaryStatistics());
			}
			days.get(day).accept(value.getReadingvalue().doubleValue());
		}
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<String, DoubleSummaryStatistics> day : days.entrySet()) {
			// A length above 1 means an entry follows "[", so a comma goes before every entry but
			// the first. No values gives "[]".
			json.append(json.length() > 1 ? "," : "").append("{\"day\":\"").append(day.getKey()).append("\",\"min\":")
					.append(day.getValue().getMin()).append(",\"max\":").append(day.getValue().getMax()).append(",\"avg\":")
					.append(day.getValue().getAverage()).append('}');
		}
		JSONFileUpdate.writeDocrootFile(jsonFileName, json.append(']').toString());
	}
}
