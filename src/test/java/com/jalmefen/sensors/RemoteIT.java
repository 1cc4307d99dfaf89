/*
 * Checks the brick network console and the remote control of output ports. Console commands and
 * port changes are written as tab-separated command files that TestServer can list. Radio events
 * are fed in through TestServer.answer or posted as ajax. The setup stores port B0 of one radio,
 * and the tests add further ports to the same database. Each console command carries its own
 * correlation id, so commandWritten can find its line among those of the other tests.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

/** The brick network console and the remote control of output ports */
public class RemoteIT {
	/**
	 * One radio address in two forms. The short form is 16 hex digits, and the long form gives the
	 * same eight bytes as comma-separated 0x pairs, which is how command files and events name the
	 * radio.
	 */
	private static final String RADIO = "0013a20040c0ffee";
	private static final String RADIO_LONG = "0x00,0x13,0xa2,0x00,0x40,0xc0,0xff,0xee";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// Stores port B0 of the radio once for all tests. Ports are written as the address, an
		// underscore and the port.
		TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", RADIO + "_B0");
	}

	/**
	 * The expected text is followed by a tab and a date and time. It is used as part of the
	 * regular expression, so it is matched, not compared literally.
	 */
	private static boolean commandWritten(String line) throws Exception {
		return TestServer.commands().stream().anyMatch(command -> command.matches(line + "\t[-0-9]+ [:.0-9]+"));
	}

	@Test
	public void consoleCommandsAreWrittenAsCommandFiles() throws Exception {
		String page = TestServer.get("JSPManageBrickNet").body();
		assertTrue(page, page.contains(">" + RADIO_LONG + "</option>"));
		assertTrue(page, page.contains("<option value=\"readADC\" >READ ADC</option>"));

		page = TestServer.get("JSPManageBrickNet?inputbrickuid=" + RADIO_LONG + "&selectedcommand=readOW&commandparameter=OW1&correlationvalue=CORRCONS01").body();
		// The file name is the command, the radio, CORR_ with the correlation id, and 22 word
		// characters.
		assertTrue(page, page.matches("(?s).*<span id=\"filename\">.*COMMAND__" + RADIO_LONG + "__CORR_CORRCONS01__\\w{22}\\.txt</span>.*"));
		assertTrue(commandWritten(RADIO_LONG + "\treadOW\tOW1\tCORRCONS01"));
		TestServer.get("JSPManageBrickNet?inputbrickuid=" + RADIO_LONG + "&selectedcommand=RDOP&commandparameter=&correlationvalue=CORRCONS02");
		// An empty parameter is written as "_".
		assertTrue(commandWritten(RADIO_LONG + "\tRDOP\t_\tCORRCONS02"));
		page = TestServer.get("JSPManageBrickNet?inputbrickuid=" + RADIO + "_B0&selectedcommand=sendPING&correlationvalue=CORRCONS03").body();
		assertTrue(page, page.contains("sendPING__" + RADIO + "_B0__CORR_CORRCONS03__"));
		// A port address is written as given, and this file name starts with the command itself.
		assertTrue(commandWritten(RADIO + "_B0\tsendPING\t_\tCORRCONS03"));
		TestServer.get("JSPManageBrickNet?inputbrickuid=" + RADIO_LONG + "&selectedcommand=readADC&commandparameter=0&correlationvalue=CORRCONS04");
		assertTrue(commandWritten(RADIO_LONG + "\treadADC\t0\tCORRCONS04"));
		// no ADC number: sent as the other commands without a parameter
		assertEquals(200, TestServer.get("JSPManageBrickNet?inputbrickuid=" + RADIO_LONG + "&selectedcommand=readADC&commandparameter=&correlationvalue=CORRCONS05").statusCode());
		// Written with "_" like the parameterless RDOP above, with status 200.
		assertTrue(commandWritten(RADIO_LONG + "\treadADC\t_\tCORRCONS05"));

		// a correlation id that leads out of the command folder
		assertEquals(500, TestServer.get("JSPManageBrickNet?inputbrickuid=" + RADIO + "&selectedcommand=RDOP&correlationvalue=/../../x").statusCode());
	}

	/**
	 * The ajax body is a JSON line of tab-separated event fields. The page shows one table row for
	 * each nodeAddress64 value in the event.
	 */
	@Test
	public void nodeDiscoveryEventListsTheNodes() throws Exception {
		String page = TestServer.post("JSPManageBrickNet", "ajax", "{\"line\": \"0x00,0x13,0xa2,0x00,0x40,0x00,0x00,0x01\\tND\\tC7\\t2026-12-17 10:00:00.0"
				+ "\\tnodeAddress64=" + RADIO_LONG + " nodeAddress64=0x00,0x13,0xa2,0x00,0x40,0xa0,0x99,0x40\"}").body();
		assertTrue(page, page.contains("<tr><td>" + RADIO_LONG + "</td></tr>"));
		assertTrue(page, page.contains("<tr><td>0x00,0x13,0xa2,0x00,0x40,0xa0,0x99,0x40</td></tr>"));
		// an event that begins with the first node
		page = TestServer.post("JSPManageBrickNet", "ajax", "nodeAddress64=" + RADIO_LONG + " nodeAddress64=0x00,0x13,0xa2,0x00,0x40,0xa0,0x99,0x41").body();
		// The event starts directly with a nodeAddress64 value, and its second node is still
		// listed.
		assertTrue(page, page.contains("<tr><td>0x00,0x13,0xa2,0x00,0x40,0xa0,0x99,0x41</td></tr>"));
	}

	@Test
	public void outputPortIsSetAndAnswersWithTheAcknowledgedValue() throws Exception {
		assertTrue(TestServer.get("JSPRemoteControl").body().contains("<td>" + RADIO + "_B0</td>"));
		// The request runs on another thread, so this thread can write the acknowledgement while
		// the request is still open. answer.get() then returns the reply.
		CompletableFuture<HttpResponse<String>> answer = CompletableFuture.supplyAsync(() -> {
			try {
				return TestServer.post("JSPRemoteControl", "commando", "savechangeOutputPort", "port", RADIO + "_B0", "valueOfPort", "1.0000");
			} catch (Exception e) {
				// A Supplier cannot throw checked exceptions, so the exception is wrapped.
				// answer.get() reports it as an ExecutionException.
				throw new IllegalStateException(e);
			}
		});
		// The set command names the radio in long form. The command for port B0 is sendSPTB0, and
		// the value is passed exactly as posted.
		TestServer.waitFor("the set command", () -> TestServer.commands().stream()
				.anyMatch(line -> line.startsWith(RADIO_LONG + "\tsendSPTB0\t1.0000\t")));
		TestServer.answer(RADIO_LONG, "sendSPTB0", "C8", "B0", "1.0000", new Timestamp(System.currentTimeMillis()).toString());
		String json = answer.get().body();
		// The reply echoes the port and the acknowledged value before any further fields.
		assertTrue(json, json.startsWith("{\"port\": \"" + RADIO + "_B0\", \"value\": \"1.0000\","));
		assertTrue(TestServer.get("JSPRemoteControl").body().contains("<td id=\"value_" + RADIO + "_B0\">1.0000 at "));
	}

	@Test
	public void pageTakesAnyListedPortAndKnowsTheDiscoveredRadiosOfTheDatabase() throws Exception {
		for (String port : new String[] { RADIO + "_B1", "0013a20040c0fff0_B0" }) {
			// Adds a second port of the same radio and a port of another radio.
			TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", port);
		}
		// A node discovery event that names the radio, so the page can list it as discovered.
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0x00,0x00,0x01", "ND", "C9", "2026-12-17 10:00:00.0", "nodeAddress64=" + RADIO_LONG);
		TestServer.waitFor("the discovered radio", () -> TestServer.get("JSPRemoteControl").body().contains("<tr><td>" + RADIO + "</td>"));
		// the port of another radio, listed after the radio's own ports, leaves it in the database
		assertTrue(TestServer.get("JSPRemoteControl").body().contains("<tr><td>" + RADIO + "</td><td>in database</td></tr>"));
		for (String port : new String[] { RADIO + "_B0", RADIO + "_B1" }) {
			// Both of the radio's ports accept a new value, with status 200.
			assertEquals(port, 200, TestServer.get("JSPRemoteControl?idofthebrickport=" + port + "&newvaltoset=1").statusCode());
		}
	}

	@Test
	public void wrongInputOfTheRemoteControlSendsNothing() throws Exception {
		// Four refusals: an unknown commando, a port without its underscore, a value that is not a
		// number, and a radio that is not in the database.
		String[][] wrong = { { "switch", RADIO + "_B0", "1" }, { "savechangeOutputPort", RADIO + "B0", "1" },
				{ "savechangeOutputPort", RADIO + "_B0", "on" }, { "savechangeOutputPort", "0013a20040c0ffe9_B0", "1" } };
		// Counts the set-port lines before sending. An unchanged count afterwards shows that no
		// wrong input wrote a command.
		long before = TestServer.commands().stream().filter(line -> line.contains("\tsendSPT")).count();
		for (String[] input : wrong) {
			// Each wrong input is answered with an empty body.
			assertEquals("", TestServer.post("JSPRemoteControl", "commando", input[0], "port", input[1], "valueOfPort", input[2]).body());
		}
		assertEquals(before, TestServer.commands().stream().filter(line -> line.contains("\tsendSPT")).count());
	}
}
