/*
 * Runs the bricks page, the manage page and the start-up against a server that TestServer starts
 * once for the class. Each test drives the server through HTTP requests and radio answers given
 * with TestServer.answer. It then checks the pages returned, the command lines read back with
 * TestServer.commands, and the database through the facades. All tests share one database, so most
 * use radio addresses of their own.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.BrickDirectRuleFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start-up, the bricks page and the manage page */
public class BricksIT {
	/**
	 * The radio the scan discovers; RADIO_LONG is the same address in the comma-separated byte
	 * form that the ND answer carries after nodeAddress64=.
	 */
	private static final String RADIO = "0013a20040b1c2d3";
	private static final String RADIO_LONG = "0x00,0x13,0xa2,0x00,0x40,0xb1,0xc2,0xd3";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Takes the first stored brick with this brickuniqueid; when none is stored, get(0) throws
	 * IndexOutOfBoundsException and the calling test fails.
	 */
	private static BricksDataObject brick(String brickuniqueid) {
		return new BricksFacade().findBrickByBrickUniqueId(brickuniqueid).get(0);
	}

	@Test
	public void startUpCopiesPicturesAndWritesTheCounterFile() throws Exception {
		String docroot = TestServer.setting("docroot");
		// Waits for the counter file before the other checks, which also expect the start-up to
		// have placed the picture and the event file.
		TestServer.waitFor("the counter file", () -> new File(docroot + "index_counter.json").isFile());
		assertTrue(new File(docroot + "upload/STARTUP.JPG").isFile());
		assertTrue(Files.getPosixFilePermissions(new File(docroot + "msg_event.json").toPath()).contains(PosixFilePermission.GROUP_WRITE));
		assertTrue(new String(Files.readAllBytes(new File(docroot + "index_counter.json").toPath())).contains("\"bricks\":"));
	}

	@Test
	public void scanDiscoversRadiosThatAreAddedWithTheirDirectRules() throws Exception {
		assertEquals(200, TestServer.post("JSPBricks", "command", "SCANRNETWORK").statusCode());
		// The scan writes a findall command as tab-separated fields: an address, the command, the
		// value _, a correlation id of word characters and at least one more field.
		assertTrue(TestServer.commands().stream().anyMatch(line -> line.matches("0x00,0x00,0x00,0x00,0x00,0x00,0xff,0xff\tfindall\t_\t\\w+\t.+")));

		// Answers the scan from another radio that reports RADIO as a node; the page then lists
		// RADIO with "no" in the next column.
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0x00,0x00,0x01", "ND", "C1", new Timestamp(System.currentTimeMillis()).toString(),
				"nodeAddress64=" + RADIO_LONG);
		TestServer.waitFor("the discovered radio", () -> TestServer.get("JSPBricks").body().contains("<td>" + RADIO + "</td><td>no</td>"));

		// One request both stores the sensor under RADIO and drops RADIO from the discovered list.
		String page = TestServer.get("JSPBricks?addToDB=" + RADIO + "_28F97009060000D5&removeFromList=" + RADIO).body();
		assertTrue(page, page.contains("<td>" + RADIO + "_28F97009060000D5</td><td>TEMPERATURE</td><td>push</td>"));
		assertTrue(page, !page.contains("<td>" + RADIO + "</td>"));
		List<BrickDirectRuleDataObject> rules = new BrickDirectRuleFacade().findBrickDirectRulesByBrickUniqueId(RADIO);
		// Storing the first sensor of a radio also creates its direct rules: 16 of them, the one
		// at index 15 carrying rule id 15.
		assertEquals(16, rules.size());
		assertEquals(15, rules.get(15).getRuleId());

