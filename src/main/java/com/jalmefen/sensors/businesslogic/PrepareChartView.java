package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.sql.Timestamp;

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
}
