/*
 * Drives the running webapp over HTTP and checks the outcome in several places: the database
 * through the facades, the rendered pages, the mails GreenMail receives, the command lines written
 * for the bricks, and the timeline of a local Twitter API process. Readings enter as answer files
 * that the watcher stores, and the rules engine then runs the rule's actions and writes action log
 * rows. All tests share one server, one database and one mail server. So each test uses its own
 * sensor ids, and it counts from a baseline or waits for a condition instead of assuming an empty
 * store.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.JSPBricksSelectDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;

import java.io.File;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules page and the action log page, and the rules engine firing on the
 * readings the file watcher stores: e-mail to GreenMail, the set command of a port action, a tweet
 * to the Twitter stand-in of stubs/.
 */
public class RulesIT {
	/**
	 * Started once for the class on the port from the smtp.port setting; it keeps the mails of
	 * earlier tests, so checks count from the number received before.
	 */
	private static GreenMail smtp;
	/**
	 * Suffix of the correlation id "R<n>" of each injected reading; it is static, so ids stay
	 * distinct across all tests of the class.
	 */
	private static int lastReading;

	@BeforeClass
	public static void startServers() throws Exception {
		// Returns at once when the server already runs, so every test class in the JVM shares one
		// webapp and one database.
		TestServer.start();
		smtp = new GreenMail(new ServerSetup(Integer.parseInt(TestServer.setting("smtp.port")), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterClass
	public static void stopServers() {
		// Only the mail server stops; the webapp keeps running for other classes.
		smtp.stop();
	}

	/** the technical id of the sensor, added over the bricks page */
	private static String addSensor(String brickuniqueid) throws Exception {
		// Adds the brick through the same POST the bricks page uses; any status other than 200
		// fails the test here.
		assertEquals(200, TestServer.post("JSPBricks", "command", "sendSelectedSensorToAddToDB", "sensorAddress", brickuniqueid).statusCode());
		// The stored brick carries a generated uniqueId, unlike the "<radio>_<port>" string;
		// get(0) throws when the brick was not stored.
		return new BricksFacade().findBrickByBrickUniqueId(brickuniqueid).get(0).getUniqueId();
	}

	private static String query(String... fields) {
		StringBuilder query = new StringBuilder();
		// Fields come as name, value pairs, so an odd count fails at fields[i + 1]. No fields give
		// an empty string, so the bare page is requested. Example: ("a", "x y") gives "?a=x+y".
		for (int i = 0; i < fields.length; i += 2) {
			query.append(i == 0 ? "?" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	/** the rules page after the GET with these fields */
	private static HttpResponse<String> rules(String... fields) throws Exception {
		return TestServer.get("JSPRules" + query(fields));
	}

	/**
	 * Asserts that the sensor has exactly one rule, which makes the later lookups by rule id
	 * unambiguous.
	 */
	private static RuleDataObject onlyRule(String techId) {
		List<RuleDataObject> rules = new RuleFacade().findRulesByBrickUniqueId(techId);
		assertEquals(1, rules.size());
		return rules.get(0);
	}

	private static ActionDataObject action(String ruleId, int kind) {
		// Kind 1 is the e-mail action, 2 the tweet and 3 the port action, as the assertions of the
		// first test show; get() throws when the rule has no action of that kind.
		return new ActionFacade().findActionByRuleUniqueId(ruleId).stream().filter(a -> a.getAction() == kind).findFirst().get();
	}

	private static List<ActionLogDataObject> logs(String ruleId) {
		return new ActionLogFacade().findActionLogByRuleUniqueId(ruleId);
	}

	/** a reading of the sensor "<radio>_<port>" as the gateway sends it; waits until it is stored */
	private static void reading(String brickuniqueid, String value) throws Exception {
		// Splits at the first underscore: "0013a20040ba0002_28B1B2B3B4B5B6B7" gives the radio
		// "0013a20040ba0002" and the port "28B1B2B3B4B5B6B7".
		String radio = brickuniqueid.substring(0, brickuniqueid.indexOf('_'));
		String port = brickuniqueid.substring(brickuniqueid.indexOf('_') + 1);
		String techId = new BricksFacade().findBrickByBrickUniqueId(brickuniqueid).get(0).getUniqueId();
		// Taking the count before the answer lets the wait notice the new row even when the sensor
		// already has readings.
		long before = new BricksValueFacade().countBrickValueByBrickUniqueID(techId);
		// One answer line: radio display id, readOW, correlation id, port, value and the current
		// time.
		TestServer.answer(new JSPBricksSelectDataObject(radio).getRadioXBeeDisplayId(), "readOW", "R" + (lastReading++), port, value, new Timestamp(System.currentTimeMillis()).toString());
		TestServer.waitFor("the reading " + value + " of " + brickuniqueid,
				() -> new BricksValueFacade().countBrickValueByBrickUniqueID(techId) > before);
		// the rules engine runs right after the value is stored, in the same pass of the watcher
		Thread.sleep(300);
	}

	/**
	 * Command lines pile up across tests, so the filter on the radio keeps only the set-port lines
	 * sent to that radio.
	 */
	private static List<String> setCommands(String radio) throws Exception {
		return TestServer.commands().stream().filter(line -> line.startsWith(radio + "\tsendSPT")).collect(Collectors.toList());
	}

	@Test
	public void rulesPageAddsChangesAndDeletesRulesAndActions() throws Exception {
		// Sensor and output port sit on the same radio; the port's technical id fills the output
		// port options.
		String sensor = addSensor("0013a20040ba0002_28F1F2F3F4F5F6F7");
		String port = addSensor("0013a20040ba0002_B1");
		String page = rules().body();
		assertTrue(page, page.contains("<h1>Rules Overview</h1>"));
		assertTrue(page, page.contains("id=\"addrule_" + sensor + "\""));
		assertTrue(page, page.contains("<option value=\"" + port + "\">0013a20040ba0002_B1"));

		// Rule fields travel as GET parameters; an empty valueb is stored as null.
		page = rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "databiggerA", "valuea", "25", "valueb", "", "ruleDescription",
				"too warm", "triggerMechanism", "onchange").body();
		RuleDataObject rule = onlyRule(sensor);
		assertEquals("databiggerA", rule.getOperation());
		// compareTo ignores scale, so a stored 25.0000 still matches 25, where equals would not.
		assertEquals(0, new BigDecimal("25").compareTo(rule.getValuea()));
		assertNull(rule.getValueb());
		assertEquals("onchange", rule.getTriggermethod());
		// The row shows the operation and trigger in words: databiggerA with 25 reads "above 25",
		// and onchange reads "on change".
		assertTrue(page, page.contains("<tr id=\"rule_" + rule.getUniqueId() + "\"><td>above 25</td><td>on change</td><td>too warm</td>"));

		page = rules("ModifiedRuleID", rule.getUniqueId(), "selectRule", "databetweenAandB", "valuea", "10", "valueb", "20.5",
				"ruleDescription", "mild", "triggerMechanism", "onstatus").body();
		assertTrue(page, page.contains("<td>between 10 and 20.5</td><td>on status</td><td>mild</td>"));
		// dataexists needs no bounds; the empty valuea replaces the earlier 10 with null.
		rules("ModifiedRuleID", rule.getUniqueId(), "selectRule", "dataexists", "valuea", "", "valueb", "", "ruleDescription", "any",
				"triggerMechanism", "onstatus");
		rule = onlyRule(sensor);
		assertNull(rule.getValuea());

		String ruleId = rule.getUniqueId();
		// Four actions of four kinds: the twitter action gets OAuth keys, and the port action gets
		// a target port and a value.
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "silent");
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "email", "emailaddress", "keeper@example.org");
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "twitter", "emailaddress", "", "oauthconsumerkey", "ck",
				"oauthconsumersecret", "ConsumerS3cret", "oauthaccesstoken", "77-at", "oauthaccesstokensecret", "AccessS3cret");
		page = rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "portout", "emailaddress", "", "selectOutputPort", port,
				"selectOutputPortValue", "1.0000").body();
		assertEquals(4, new ActionFacade().findActionByRuleUniqueId(ruleId).size());
		ActionDataObject email = action(ruleId, 1);
		assertTrue(email.isActive());
		assertEquals("keeper@example.org", email.getAddress());
		// The tweet and port actions get fixed address texts instead of a recipient.
		assertEquals("twitter account", action(ruleId, 2).getAddress());
		assertEquals("ck", action(ruleId, 2).getOauthconsumerkey());
		assertEquals("brickport", action(ruleId, 3).getAddress());
		assertEquals(port, action(ruleId, 3).getPortbrickuniqueId());
		assertTrue(page, page.contains("<tr id=\"action_" + email.getUniqueId() + "\"><td>e-mail</td>"));
		assertTrue(page, page.contains("to keeper@example.org"));
		assertTrue(page, page.contains("0013a20040ba0002_B1 = 1.0000"));
		// The stored OAuth secrets must not be rendered; only the consumer key is checked, and
		// that is in the database.
		assertFalse("the OAuth secrets stay off the page", page.contains("S3cret"));

		// Inactivation keeps the action, and the page then offers activation for it.
		assertEquals(200, TestServer.post("JSPRules", "command", "inactivateAction", "actionIDToInact", email.getUniqueId(),
				"actionToInactBelongsToRule", ruleId).statusCode());
		assertFalse(action(ruleId, 1).isActive());
		assertTrue(rules().body().contains("<button onclick=\"postTo('JSPRules', {command: 'activateAction', actionIDToaCTIVATE: '"
				+ email.getUniqueId() + "'"));
		assertEquals(200, TestServer.post("JSPRules", "command", "activateAction", "actionIDToaCTIVATE", email.getUniqueId(),
				"actionToaCTBelongsToRule", ruleId).statusCode());
		assertTrue(action(ruleId, 1).isActive());
		// Deletion removes only this action, leaving three.
		assertEquals(200, TestServer.post("JSPRules", "command", "deleteAction", "actionIDToDel", email.getUniqueId(),
				"actionToDeleteBelongsToRule", ruleId).statusCode());
		assertNull(new ActionFacade().findActionByUniqueId(email.getUniqueId()));
		assertEquals(3, new ActionFacade().findActionByRuleUniqueId(ruleId).size());

		// Deleting the rule also deletes its actions, so lookups by rule id come back empty.
		page = rules("deleteRuleWithID", ruleId).body();
		assertTrue(new RuleFacade().findRulesByBrickUniqueId(sensor).isEmpty());
		assertTrue(new ActionFacade().findActionByRuleUniqueId(ruleId).isEmpty());
		assertFalse(page, page.contains(ruleId));
	}

	@Test
	public void wrongInputIsRefused() throws Exception {
		String sensor = addSensor("0013a20040ba0002_28A1A2A3A4A5A6A7");
		// An unknown trigger, an unknown operation and a non-numeric bound each answer 500 and
		// store nothing.
		assertEquals(500, rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "databiggerA", "valuea", "25", "ruleDescription", "x",
				"triggerMechanism", "sometimes").statusCode());
		assertEquals(500, rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "dataabove", "valuea", "25", "ruleDescription", "x",
				"triggerMechanism", "onchange").statusCode());
		assertEquals(500, rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "databiggerA", "valuea", "warm", "ruleDescription", "x",
				"triggerMechanism", "onchange").statusCode());
		assertTrue(new RuleFacade().findRulesByBrickUniqueId(sensor).isEmpty());
		// Changing a rule id that does not exist fails too.
		assertEquals(500, rules("ModifiedRuleID", "NOSUCHRULExxxxxxxxxxxx", "selectRule", "dataexists", "ruleDescription", "x",
				"triggerMechanism", "onchange").statusCode());

		rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "dataexists", "ruleDescription", "x", "triggerMechanism", "onstatus");
		String ruleId = onlyRule(sensor).getUniqueId();
		// An unknown action kind answers 500 without adding an action.
		assertEquals(500, rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "sms").statusCode());
		assertTrue(new ActionFacade().findActionByRuleUniqueId(ruleId).isEmpty());

		// Unknown action ids for delete, inactivate and activate, and a POST without a command,
		// all answer 500.
		assertEquals(500, TestServer.post("JSPRules", "command", "deleteAction", "actionIDToDel", "NOSUCHACTIONxxxxxxxxxx").statusCode());
		assertEquals(500, TestServer.post("JSPRules", "command", "inactivateAction", "actionIDToInact", "NOSUCHACTIONxxxxxxxxxx").statusCode());
		assertEquals(500, TestServer.post("JSPRules", "command", "activateAction", "actionIDToaCTIVATE", "NOSUCHACTIONxxxxxxxxxx").statusCode());
		assertEquals(500, TestServer.post("JSPRules", "nocommand", "x").statusCode());
	}

	@Test
	public void actionLogPageListsTheRunsWithRuleActionAndValue() throws Exception {
		String buid = "0013a20040ba0002_28B1B2B3B4B5B6B7";
		String sensor = addSensor(buid);
		// below 5 on status fires on each reading under 5, so of 7.25, 4.75 and 3.5 only the last
		// two log a row.
		rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "datasmallerA", "valuea", "5", "ruleDescription", "frost",
				"triggerMechanism", "onstatus");
		String ruleId = onlyRule(sensor).getUniqueId();
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "silent");
		reading(buid, "7.25");
		reading(buid, "4.75");
		reading(buid, "3.5");
		// Rows are written after the readings are stored, so the test waits for both rows.
		TestServer.waitFor("two log rows", () -> logs(ruleId).size() == 2);

		String page = TestServer.get("JSPActionLog").body();
		assertTrue(page, page.contains("<h1>Action log</h1>"));
		// Other tests add rows too, and their order is not fixed, so the total comes from the
		// database rather than a constant.
		long total = new ActionLogFacade().countAllActionLogs();
		assertTrue(page, page.contains("of " + total + " action runs"));
		// Values appear with four decimals, 4.75 as 4.7500, in the cell after the rule text.
		assertTrue(page, page.contains("<td>below 5 on status frost</td>\n  <td>4.7500</td>"));
		assertTrue(page, page.contains("<td>below 5 on status frost</td>\n  <td>3.5000</td>"));
		// 7.25 did not meet the rule, so it has no row.
		assertFalse(page, page.contains("<td>7.2500</td>"));
		assertTrue(page, page.contains("<td>" + buid + "</td>"));
		assertTrue(page, page.contains("<td>silent</td>"));
		// newest first
		assertTrue(page, page.indexOf("<td>3.5000</td>") < page.indexOf("<td>4.7500</td>"));
		// Every run of the silent action is logged OK against the sensor's technical id.
		for (ActionLogDataObject log : logs(ruleId)) {
			assertEquals("OK", log.getResult());
			assertEquals(sensor, log.getBricksuniqueId());
		}
	}

	@Test
	public void tweetActionReachesTheTwitterApiStandIn() throws Exception {
		String api = TestServer.setting("twitter.api.url");
		int apiPort = URI.create(api).getPort();
		// Runs the Java source file with the same JDK, listening on the port of twitter.api.url;
		// its output goes to a log file under target.
		Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TwitterApiStandIn.java", String.valueOf(apiPort))
				.redirectErrorStream(true).redirectOutput(new File("target/twitter-stand-in.log")).start();
		try {
			// The process counts as ready once a TCP connection to that port succeeds.
			TestServer.waitFor("the Twitter stand-in", () -> {
				try (Socket socket = new Socket("localhost", apiPort)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			});
			String buid = "0013a20040ba0002_28E1E2E3E4E5E6E7";
			String sensor = addSensor(buid);
			// dataequalA compares numerically, so the reading 21.0 meets 21.
			rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "dataequalA", "valuea", "21", "ruleDescription", "just right",
					"triggerMechanism", "onstatus");
			String ruleId = onlyRule(sensor).getUniqueId();
			rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "twitter", "oauthconsumerkey", "ck", "oauthconsumersecret", "cs",
					"oauthaccesstoken", "4242-token", "oauthaccesstokensecret", "ts");
			reading(buid, "21.0");
			TestServer.waitFor("the tweet's log row", () -> logs(ruleId).size() == 1);
			ActionLogDataObject log = logs(ruleId).get(0);
			// After OK, the result carries the HTTP status of the API call.
			assertTrue(log.getResult(), log.getResult().startsWith("OK (status "));
			// The timeline is read from the same API base URL; the posted text begins with the
			// rule description and the sensor id, and holds the reading and its time.
			String timeline = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(api + "statuses/user_timeline.json")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(timeline, timeline.contains("\"text\":\"just right: " + buid));
			assertTrue(timeline, timeline.contains(" read 21.0 at "));
		} finally {
			// The process is stopped even when an assertion fails, which frees the port for later
			// runs.
			standIn.destroy();
			standIn.waitFor();
		}
	}

	@Test
	public void failingActionIsLoggedAsFailed() throws Exception {
		String buid = "0013a20040ba0002_28F0F0F0F0F0F0F0";
		String sensor = addSensor(buid);
		// dataexists on change fires on the first reading, which has no previous value.
		rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "dataexists", "ruleDescription", "", "triggerMechanism", "onchange");
		String ruleId = onlyRule(sensor).getUniqueId();
		String port = addSensor("0013a20040ba0002_B2");
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "portout", "selectOutputPort", port, "selectOutputPortValue", "0.0000");
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "silent");
		// the port brick is deleted after the action was made
		HibernateUtil.execute("delete from BricksDataObject where uniqueId = ?1", port);
		// One reading runs both actions of the rule.
		reading(buid, "1");
		TestServer.waitFor("two log rows", () -> logs(ruleId).size() == 2);
		// The port action now points at a missing brick and logs FAILED with a reason, while the
		// silent action of the same run still logs OK.
		assertTrue(logs(ruleId).stream().anyMatch(log -> log.getActionname().equals("set port") && log.getResult().startsWith("FAILED: ")));
		assertTrue(logs(ruleId).stream().anyMatch(log -> log.getActionname().equals("silent") && log.getResult().equals("OK")));
	}

	/**
	 * The whole way: a rule "above 25" with an e-mail and a port action on a sensor; the reading
	 * crosses 25; the e-mail arrives, the port command file is written, the action log page lists
	 * both; the deactivated e-mail action stops; the deleted rule is gone with its actions and logs.
	 */
	@Test
	public void aboveRuleWithEmailAndPortActionsFromAddToDelete() throws Exception {
		String buid = "0013a20040e1e2e3_28ABCDEF01234567";
		String sensor = addSensor(buid);
		String port = addSensor("0013a20040e1e2e3_B0");
		String radio = "0013a20040e1e2e3";
		rules("AddedRuleForBrickuniqueID", sensor, "selectRule", "databiggerA", "valuea", "25", "valueb", "", "ruleDescription", "greenhouse",
				"triggerMechanism", "onchange");
		String ruleId = onlyRule(sensor).getUniqueId();
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "email", "emailaddress", "gardener@example.org");
		rules("AddedActionForRuleuniqueID", ruleId, "selectAction", "portout", "selectOutputPort", port, "selectOutputPortValue", "1.0000");

		// Baseline of mails received so far, since earlier tests may have sent some.
		int mails = smtp.getReceivedMessages().length;
		reading(buid, "24.8");
		// 24.8 then 25.3: the reading comes to meet above 25, so the onchange rule fires once.
		reading(buid, "25.3");
		assertTrue(smtp.waitForIncomingEmail(15000, mails + 1));
		// The first mail after the baseline is the one this reading sent.
		MimeMessage mail = smtp.getReceivedMessages()[mails];
		assertEquals("gardener@example.org", mail.getAllRecipients()[0].toString());
		assertEquals("sensors@localhost", mail.getFrom()[0].toString());
		assertTrue(mail.getSubject(), mail.getSubject().contains("greenhouse") && mail.getSubject().contains("25.3"));
		assertTrue(String.valueOf(mail.getContent()).contains(buid));
		// This radio appears in no other test, so its set commands start at zero.
		TestServer.waitFor("the port command", () -> setCommands(radio).size() == 1);
		// Expected line: radio, sendSPT plus port B0, value 1.0000, a correlation id and a
		// timestamp.
		assertTrue(setCommands(radio).get(0), setCommands(radio).get(0).matches(radio + "\tsendSPTB0\t1\\.0000\t\\w+\t\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+"));
		TestServer.waitFor("two log rows", () -> logs(ruleId).size() == 2);
		String page = TestServer.get("JSPActionLog").body();
		assertTrue(page, page.contains("<td>above 25 on change greenhouse</td>\n  <td>25.3000</td>"));
		assertTrue(page, page.contains("<td>e-mail</td>\n  <td>gardener@example.org</td>"));
		// The port action's result names the port and the value set.
		assertTrue(page, page.contains("<td>set port</td>\n  <td>brickport</td>\n  <td>OK (0013a20040e1e2e3_B0 = 1.0000)</td>"));

		String email = action(ruleId, 1).getUniqueId();
		// After inactivation, 24.9 then 25.6 crosses 25 again. Only the port action runs, giving a
		// second command and a third log row.
		TestServer.post("JSPRules", "command", "inactivateAction", "actionIDToInact", email, "actionToInactBelongsToRule", ruleId);
		reading(buid, "24.9");
		reading(buid, "25.6");
		TestServer.waitFor("the second port command", () -> setCommands(radio).size() == 2);
		TestServer.waitFor("three log rows", () -> logs(ruleId).size() == 3);
		// Gives a late mail time to arrive before checking that none did.
		Thread.sleep(500);
		assertEquals("the inactive e-mail action sent nothing", mails + 1, smtp.getReceivedMessages().length);
		assertEquals(3, logs(ruleId).size());
		// Log rows of the e-mail action stay, and they are marked as inactive now.
		assertTrue(TestServer.get("JSPActionLog").body().contains("<td>e-mail (inactive now)</td>"));

		// Deleting the rule removes its actions and its log rows, and both pages lose the
		// description.
		rules("deleteRuleWithID", ruleId);
		assertNull(new RuleFacade().findRuleByUniqueId(ruleId));
		assertTrue(new ActionFacade().findActionByRuleUniqueId(ruleId).isEmpty());
		assertTrue(logs(ruleId).isEmpty());
		assertFalse(TestServer.get("JSPActionLog").body().contains("greenhouse"));
		assertFalse(rules().body().contains("greenhouse"));
	}
}
