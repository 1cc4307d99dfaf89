package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPushEvent;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPActionLogViewCompositeDataObject;
import com.jalmefen.util.global.dto.JSPLastActionDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dashboard (index page) and its chart files.
 */
public class PrepareIndexView {
	private static final int LAST_ACTIONS = 10;
	private static final int REFRESH_SECONDS = 10;
	private static final String DATA_POINTS_FILE = "data-points-total-history.json";

	/** makes sure the folder of the generated chart files exists */
	public PrepareIndexView() {
		new File(PropertiesFileReader.getInstance().getProperty("docroot") + "js").mkdirs();
	}

	/** the bricks of the status (1 active, 0 inactive) and mode (push, pull, out) that have values, with the latest */
	public List<SensorValueDataObject> getLatestValuesForBrickWithStatus(int status, String mode) {
		ArrayList<SensorValueDataObject> retval = new ArrayList<SensorValueDataObject>();
		for (SensorValueDataObject svdo : new PrepareBricksView().getLatestValuesForEachBrick()) {
			if (("Active".equals(svdo.getStatus()) ? 1 : 0) == status && mode.equals(svdo.getMode())) {
				retval.add(svdo);
			}
		}
		return retval;
	}

	/**
	 * js/custom_pushbrick_realtime_<brickid as JS id>.js: the chart of the brick's last 2 hours,
	 * reloaded every REFRESH_SECONDS from the JSON file each pushed value renews
	 */
	public void createJSFilesForPushBrickRealTimeTimeSeries(String brickid) {
		BricksDataObject brick = new BricksFacade().findBrick(brickid);
		new CreateJsonFileForDataPushEvent().create2HoursWindowJsonFile(brick);
		PrepareChartView.writeChartScript("js/custom_pushbrick_realtime_" + new IDGenerator().comformIDToJS(brickid) + ".js",
				CreateJsonFileForDataPushEvent.jsonFileName(brick), brick.getUserdescription(), REFRESH_SECONDS);
	}

	/** the latest LAST_ACTIONS action runs, newest first */
	public List<JSPLastActionDataObject> getLastActions() {
		return lastActions(new ActionLogFacade().findLatestActionLogs(LAST_ACTIONS));
	}

	/** the latest action run of each rule, newest first */
	public List<JSPLastActionDataObject> getLatestActionByRule() {
		Map<String, ActionLogDataObject> latest = new LinkedHashMap<String, ActionLogDataObject>();
		for (ActionLogDataObject log : new ActionLogFacade().findLatestActionLogOfEachRule()) {
			latest.putIfAbsent(log.getRuleuniqueId(), log);
		}
		return lastActions(new ArrayList<ActionLogDataObject>(latest.values()));
	}

	private List<JSPLastActionDataObject> lastActions(List<ActionLogDataObject> logs) {
		ArrayList<JSPLastActionDataObject> retval = new ArrayList<JSPLastActionDataObject>();
		for (JSPActionLogViewCompositeDataObject run : new PrepareActionLogView().withRulesActionsAndBricks(logs)) {
			retval.add(new JSPLastActionDataObject(run));
		}
		return retval;
	}

	/** how many action runs getLastActions lists */
	public int getLastActionsLength() {
		return getLastActions().size();
	}

	/**
	 * js/custom_stackchart_dataproducers.js: the chart of the values collected per day
	 * (data-points-total-history.json, made first if missing, for the days of the setting
	 * jspindex.stackchart.datapoints.daysback), reloaded every refreshMinutes
	 */
	public void createJSFilesForStackChartDataProducers(int refreshMinutes) {
		if (!new File(PropertiesFileReader.getInstance().getProperty("docroot") + DATA_POINTS_FILE).isFile()) {
			try {
				createJsonFileDataPointsTotal(PropertiesFileReader.getInstance().getPropertyAsInt("jspindex.stackchart.datapoints.daysback"),
						DATA_POINTS_FILE);
			} catch (ParseException e) {
				throw new IllegalStateException(e);
			}
		}
		PrepareChartView.writeChartScript("js/custom_stackchart_dataproducers.js", DATA_POINTS_FILE, "values collected per day",
				refreshMinutes * 60);
	}

	/**
	 * the brickuniqueids of PrepareChartView.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive,
	 * in its order
	 */
	public List<String> getMinMaxAvgBricksAsObjectsWithStatusActiveInactive() {
		ArrayList<String> retval = new ArrayList<String>();
		for (BricksDataObject brick : new PrepareChartView().getMinMaxAvgBricksAsObjectsWithStatusActiveInactive()) {
			retval.add(brick.getBrickuniqueid());
		}
		return retval;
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
