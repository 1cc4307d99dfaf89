package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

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
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject brick : new PrepareBricksView().listAllSensors()) {
			if (brick.isMinMaxAvgBrickDataType()) {
				retval.add(brick);
			}
		}
		return retval;
	}

	public List<BricksDataObject> getActiveBricksAsObjects() {
		return new PrepareBricksView().listAllActiveSensors();
	}

	/** the min/max/avg bricks that are active or inactive and have history rows */
	public List<BricksDataObject> getMinMaxAvgDataBricksWithHistoricalDataAsObject() {
		List<String> withHistory = new BricksHistoValueFacade().findBricksWithHistoRecords();
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject brick : getMinMaxAvgBricksAsObjectsWithStatusActiveInactive()) {
			if (withHistory.contains(brick.getUniqueId())) {
				retval.add(brick);
			}
		}
		return retval;
	}

	/**
	 * js/custom_historical_data_zoom_template_<uniqueId>.js and
	 * js/custom_historical_data_zoom_template_stddev_<uniqueId>.js with their series from the
	 * brick's history rows: the average and the standard deviation of each day.
	 */
	public void createJSFilesForBrickHistoricalData(BricksDataObject brick) {
		List<BricksValueDataObject> avg = new ArrayList<BricksValueDataObject>(), stddev = new ArrayList<BricksValueDataObject>();
		for (BricksHistoValueDataObject row : new BricksHistoValueFacade().findHistoryDataByBrickUniqueId(brick.getUniqueId())) {
			Timestamp day = new Timestamp(row.getHistorydate().getTime());
			avg.add(point(day, row.getReadingavg()));
			stddev.add(point(day, row.getReadingstddev()));
		}
		writeHistoricalChart("js/custom_historical_data_zoom_template_", brick, avg, "daily average");
		writeHistoricalChart("js/custom_historical_data_zoom_template_stddev_", brick, stddev, "daily standard deviation");
	}

	public static BricksValueDataObject point(Timestamp time, BigDecimal value) {
		BricksValueDataObject point = new BricksValueDataObject();
		point.setCreatedtimestamp(time);
		point.setReadingvalue(value);
		return point;
	}

	private static void writeHistoricalChart(String prefix, BricksDataObject brick, List<BricksValueDataObject> series, String what) {
		String name = prefix + brick.getUniqueId();
		JSONFileUpdate.writeDocrootFile(name + ".json", JSONFileUpdate.toSeries(series));
		writeChartScript(name + ".js", name + ".json", brick.getUserdescription() + ": " + what, 0);
	}
}
