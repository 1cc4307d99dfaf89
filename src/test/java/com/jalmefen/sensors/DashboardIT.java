/*
 * End-to-end tests of the dashboard. The first test registers a sensor through the bricks page,
 * adds a rule and a silent action for it, and feeds in an answer line. It then waits until the
 * action is logged and checks the dashboard HTML and the chart and data files the dashboard
 * writes. The second test rebuilds the data points history, stores one more value, rebuilds it
 * again and expects the last entry to rise by one. An unknown action must return an error status.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dashboard */
public class DashboardIT {
	private static final String SENSOR = "0013a20040da0006_28D1D2D3D4D5D6D7";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static String docrootFile(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TestServer.setting("docroot") + name).toPath()));
	}

	@Test
	public void dashboardShowsLatestValuesLiveChartsAndActions() throws Exception {
		// The sensor is added by its address, and its technical id is looked up afterwards because
		// the rule, the action log and the push data file are keyed by that id.
		TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", SENSOR);
		String techId = new BricksFacade().findBrickByBrickUniqueId(SENSOR).get(0).getUniqueId();
		// A "dataexists" rule triggered on status; the dashboard later shows it as "exists on
		// status any reading".
		TestServer.get("JSPRules?AddedRuleForBrickuniqueID=" + techId + "&selectRule=dataexists&ruleDescription=any+reading&triggerMechanism=onstatus");
		String ruleId = new RuleFacade().findRulesByBrickUniqueId(techId).get(0).getUniqueId();
		TestServer.get("JSPRules?AddedActionForRuleuniqueID=" + ruleId + "&selectAction=silent");
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xda,0x00,0x06", "readOW", "C1", "28D1D2D3D4D5D6D7", "21.5", new Timestamp(System.currentTimeMillis()).toString());
		// Polls until the rule's log holds exactly one row, so the answer has been processed
		// before the dashboard is read; without this wait the page could be fetched before the
		// value arrives.
		TestServer.waitFor("the silent action's run", () -> new ActionLogFacade().findActionLogByRuleUniqueId(ruleId).size() == 1);

		String page = TestServer.get("").body();
		assertTrue(page, page.contains("<td>" + SENSOR + "</td><td>" + SENSOR + "</td><td>21.5000</td>"));
		assertTrue(page, page.contains("<script src=\"js/custom_pushbrick_realtime_" + SENSOR + ".js\"></script>"));
		// The script's name uses the sensor address, but the data file it draws uses the technical
		// id.
		assertEquals("drawChart(\"data_push_" + techId + ".json\", \"" + SENSOR + "\", 10);\n",
				docrootFile("js/custom_pushbrick_realtime_" + SENSOR + ".js"));
		assertTrue(docrootFile("data_push_" + techId + ".json").endsWith(",21.5000]]"));
		String lastRun = "<td>" + SENSOR + "</td>\n  <td>exists on status any reading</td>\n  <td>21.5000</td>";
		// (?s) lets . cross line ends. The same run row has to appear in the last actions table
		// and again in the later table of latest actions per rule.
		assertTrue(page, page.matches("(?s).*<table id=\"lastactions\".*" + lastRun + ".*<table id=\"uniquebyrulelatestactions\".*" + lastRun + ".*"));
		assertTrue(page, page.contains("<script src=\"js/custom_stackchart_dataproducers.js\"></script>"));
		assertTrue(docrootFile("js/custom_stackchart_dataproducers.js").startsWith("drawChart(\"data-points-total-history.json\""));
	}

	@Test
	public void recalculationRebuildsTheHistoryFileAndAnUnknownActionIsRefused() throws Exception {
		assertEquals(200, TestServer.get("JSPIndex?action=RecalcCollectedDataPoints").statusCode());
		String before = docrootFile("data-points-total-history.json");
		// Splitting on "],[" gives one part per entry, so the history holds 100 entries.
		assertEquals(100, before.split("\\],\\[").length);
		// The number between the last comma and the closing "]]", e.g. "...,[x,42]]" gives "42".
		String today = before.substring(before.lastIndexOf(',') + 1, before.length() - 2);

		// The value is stored under an id that belongs to no registered brick, yet the rebuilt
		// total still grows by it.
		BricksValueDataObject value = new BricksValueDataObject("DASHBOARD", "readOW", "1", new Timestamp(System.currentTimeMillis()).toString());
		new BricksValueFacade().createBrickValue(value);
		TestServer.get("JSPIndex?action=RecalcCollectedDataPoints");
		String after = docrootFile("data-points-total-history.json");
		// This holds only if nothing else stores a value between the two rebuilds.
		assertEquals(Long.parseLong(today) + 1, Long.parseLong(after.substring(after.lastIndexOf(',') + 1, after.length() - 2)));

		// An action name the index page does not know is answered with status 500.
		assertEquals(500, TestServer.get("JSPIndex?action=RecalcEverything").statusCode());
	}
}
