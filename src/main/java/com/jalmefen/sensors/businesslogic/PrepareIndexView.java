package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The dashboard (index page) and its chart files.
 */
public class PrepareIndexView {

	/** makes sure the folder of the generated chart files exists */
	public PrepareIndexView() {
		new File(PropertiesFileReader.getInstance().getProperty("docroot") + "js").mkdirs();
	}

	/**
	 * the brickuniqueids of PrepareChartView.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive,
	 * in its order
	 */
	public List<String> getMinMaxAvgBricksAsObjectsWithStatusActiveInactive() {
		return new PrepareChartView().getMinMaxAvgBricksAsObjectsWithStatusActiveInactive().stream()
				.map(BricksDataObject::getBrickuniqueid).collect(Collectors.toCollection(ArrayList::new));
	}
}
