/*
 * Runs the calibration wizard on JSPCalibrate and the calibration manager on JSPCalibrationManager
 * against the server TestServer starts once. The tests register sensors and feed them readOW
 * readings, either as radio answers or straight through CalibrationFacade. They then check the
 * recorded values, the computed corrections and the chart files under docroot. For each selected
 * sensor and point, a calibration value holds the reading, the reference and the correction, which
 * is the reference minus the reading.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.blueline.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The calibration wizard and the calibration manager */
public class CalibrationIT {
	/**
	 * The current time rounded down to a whole second, so the reading times built from it come out
	 * exact in the chart series and in the second offsets of the median test.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
	private static final CalibrationFacade cf = new CalibrationFacade();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static BricksDataObject sensor(String brickuniqueid) {
		return new BricksFacade().createBrick(new BricksUpdateObject(brickuniqueid));
	}

	/** the readings of the sensor as the radio sends them, one a minute up to a minute ago */
	private static void readings(BricksDataObject sensor, String... values) throws Exception {
		// The brickuniqueid is <radio>_<sensor>: the radio part addresses the answer, and the
		// sensor part goes into its fields.
		String[] address = sensor.getBrickuniqueid().split("_");
		for (int i = 0; i < values.length; i++) {
			// With three values, the readings are stamped NOW-180000, NOW-120000 and NOW-60000:
			// one minute apart, the last a minute before NOW.
			TestServer.answer(address[0], "readOW", "CAL" + i, address[1], values[i], new Timestamp(NOW - (values.length - i) * 60000L).toString());
		}
	}

	private static int select(BricksDataObject sensor, String value) throws Exception {
		// The sensor address carries the Checked suffix of the checkbox id on the page;
		// valueChangedTo 1 selects the sensor and 0 clears it.
		return TestServer.post("JSPCalibrate", "command", "sendSelectedSensorsValue", "sensorAddress", sensor.getBrickuniqueid() + "Checked",
				"valueChangedTo", value).statusCode();
	}

	/**
	 * Returns the text after the first occurrence of before, up to the next occurrence of after;
	 * the tests use it to pull ids out of the pages.
	 */
	private static String between(String text, String before, String after) {
		int from = text.indexOf(before) + before.length();
		return text.substring(from, text.indexOf(after, from));
	}

