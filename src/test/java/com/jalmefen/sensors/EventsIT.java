/*
 * Tests the event log page, the data download page and the direct rule pages. Radio answers go in
 * through TestServer.answer, command and processed files are written straight into the folders
 * named by server settings, and commands sent to radios are read back with TestServer.commands.
 * Each test that needs direct rules creates a radio's rules with PrepareBricksView first. The rule
 * edit test depends on the correlation id the details page hands out and on the session that
 * showed the rule.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.BrickDirectRuleFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BrickDirectRuleUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The event log, the data download and the direct rules of the bricks */
public class EventsIT {
	private static final BrickDirectRuleFacade RULES = new BrickDirectRuleFacade();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** the 16 direct rules of the radio */
	private static List<BrickDirectRuleDataObject> rules(String radio) {
		// Creates the radio's direct rules and reads them back. The tests take the list index as
		// the rule id: get(3) is the rule that the readDRULE command for id 3 reads, and index 5
		// holds rule id 5.
		new PrepareBricksView().addBrickDirectRulesToDB(radio);
		return RULES.findBrickDirectRulesByBrickUniqueId(radio);
	}

	private static void write(String folder, String name, String... fields) throws Exception {
		// The fields are joined with tabs into a file with the given name, inside the folder that
		// the named setting points to.
		Files.write(new File(TestServer.setting(folder), name).toPath(), String.join("\t", fields).getBytes());
	}

	@Test
	public void eventLogListsAnswersWithTheirDirectRuleAndPendingCommands() throws Exception {
		String radio = "0013a20040e0e001";
		// Operation 7 is stored so that the event log shows the stored rule's operation next to
		// the answer.
		BrickDirectRuleDataObject rule = rules(radio).get(2);
		rule.setOperation(7);
		RULES.updateBrickDirectRule(new BrickDirectRuleUpdateObject(rule));
		// a direct rule of the brick fired; its value comes in hex
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xe0,0xe0,0x01", "RULE", "EVC1", "2", "1F", "2026-12-17 10:00:00.0", "heating");
		// A command file still in the folder for the brick; the log lists it with its fields.
		write("filetrigger.dir.tobrick", "sendSPTB1__" + radio + "__CORR_EVP1__1.txt", radio, "sendSPTB1", "1", "EVP1", "2026-12-17 10:00:01.0");
		// an empty answer, and the read of a 1-wire sensor whose correlation id begins another one
		TestServer.answer();
		write("filetrigger.dir.tobrickprocessed", "readOW__" + radio + "__CORR_EVOW1__1.txt", radio, "readOW", "28F97009060000D5", "EVOW1", "2026-12-17 10:00:02.0");
		write("filetrigger.dir.tobrickprocessed", "readOW__" + radio + "__CORR_EVOW12__1.txt", radio, "readOW", "28AA1B2C3D4E5F60", "EVOW12", "2026-12-17 10:00:02.0");
		TestServer.answer("0x00,0x13,0xa2,0x00,0x40,0xe0,0xe0,0x01", "RDOW", "EVOW1", "?", "22.5", "2026-12-17 10:00:03.0");

		String page = TestServer.get("JSPEventLog").body();
		// The row shows the stored operation 7, the rule id 2, the hex value 1F as 31 and the
		// correlation id, and it links to the rule's edit page.
		assertTrue(page, page.contains("<tr><td>" + radio + "</td><td>RULE</td><td>7</td><td>2</td><td>31</td><td>EVC1</td><td>2026-12-17 10:00:00.0</td>"
				+ "<td><a href=\"JSPBrickDirectRuleDetails?EditDirectRuleID=" + rule.getUniqueId() + "\">"));
		assertTrue(page, page.contains("<tr><td>" + radio + "</td><td>sendSPTB1</td><td>1</td><td>1</td><td>EVP1</td><td>2026-12-17 10:00:01.0</td></tr>"));
		// The row shows the sensor from the EVOW1 file, not the one from the EVOW12 file whose
		// correlation id begins with EVOW1.
		assertTrue(page, page.contains("<tr><td>" + radio + "</td><td>RDOW</td><td>RDOW</td><td>28F97009060000D5</td>"));
	}

