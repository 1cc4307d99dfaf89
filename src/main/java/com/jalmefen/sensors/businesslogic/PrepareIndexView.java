package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

	/**
	 * the docroot file jsonFileName: the number of values collected on each of the last daysBack
	 * days, today included, as series [[day in ms, number], ...]
	 */
	public void createJsonFileDataPointsTotal(int daysBack, String jsonFileName) throws ParseException {
		LocalDate first = LocalDate.now().minusDays(daysBack - 1);
		Map<LocalDate, Long> counts = new HashMap<LocalDate, Long>();
		for (Object[] day : new BricksValueFacade().countBrickValuesByDay(Timestamp.valueOf(first.atStartOfDay()))) {
			counts.put(((java.sql.Date) day[0]).toLocalDate(), (Long) day[1]);
		}
		StringBuilder json = new StringBuilder("[");
		for (LocalDate day = first; !day.isAfter(LocalDate.now()); day = day.plusDays(1)) {
			json.append(json.length() > 1 ? "," : "").append('[').append(Timestamp.valueOf(day.atStartOfDay()).getTime()).append(',')
					.append(counts.getOrDefault(day, 0L)).append(']');
		}
		JSONFileUpdate.writeDocrootFile(jsonFileName, json.append(']').toString());
	}
}