	private static String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TestServer.setting("docroot") + name).toPath()), "UTF-8");
	}

	@Test
	public void wizardRecordsTheReadingsOfTheSensorsAndStopsAgainstTheirAverage() throws Exception {
		// a sensor removed and another registered between two page loads: the list follows, though the count stays
		BricksDataObject gone = sensor("0013a20040cb0001_28CB01CB01CB0108");
		// The page loaded after one sensor is deleted and another registered must show the new
		// sensor and not the deleted one.
		TestServer.get("JSPCalibrate");
		new TMORFacade().deleteBrickDataTree(gone.getUniqueId());
		BricksDataObject added = sensor("0013a20040cb0001_28CB01CB01CB0109");
		String step1 = TestServer.get("JSPCalibrate").body();
		assertTrue(step1.contains("id=\"" + added.getBrickuniqueid() + "Checked\"") && !step1.contains("id=\"" + gone.getBrickuniqueid() + "Checked\""));
		BricksDataObject a = sensor("0013a20040cb0001_28CB01CB01CB0101"), b = sensor("0013a20040cb0001_28CB01CB01CB0102");
		assertTrue(TestServer.get("JSPCalibrate").body().contains("id=\"" + a.getBrickuniqueid() + "Checked\""));
		assertEquals(200, select(a, "1"));
		assertEquals(200, select(b, "1"));
		String step2 = TestServer.get("JSPCalibrate?processStep=1SelectionToDisplaySelection").body();
		assertTrue(step2.contains("<td>" + a.getBrickuniqueid() + "</td>") && step2.contains("<td>" + b.getBrickuniqueid() + "</td>"));
		// The calibration number comes from the calibrationIDSelected field of step 3 and is sent
		// back unchanged.
		String number = between(TestServer.get("JSPCalibrate?processStep=3SelectionToDisplayINputConfig").body(), "name=\"calibrationIDSelected\" value=\"", "\"");
		String review = TestServer.post("JSPCalibrate", "command", "GoToReViewAndStart", "processStep", "4DisplaySelectionToStartConfirm",
				"calibrationIDSelected", number, "userdescriptionCalibration", "cellar", "selectRefValueType", "average", "selectRefSensor", "",
				"picturename", "").body();
		assertTrue(review, review.contains("<td>average of the 2 Sensors</td>"));
		// another user's wizard starts with nothing selected and leaves this one's selection and calibration alone
		TestServer.otherUser();
		try {
			TestServer.get("JSPCalibrate");
			assertTrue(!TestServer.get("JSPCalibrate?processStep=1SelectionToDisplaySelection").body().contains("<td>" + a.getBrickuniqueid() + "</td>"));
		} finally {
			TestServer.otherUser();
		}
		String running = TestServer.post("JSPCalibrate", "command", "5StartCalibration", "processStep", "5StartCalibration").body();
		String id = between(running, "<span id=\"calibrationIDToStop\">", "</span>");
		// While the calibration runs, its status holds the chosen calibration number; stopping it
		// sets the status to 0.
		assertEquals(Integer.parseInt(number), cf.findCalibrationByUniqueId(id).getStatus());
		assertTrue(running.contains("<script src=\"js/custom_calibration_template_zoom_" + id + "_" + a.getUniqueId() + ".js\"></script>"));

		readings(a, "20", "22", "21");
		readings(b, "22", "22", "23");
		// Three readings from each of two sensors give the 6 calibration values to wait for.
		TestServer.waitFor("the readings of the calibration", () -> cf.findCalibrationValuesByCalibrationID(id).size() == 6);
		assertEquals(200, TestServer.post("JSPCalibrate", "command", "sendUpdateCalibrationWorkinProgressCharts").statusCode());
		// The chart series of sensor a lists each reading as [time in ms, value with four
		// decimals], oldest first.
		assertEquals("[[" + (NOW - 180000) + ",20.0000],[" + (NOW - 120000) + ",22.0000],[" + (NOW - 60000) + ",21.0000]]",
				file("js/custom_calibration_" + id + "_" + a.getUniqueId() + ".json"));

		assertTrue(TestServer.post("JSPCalibrate", "command", "stopCalibration", "calibrationIDToStop", id).body().contains("id=\"stopped\""));
		assertEquals(0, cf.findCalibrationByUniqueId(id).getStatus());
		// the averages of the three points are 21, 22 and 22
		List<String> computed = new ArrayList<String>();
		for (CalibrationValueDataObject v : cf.findCalibrationValuesByCalibrationID(id)) {
			// Each row reads: a or b, reading, reference, correction. At the first point a reads
			// 20 and b reads 22, so the average is 21, a gets 21 - 20 = 1 and b gets 21 - 22 = -1.
			computed.add((v.getBrickstuniqueId().equals(a.getUniqueId()) ? "a " : "b ") + v.getReadingvalue() + " " + v.getReferencevalue() + " " + v.getCalibrationvalue());
		}
		assertEquals(6, computed.size());
		for (String row : new String[] { "a 20.0000 21.0000 1.0000", "b 22.0000 21.0000 -1.0000", "a 22.0000 22.0000 0.0000",
				"b 22.0000 22.0000 0.0000", "a 21.0000 22.0000 1.0000", "b 23.0000 22.0000 -1.0000" }) {
			assertTrue(computed.toString(), computed.contains(row));
		}
		// a stopped calibration records no more readings
		long before = new BricksValueFacade().countBrickValueByBrickUniqueID(a.getUniqueId());
		TestServer.answer("0013a20040cb0001", "readOW", "CAL9", "28CB01CB01CB0101", "25", new Timestamp(NOW).toString());
		TestServer.waitFor("the reading", () -> new BricksValueFacade().countBrickValueByBrickUniqueID(a.getUniqueId()) > before);
		assertEquals(6, cf.findCalibrationValuesByCalibrationID(id).size());
		select(a, "0");
		select(b, "0");
	}

	@Test
	public void managerListsCountMinMaxAndShowsCurvesHistogramsAndRSquare() throws Exception {
		// Registers c and d and builds the calibration straight through the facade, with c as the
		// reference, status 97, and c and d selected.
		BricksDataObject c = sensor("0013a20040cb0002_28CB02CB02CB0201"), d = sensor("0013a20040cb0002_28CB02CB02CB0202");
		CalibrationDataObject cdo = new CalibrationDataObject();
		cdo.setStatus(97);
		cdo.setReference(c.getBrickuniqueid());
		CalibrationDataBag bag = new CalibrationDataBag(cdo);
		for (BricksDataObject sensor : new BricksDataObject[] { c, d }) {
			BricksDataObjectSelected selected = new BricksDataObjectSelected(sensor);
			selected.setSelected(true);
			bag.addSelectedBrick(selected);
		}
		// This third sensor is added without setSelected(true) and records no values, so the 8
		// values are 4 readings from each of c and d.
		bag.addSelectedBrick(new BricksDataObjectSelected(sensor("0013a20040cb0002_28CB02CB02CB0203")));
		String id = cf.createCalibration(new CalibrationUpdateBag(bag)).getCalibration().getUniqueId();
		readings(c, "20", "21", "22", "23");
		readings(d, "21", "22", "24", "24");
		TestServer.waitFor("the readings of the calibration", () -> cf.findCalibrationValuesByCalibrationID(id).size() == 8);

		String list = TestServer.get("JSPCalibrationManager").body();
		// The manager lists the reference with the count of values, 8, and the lowest and highest
		// reading over both sensors, 20 and 24.
		assertTrue(list, list.contains("<td>" + c.getBrickuniqueid() + "</td><td>8</td><td>20.0000</td><td>24.0000</td>"));
		assertEquals(200, TestServer.post("JSPCalibrationManager", "command", "stopCalibration", "calibrationIDToStop", id).statusCode());
		assertEquals(0, cf.findCalibrationByUniqueId(id).getStatus());

		String details = TestServer.get("JSPCalibrationManager?command=ShowCalibrationDetails&calibrationUID=" + id).body();
		Matcher script = Pattern.compile("<script src=\"(js/\\w+_" + id + "_\\w+)\\.js\"></script>").matcher(details);
		List<String> r2 = new ArrayList<String>();
		int charts = 0;
		while (script.find()) {
			charts++;
			// The first three charts belong to c and the last three to d.
			assertTrue(script.group(1), script.group(1).endsWith(id + "_" + (charts <= 3 ? c : d).getUniqueId()));
			// Only chart scripts that hold an R2 label yield a value, so the 6 charts give 4
			// values.
			Matcher value = Pattern.compile("R2 [a-z ]+ ([0-9.]+)\"").matcher(file(script.group(1) + ".js"));
			if (value.find()) {
				r2.add(value.group(1));
			}
		}
		assertEquals(6, charts);
		// c is the reference: no correction, fully explained; d's corrections are -1, -1, -2, -1
		assertEquals("[1.0000, 1.0000, 0.3086, 0.8963]", r2.toString());
		// d's corrections are c minus d: 20-21, 21-22, 22-24 and 23-24, that is -1, -1, -2 and -1.
		// The -2 falls in the bin shown at -1.75 and the three -1 values in the bin at -1.25.
		assertEquals("[[-1.75,1.0],[-1.25,3.0]]", file("js/custom_calibration_histogram_" + id + "_" + d.getUniqueId() + ".json"));

		assertEquals(200, TestServer.post("JSPCalibrationManager", "command", "setNewPicture", "pictureName", "cellar.JPG", "calibrationID", id,
				"calibrationUID", id).statusCode());
		assertEquals("./upload/cellar.JPG", cf.findCalibrationByUniqueId(id).getPicturename());
		assertEquals(200, TestServer.post("JSPCalibrationManager", "command", "deleteCalibration", "calibrationIDToStop", id).statusCode());
		// Deleting removes the calibration and all its values, and the manager no longer lists its
		// id.
		assertNull(cf.findCalibrationByUniqueId(id));
		assertEquals(0, cf.findCalibrationValuesByCalibrationID(id).size());
		assertTrue(!TestServer.get("JSPCalibrationManager").body().contains(id));
	}

	@Test
	public void stopTakesTheMedianOfThePointsAllSensorsReached() throws Exception {
		CalibrationDataObject cdo = new CalibrationDataObject();
		// Status 96 and reference "median": the values are written with createCalibrationValues
		// rather than through radio answers.
		cdo.setStatus(96);
		cdo.setReference("median");
		CalibrationDataBag bag = new CalibrationDataBag(cdo);
		// Readings per sensor; sensor 2 has a third reading that the other two lack.
		String[][] values = { { "20", "21" }, { "22", "25" }, { "23", "22", "24" } };
		List<String> sensors = new ArrayList<String>();
		for (int s = 0; s < values.length; s++) {
			BricksDataObjectSelected selected = new BricksDataObjectSelected(sensor("0013a20040cb0004_28CB04CB04CB040" + s));
			selected.setSelected(true);
			bag.addSelectedBrick(selected);
			sensors.add(selected.getUniqueId());
		}
		String id = cf.createCalibration(new CalibrationUpdateBag(bag)).getCalibration().getUniqueId();
		for (int s = 0; s < values.length; s++) {
			for (int i = 0; i < values[s].length; i++) {
				// Reading i of every sensor is stamped NOW + i seconds, so the sensors' readings
				// share the times of points 0, 1 and 2.
				cf.createCalibrationValues(new BricksValueDataObject(sensors.get(s), "readOW", values[s][i], new Timestamp(NOW + i * 1000).toString()));
			}
		}
		assertEquals(200, TestServer.post("JSPCalibrationManager", "command", "stopCalibration", "calibrationIDToStop", id).statusCode());
		List<String> computed = new ArrayList<String>();
		for (CalibrationValueDataObject v : cf.findCalibrationValuesByCalibrationID(id)) {
			// Each row reads: sensor index, second offset from NOW, correction.
			computed.add(sensors.indexOf(v.getBrickstuniqueId()) + " " + (v.getCreatedtimestamp().getTime() - NOW) / 1000 + " " + v.getCalibrationvalue());
		}
		// Sorting puts the rows in sensor, then point order. Point 0 holds 20, 22 and 23, median
		// 22, so sensor 0 gets 22 - 20 = 2; point 1 holds 21, 25 and 22, median 22, so sensor 1
		// gets 22 - 25 = -3.
		Collections.sort(computed);
		// the medians of the two points are both 22; the third reading of sensor 2 has no point
		assertEquals("[0 0 2.0000, 0 1 1.0000, 1 0 0.0000, 1 1 -3.0000, 2 0 -1.0000, 2 1 0.0000, 2 2 null]", computed.toString());
	}

	@Test
	public void wrongInputIsRefused() throws Exception {
		BricksDataObject e = sensor("0013a20040cb0003_28CB03CB03CB0301");
		TestServer.get("JSPCalibrate");
		// A sensor address without the Checked suffix is refused, as is valueChangedTo 2, and the
		// sensor stays unselected.
		assertEquals(500, TestServer.post("JSPCalibrate", "command", "sendSelectedSensorsValue", "sensorAddress", e.getBrickuniqueid(),
				"valueChangedTo", "1").statusCode());
		assertEquals(500, select(e, "2"));
		assertTrue(!TestServer.get("JSPCalibrate?processStep=1SelectionToDisplaySelection").body().contains(e.getBrickuniqueid()));
		// The review step is refused when the reference type is empty.
		assertEquals(500, TestServer.post("JSPCalibrate", "command", "GoToReViewAndStart", "processStep", "4DisplaySelectionToStartConfirm",
				"calibrationIDSelected", "12", "userdescriptionCalibration", "x", "selectRefValueType", "").statusCode());

		CalibrationDataObject cdo = new CalibrationDataObject();
		cdo.setReference("average");
		String id = cf.createCalibration(new CalibrationUpdateBag(new CalibrationDataBag(cdo))).getCalibration().getUniqueId();
		// A picture name containing ../ is refused, and the stored picture name stays null.
		assertEquals(500, TestServer.post("JSPCalibrationManager", "command", "setNewPicture", "pictureName", "../x.JPG", "calibrationID", id,
				"calibrationUID", id).statusCode());
		assertNull(cf.findCalibrationByUniqueId(id).getPicturename());
		// An unknown calibration id is refused both by setNewPicture and by stopCalibration.
		assertEquals(500, TestServer.post("JSPCalibrationManager", "command", "setNewPicture", "pictureName", "x.JPG", "calibrationID",
				"NoSuchCalibration00000", "calibrationUID", "NoSuchCalibration00000").statusCode());
		assertEquals(500, TestServer.post("JSPCalibrationManager", "command", "stopCalibration", "calibrationIDToStop", "NoSuchCalibration00000").statusCode());
		cf.deleteCalibration(id);
	}
}
