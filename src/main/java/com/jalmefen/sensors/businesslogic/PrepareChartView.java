package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The chart files of the time series pages. Each chart is a JSON series and a small JS file that
 * has the static script js/chart.js draw it where the JS file is included.
 */
public class PrepareChartView {
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * js/custom_timechart_<brickid>.js with its series js/custom_timechart_<brickid>.json: the
	 * values of the last 24 hours. brickid is a technical id or a brickuniqueid.
	 */
	public void createJSFilesForBricksTimeSeries(String brickid) {
		BricksDataObject brick = new BricksFacade().findBrick(brickid);
		if (brick == null) {
			return;
		}
		String name = "js/custom_timechart_" + brickid;
		JSONFileUpdate.writeDocrootFile(name + ".json", JSONFileUpdate.toSeries(new BricksValueFacade()
				.findBrickValueForBrickUniqueIDAfterTimestamp(brick.getUniqueId(), new Timestamp(System.currentTimeMillis() - DAY_MS))));
		writeChartScript(name + ".js", name + ".json", brick.getUserdescription(), 0);
	}

	/** a JS file that draws the series of jsonFile, reloading it every refreshSeconds (0: never) */
	public static void writeChartScript(String jsFile, String jsonFile, String title, int refreshSeconds) {
		JSONFileUpdate.writeDocrootFile(jsFile, "drawChart(\"" + jsonFile + "\", \"" + String.valueOf(title).replaceAll("[\"\\\\<>]", "")
				+ "\", " + refreshSeconds + ");\n");
	}

	/** the min/max/avg bricks (temperature, ADC) that are active or inactive, in brickuniqueid order */
	public List<BricksDataObject> getMinMaxAvgBricksAsObjectsWithStatusActiveInactive() {
		return new PrepareBricksView().listAllSensors().stream().filter(BricksDataObject::isMinMaxAvgBrickDataType)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	public List<BricksDataObject> getActiveBricksAsObjects() {
		return new PrepareBricksView().listAllActiveSensors();
	}

	/** the min/max/avg bricks that are active or inactive and have values */
	public List<BricksDataObject> getMinMaxAvgDataBricksWithHistoricalDataAsObject() {
		BricksValueFacade bvf = new BricksValueFacade();
		return getMinMaxAvgBricksAsObjectsWithStatusActiveInactive().stream()
				.filter(b -> bvf.countBrickValueByBrickUniqueID(b.getUniqueId()) > 0).collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * js/custom_historical_data_zoom_template_<uniqueId>.js and
	 * js/custom_historical_data_zoom_template_stddev_<uniqueId>.js with their series: the average
	 * and the standard deviation of each day's values.
	 */
	public void createJSFilesForBrickHistoricalData(BricksDataObject brick) {
		Map<Timestamp, List<Double>> days = new TreeMap<Timestamp, List<Double>>();
		for (BricksValueDataObject value : new BricksValueFacade().findBrickValueForBrickUniqueIDAfterTimestamp(brick.getUniqueId(),
				new Timestamp(0))) {
			days.computeIfAbsent(Timestamp.valueOf(value.getCreatedtimestamp().toLocalDateTime().toLocalDate().atStartOfDay()),
					d -> new ArrayList<Double>()).add(value.getReadingvalue().doubleValue());
		}
		List<BricksValueDataObject> avg = new ArrayList<BricksValueDataObject>(), stddev = new ArrayList<BricksValueDataObject>();
		for (Map.Entry<Timestamp, List<Double>> day : days.entrySet()) {
			double mean = day.getValue().stream().mapToDouble(Double::doubleValue).average().getAsDouble();
			avg.add(point(day.getKey(), mean));
			stddev.add(point(day.getKey(), Math.sqrt(day.getValue().stream().mapToDouble(v -> (v - mean) * (v - mean)).average().getAsDouble())));
		}
		writeHistoricalChart("js/custom_historical_data_zoom_template_", brick, avg, "daily average");
		writeHistoricalChart("js/custom_historical_data_zoom_template_stddev_", brick, stddev, "daily standard deviation");
	}

	private static BricksValueDataObject point(Timestamp time, double value) {
		BricksValueDataObject point = new BricksValueDataObject();
		point.setCreatedtimestamp(time);
		point.setReadingvalue(BigDecimal.valueOf(value));
		return point;
	}

	private static void writeHistoricalChart(String prefix, BricksDataObject brick, List<BricksValueDataObject> series, String what) {
		String name = prefix + brick.getUniqueId();
		JSONFileUpdate.writeDocrootFile(name + ".json", JSONFileUpdate.toSeries(series));
		writeChartScript(name + ".js", name + ".json", brick.getUserdescription() + ": " + what, 0);
	}
}