	@Test
	public void downloadIsBuiltListedAndDeletedButNothingOutsideItsFolder() throws Exception {
		String buid = "0013a20040e0e004_ADC0";
		// The brick is created by address, and the technical id that values are stored under is
		// looked up.
		new PrepareBricksView().addBrickToDB(buid);
		String techId = new BricksFacade().findBrickByBrickUniqueId(buid).get(0).getUniqueId();
		BricksValueDataObject value = new BricksValueDataObject(techId, "readADC", "432", "2026-12-17 11:00:00.0");
		// The reading port becomes its own column in the download line.
		value.setReadingport("ADC0");
		new BricksValueFacade().createBrickValue(value);
		File folder = new File(TestServer.setting("docroot") + TestServer.setting("downloaddata.foldername"));
		// before the first download the folder is not there yet
		FileUtils.deleteDirectory(folder);
		// The page is fetched while the folder is missing and must still answer 200.
		assertEquals(200, TestServer.get("JSPDLValues").statusCode());
		folder.mkdirs();
		// The names that exist before the download, used to pick out the new file.
		List<String> before = Arrays.asList(folder.list());

		assertEquals("success", TestServer.post("JSPDLValues", "ajax", "download").body());
		String name = Arrays.stream(folder.list()).filter(n -> !before.contains(n)).findFirst().get();
		assertTrue(new String(Files.readAllBytes(new File(folder, name).toPath()))
				.contains(buid + "," + techId + ",readADC,ADC0,432.0000,2026-12-17 11:00:00.0\n"));
		assertTrue(TestServer.get("JSPDLValues").body().contains("<a href=\"download/" + name + "\">"));
		assertEquals(200, TestServer.get("download/" + name).statusCode());

		// a name that leaves the download folder deletes nothing
		File outside = new File(TestServer.setting("docroot"), "keep.txt");
		Files.write(outside.toPath(), "keep".getBytes());
		TestServer.get("JSPDLValues?deleteFileWithName=../keep.txt");
		assertTrue(outside.exists());

		// After the delete the page no longer lists the file and the file is gone.
		assertFalse(TestServer.get("JSPDLValues?deleteFileWithName=" + name).body().contains(name));
		assertFalse(new File(folder, name).exists());
	}

	@Test
	public void copyCarriesTheRuleValuesToAnotherRuleIdOfTheRadio() throws Exception {
		List<BrickDirectRuleDataObject> rules = rules("0013a20040e0e002");
		BrickDirectRuleDataObject source = rules.get(2);
		source.setEvent("D0");
		source.setOperation(10);
		source.setCompvalueow(new BigDecimal("225"));
		source.setAction("B0");
		source.setActionvalue(1);
		RULES.updateBrickDirectRule(new BrickDirectRuleUpdateObject(source));

		// Copies the rule values of id 2 onto rule id 5 of the same radio.
		assertEquals(200, TestServer.get("JSPBrickDirectRule?CopyDirectRuleID=" + source.getUniqueId() + "&new_ruleIDTarget=5").statusCode());
		BrickDirectRuleDataObject target = RULES.findBrickDirectRuleByUniqueId(rules.get(5).getUniqueId());
		assertEquals(5, target.getRuleId());
		// The copy gets the description of its own rule id, not the source's description.
		assertEquals("RULE 5", target.getRuledescription());
		// The BigDecimal compare value 225 comes back with four decimals.
		assertEquals("D0 10 225.0000 B0 1", target.getEvent() + " " + target.getOperation() + " " + target.getCompvalueow() + " "
				+ target.getAction() + " " + target.getActionvalue());

		// Rule ids run from 0 to 15 for the 16 rules, so 16 is refused.
		assertEquals(500, TestServer.get("JSPBrickDirectRule?CopyDirectRuleID=" + source.getUniqueId() + "&new_ruleIDTarget=16").statusCode());
		assertEquals(500, TestServer.get("JSPBrickDirectRule?CopyDirectRuleID=NOSUCHRULE&new_ruleIDTarget=3").statusCode());
		// An unknown rule id on the details page gets a message instead of an error status.
		assertTrue(TestServer.get("JSPBrickDirectRuleDetails?EditDirectRuleID=NOSUCHRULE").body().contains("The direct rule NOSUCHRULE was not found."));
	}

