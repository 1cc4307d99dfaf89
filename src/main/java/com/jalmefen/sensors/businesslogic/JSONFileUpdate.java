package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Writes the JSON and JS files the pages load from the docroot.
 */
public class JSONFileUpdate {

	/** index_counter.json: how many bricks and values the database holds */
	public void updateIndexCounterJSONFile() {
		writeDocrootFile("index_counter.json", "{\"bricks\":" + new BricksFacade().findAllBricks().size()
				+ ",\"datapoints\":" + new BricksValueFacade().countAllBrickValues()
				+ ",\"updated\":\"" + new Timestamp(System.currentTimeMillis()) + "\"}");
	}

	/** the values as a series [[time in ms, value], ...] */
	public static String toSeries(Collection<BricksValueDataObject> values) {
		StringBuilder json = new StringBuilder("[");
		for (BricksValueDataObject value : values) {
			json.append(json.length() > 1 ? "," : "").append('[').append(value.getCreatedtimestamp().getTime()).append(',')
					.append(value.getReadingvalue()).append(']');
		}
		return json.append(']').toString();
	}

	/** writes the file under the docroot in one step, so a page never loads half a file */
	public static void writeDocrootFile(String relativeName, String content) {
		FileHandler.writeFile(PropertiesFileReader.getInstance().getProperty("docroot") + relativeName, content);
	}
}