		// the same sensor again adds nothing
		TestServer.get("JSPBricks?addToDB=" + RADIO + "_28F97009060000D5");
		// Adding the same sensor again still leaves one brick and 16 rules, so neither step stores
		// a duplicate.
		assertEquals(1, new BricksFacade().findBrickByBrickUniqueId(RADIO + "_28F97009060000D5").size());
		assertEquals(16, new BrickDirectRuleFacade().findBrickDirectRulesByBrickUniqueId(RADIO).size());
	}

	@Test
	public void sensorListsOfARadioAndOfTheBaseStationOfferTheirSensors() throws Exception {
		String radio = "0013a20040e5f6a7";
		TestServer.get("JSPBricks?scannSList=1&XbeeAddrForSList=" + radio);
		List<String> commands = TestServer.commands();
		// Asking for the sensor list of a radio writes two commands to it, sendSLIST and
		// sendPLIST.
		assertTrue(commands.stream().anyMatch(line -> line.startsWith(radio + "\tsendSLIST\t")));
		assertTrue(commands.stream().anyMatch(line -> line.startsWith(radio + "\tsendPLIST\t")));
		String now = new Timestamp(System.currentTimeMillis()).toString();
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xe5,0xf6,0xa7", "sendSLIST", "C2", now, "2811111111111111");
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xe5,0xf6,0xa7", "sendPLIST", "C3", now, "B0,ADC0");
		// The SLIST post is repeated on every try of the wait, so a later try picks up answers
		// that arrived after an earlier one.
		TestServer.waitFor("both answers", () -> {
			TestServer.post("JSPBricks", "command", "SLIST", "radioaddress", radio);
			return TestServer.get("JSPBricks").body().contains(radio + "_ADC0");
		});
		String page = TestServer.get("JSPBricks").body();
		// Each listed sensor gets an Add link of the form JSPBricks?addToDB=<radio>_<sensor>: one
		// comes from the sensor list answer and one from the port list.
		assertTrue(page, page.contains("<a href=\"JSPBricks?addToDB=" + radio + "_2811111111111111\">Add</a>"));
		assertTrue(page, page.contains("<a href=\"JSPBricks?addToDB=" + radio + "_B0\">Add</a>"));

		// A base station sensor is a folder under basestation.w1.dir holding a w1_slave file, and
		// it is added by the name BASESTATION_<folder>.
		File sensor = new File(TestServer.setting("basestation.w1.dir"), "28-0316a2798cff");
		sensor.mkdirs();
		Files.write(new File(sensor, "w1_slave").toPath(), "72 01 4b 46 7f ff 0e 10 57 t=23125\n".getBytes());
		TestServer.post("JSPBricks", "command", "SLIST", "radioaddress", "BASESTATION");
		assertTrue(TestServer.get("JSPBricks").body().contains("sensorAddress: 'BASESTATION_28-0316a2798cff'"));
		assertEquals(200, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress",
				"BASESTATION_28-0316a2798cff").statusCode());
		assertEquals("TEMPERATURE", brick("BASESTATION_28-0316a2798cff").getBricktype());
		// stored once only
		assertEquals(500, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress",
				"BASESTATION_28-0316a2798cff").statusCode());
		// a sensor no longer connected to the base station
		assertEquals(500, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress",
				"BASESTATION_28-000000000000").statusCode());
	}

	@Test
	public void readingOfAKnownBrickShowsAsItsLatestValue() throws Exception {
		String radio = "0013a20040aabbcc";
		// The first add of radio_ADC0 succeeds and the second is refused with 500, so a brick is
		// stored once only.
		assertEquals(200, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", radio + "_ADC0").statusCode());
		assertEquals(500, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", radio + "_ADC0").statusCode());
		// Two readings of ADC0: 611 with a fixed time and 617 stamped now; the page must end up
		// showing 617.
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xaa,0xbb,0xcc", "readADC", "C4", "ADC0", "611", "2026-12-17 10:00:00.0");
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xaa,0xbb,0xcc", "readADC", "C5", "ADC0", "617", new Timestamp(System.currentTimeMillis()).toString());
		// a brick the database does not know
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xaa,0xbb,0xcc", "readADC", "C6", "ADC1", "3", new Timestamp(System.currentTimeMillis()).toString());
		// Values show with four decimals, so 617 appears as 617.0000, both in the page and at the
		// end of the chart series.
		TestServer.waitFor("the latest value", () -> TestServer.get("JSPBricks").body().contains("<td>617.0000</td>"));
		String docroot = TestServer.setting("docroot");
		String series = new String(Files.readAllBytes(new File(docroot + "js/custom_timechart_" + radio + "_ADC0.json").toPath()));
		assertTrue(series, series.endsWith(",617.0000]]"));
		assertTrue(new File(docroot + "js/custom_timechart_" + radio + "_ADC0.js").isFile());
		// The push data file is named after the technical id of the brick, not after its
		// brickuniqueid.
		assertTrue(new File(docroot + "data_push_" + brick(radio + "_ADC0").getUniqueId() + ".json").isFile());
		assertTrue(new BricksFacade().findBrickByBrickUniqueId(radio + "_ADC1").isEmpty());
	}

	@Test
	public void settingsFormAndManagePageChangeABrick() throws Exception {
		String buid = "0013a20040ddeeff_B1";
		TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", buid);
		assertEquals("out", brick(buid).getPushpull());
		assertEquals(200, TestServer.post("JSPBricks", "command", "transmitMODALBrickConfigValues", "radioaddress", buid,
				"description", "garden lamp", "active", "0", "datacollectionminutes", "6").statusCode());
		assertEquals("garden lamp", brick(buid).getUserdescription());
		assertEquals(0, brick(buid).getStatus());
		// On the settings form, datacollectionminutes 6 gives an hourly cron schedule; the bricks
		// page shows that choice as option 6, labelled 1 h.
		assertEquals("0 0 0/1 1/1 * ? *", brick(buid).getCronschedule());

		assertTrue(TestServer.get("JSPBricks").body().contains("<option value=\"6\" selected>1 h</option>"));
		assertFalse(TestServer.get("JSPManageBrick").body().contains("The brick unique id"));
		// A brickUID holding only the radio address lists the stored bricks of that radio, here B1
		// with 01 and out.
		String page = TestServer.get("JSPManageBrick?brickUID=0013a20040ddeeff").body();
		assertTrue(page, page.contains("<td>" + buid + "</td><td>01</td><td>out</td>"));
		assertEquals(200, TestServer.post("JSPManageBrick", "brickUID", buid, "status", "1", "portdescription", "porch lamp",
				"picturename", "", "datacollectionminutes", "2").statusCode());
		assertEquals("porch lamp", brick(buid).getUserdescription());
		assertEquals(1, brick(buid).getStatus());
		// On the manage form, datacollectionminutes 2 gives a schedule of every ten minutes.
		assertEquals("0 0/10 * * * ?", brick(buid).getCronschedule());
		// the form sent after the FTP server page, and from a session that has not loaded the page (new or expired)
		TestServer.get("JSPManageFTPServer?ftpUID=new");
		// The manage form must still be accepted after another page has been loaded in the same
		// session.
		assertEquals(200, TestServer.post("JSPManageBrick", "brickUID", buid, "status", "1", "portdescription", "porch light",
				"picturename", "", "datacollectionminutes", "2").statusCode());
		// The finally block makes the second otherUser call run even when the assertion inside
		// fails.
		TestServer.otherUser();
		try {
			assertEquals(200, TestServer.post("JSPManageBrick", "brickUID", buid, "status", "1", "portdescription", "front light",
					"picturename", "", "datacollectionminutes", "2").statusCode());
		} finally {
			TestServer.otherUser();
		}
		assertEquals("front light", brick(buid).getUserdescription());
	}

	@Test
	public void wrongInputIsRefused() throws Exception {
		// Each request is refused with 500: a sensor part without a number, an unknown command, an
		// incomplete radio address, datacollectionminutes 9 or 0, and a sensor list request with
		// no radio address.
		assertEquals(500, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", "0013a20040ddeeff_B").statusCode());
		assertEquals(500, TestServer.post("JSPBricks", "command", "REBOOT").statusCode());
		assertEquals(500, TestServer.post("JSPBricks", "command", "SLIST", "radioaddress", "0013a2").statusCode());
		assertEquals(500, TestServer.post("JSPBricks", "command", "transmitMODALBrickConfigValues", "radioaddress", "0013a20040ddeeff_B1",
				"description", "x", "active", "1", "datacollectionminutes", "9").statusCode());
		assertEquals(500, TestServer.post("JSPBricks", "command", "transmitMODALBrickConfigValues", "radioaddress", "0013a20040ddeeff_B1",
				"description", "x", "active", "1", "datacollectionminutes", "0").statusCode());
		assertEquals(500, TestServer.get("JSPBricks?scannSList=1").statusCode());
	}
}