	@Test
	public void ruleIsReadFromTheBrickChangedAndWrittenBack() throws Exception {
		String radio = "0013a20040e0e003";
		String address = "0x00,0x13,0xa2,0x00,0x40,0xe0,0xe0,0x03";
		String uid = rules(radio).get(3).getUniqueId();
		String page = TestServer.get("JSPBrickDirectRuleDetails?EditDirectRuleID=" + uid).body();
		// The correlation id is taken from the hidden form field, and each answer file and later
		// request has to carry it.
		Matcher correl = Pattern.compile("name=\"correlID\" value=\"(\\w+)\"").matcher(page);
		assertTrue(page, correl.find());
		String correlID = correl.group(1);
		// Showing the rule sent a readDRULE command for rule id 3 with that correlation id.
		assertTrue(TestServer.commands().stream().anyMatch(line -> line.startsWith(radio + "\treadDRULE\t3\t" + correlID + "\t")));

		// the answers of the brick: an OW operation above 9 shows the compare value in tenths
		write("filetrigger.dir.brickconfig", "RDRL__" + radio + "__CORR_" + correlID + "__1.txt", address, "RDRL", correlID, "3", "1", "25",
				"+22.5", "A", "1", "10", "1", "2026-12-17 12:00:00.0");
		// A second answer under another correlation id; polling with that id reads only this file.
		write("filetrigger.dir.brickconfig", "RDRL__" + radio + "__CORR_EVOFFOFF0001__1.txt", address, "RDRL", "EVOFFOFF0001", "3", "1", "25",
				"OFFOFF", "B", "1", "10", "1", "2026-12-17 12:00:00.0");
		// The poll returns the answer's tab-separated fields, where "+22.5" with operation 10
		// becomes 225.
		assertEquals(address + "\tRDRL\t" + correlID + "\t3\t1\t25\t225\tA\t1\t10\t1\t2026-12-17 12:00:00.0", TestServer.post("JSPBrickDirectRuleDetails",
				"actionPara", "pollBrickValues", "EditDirectRuleID", uid, "correlID", correlID).body());
		assertTrue(TestServer.post("JSPBrickDirectRuleDetails", "actionPara", "pollBrickValues", "EditDirectRuleID", uid, "correlID",
				"EVOFFOFF0001").body().contains("\tOFFOFF (4096)\tB\t"));

		// Name and value pairs, so the odd indexes hold values: 9 is the rule id, 11 the
		// description, 17 new_compvalueaio and 23 new_action, which the steps below change.
		String[] form = { "actionPara", "writeRule", "EditDirectRuleID", uid, "correlID", correlID, "brickID", radio, "ruleID", "3",
				"new_ruledescription", "heating", "new_status", "1", "new_eventsource", "D0", "new_compvalueaio", "1",
				"new_tempvalueoperation", "10", "new_tcv", "225", "new_action", "B0", "new_action_value", "1" };
		assertTrue(TestServer.post("JSPBrickDirectRuleDetails", form).body().contains("The rule was stored and written to the brick."));
		BrickDirectRuleDataObject stored = RULES.findBrickDirectRuleByUniqueId(uid);
		assertEquals("heating D0 1 10 B0", stored.getRuledescription() + " " + stored.getEvent() + " " + stored.getCompvaluea() + " "
				+ stored.getOperation() + " " + stored.getAction());
		// Exactly one write for this rule has been sent, carrying the correlation id.
		assertEquals(1, writes(radio, "\t3\t1\t25\t1\t10\t225\t10\t1\t" + correlID + "\t"));

		// the same values again, values of another rule id, values out of range
		assertTrue(TestServer.post("JSPBrickDirectRuleDetails", form).body().contains("Nothing changed: the rule was not written."));
		// Rule id 4 does not match the rule id 3 that the session showed.
		form[9] = "4";
		assertTrue(TestServer.post("JSPBrickDirectRuleDetails", form).body().contains("belong to another radio or rule id"));
		form[9] = "3";
		// 256 is refused with status 500.
		form[17] = "256";
		assertEquals(500, TestServer.post("JSPBrickDirectRuleDetails", form).statusCode());
		form[17] = "1";
		// The action B9 is refused.
		form[23] = "B9";
		assertEquals(500, TestServer.post("JSPBrickDirectRuleDetails", form).statusCode());
		// An empty text counts every writeDRULE line for the radio, so the unchanged, mismatched
		// and refused forms sent nothing more.
		assertEquals(1, writes(radio, ""));
		// the form sent from a session that has not shown the rule (new or expired)
		form[11] = "floor heating";
		form[23] = "B0";
		TestServer.otherUser();
		try {
			assertTrue(TestServer.post("JSPBrickDirectRuleDetails", form).body().contains("The rule was stored and written to the brick."));
		} finally {
			TestServer.otherUser();
		}
	}

	/** the writeDRULE lines to the radio that hold the text */
	private static long writes(String radio, String text) throws Exception {
		// Counts the command lines for the radio that begin with writeDRULE and contain the text;
		// an empty text counts them all.
		return TestServer.commands().stream().filter(line -> line.startsWith(radio + "\twriteDRULE") && line.contains(text)).count();
	}
}
