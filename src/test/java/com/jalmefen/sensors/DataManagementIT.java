/*
 * Tests for deleting, marking deleted, moving and migrating sensors through the data management
 * pages. Each test creates data with ChartsIT's helpers plus one history row per brick, then
 * checks the tables through the facades. Migration runs in steps that each user's session
 * remembers: step 1 counts rows and records the choice, and a following step 2 with the same
 * choice runs it. The tests depend on that order and switch users with TestServer.otherUser. Each
 * test uses its own radio addresses so that rows from other tests do not change its counts.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.util.global.dto.ActionLogUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;

import java.net.http.HttpResponse;
import java.sql.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Delete, mark deleted, move sensor and data migration */
public class DataManagementIT {
	/**
	 * These facades only create test rows and check the tables; the behaviour under test is
	 * reached through the pages.
	 */
	private static final BricksFacade BRICKS = new BricksFacade();
	private static final BricksValueFacade VALUES = new BricksValueFacade();
	private static final BricksHistoValueFacade HISTORY = new BricksHistoValueFacade();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** an active brick with two values and one history row */
	private static BricksDataObject brickWithData(String brickuniqueid) {
		BricksDataObject brick = ChartsIT.brick(brickuniqueid, 1);
		// Two readings one minute apart. Together with the history row below the brick holds 3
		// rows, which is the "3 rows at the source" the migration counts show.
		ChartsIT.reading(brick, "20.5", System.currentTimeMillis() - 60000);
		ChartsIT.reading(brick, "21.5", System.currentTimeMillis());
		BricksHistoValueDataObject row = new BricksHistoValueDataObject();
		row.setBrickstuniqueId(brick.getUniqueId());
		// Only the existence of the history row is checked, so any fixed date does.
		row.setHistorydate(Date.valueOf("2020-01-01"));
		HISTORY.createHistoryDataRecord(row);
		return brick;
	}

	private static HttpResponse<String> migrate(String step, String type, String fromRadio, String toRadio, String fromSensor, String how,
			String toSensor) throws Exception {
		// Every parameter is always sent, and empty arguments become empty values. The parameter
		// names are spelled exactly as the page reads them.
		return TestServer.get("JSPManageDataMigration?datamigrationstep=" + step + "&migrationtype=" + type + "&fromRadioAddres=" + fromRadio
				+ "&targetRadioAdress=" + toRadio + "&fromSensorAddres=" + fromSensor + "&sensorMigrationtype=" + how + "&targetSensorAdress="
				+ toSensor);
	}

	@Test
	public void aSensorMarkedDeletedIsListedAndItsWholeDataTreeDeleted() throws Exception {
		String buid = "0013a200404d0001_284D014D014D0101";
		BricksDataObject brick = brickWithData(buid);
		TestServer.get("JSPRules?AddedRuleForBrickuniqueID=" + brick.getUniqueId() + "&selectRule=dataexists&ruleDescription=any&triggerMechanism=onstatus");
		String ruleId = new RuleFacade().findRulesByBrickUniqueId(brick.getUniqueId()).get(0).getUniqueId();
		TestServer.get("JSPRules?AddedActionForRuleuniqueID=" + ruleId + "&selectAction=silent");
		// A log row written straight to the table, so that the delete has an action log row to
		// remove.
		ActionLogUpdateObject log = new ActionLogUpdateObject();
		log.setRuleuniqueId(ruleId);
		new ActionLogFacade().createActionLog(log);

		// Marking deleted takes the sensor address and sets the brick's status to -1.
		String page = TestServer.get("JSPDataManagementMarkDeleted?datamigrationstep=1&targetSensorAdress=" + buid).body();
		assertTrue(page, page.contains("The sensor " + buid + " is marked deleted"));
		assertEquals(-1, BRICKS.findBrickByUniqueId(brick.getUniqueId()).getStatus());
		// An address that no brick has gets a message instead of a change.
		assertTrue(TestServer.get("JSPDataManagementMarkDeleted?targetSensorAdress=0013a200404d0001_nosuchsensor").body()
				.contains("No sensor has the address"));

		page = TestServer.get("JSPDataManagementDelete").body();
		assertTrue(page, page.matches("(?s).*<table id=\"deletedbrickssensorlist\">.*<td>" + buid + "</td><td>TEMPERATURE</td><td>" + buid
				+ "</td><td>-1</td>.*<table id=\"LIST_FROM_RADIO_ADDRESS\">.*"));
		// two values, the rule, its action and its log row, the history row and the brick
		page = TestServer.get("JSPDataManagementDelete?action=DeleteThisBrickPortSensor&deleteBrickUID=" + buid).body();
		assertTrue(page, page.contains("<p id=\"deletecount\">7 rows deleted.</p>"));
		// Each table is checked after the delete, so the reported count matches rows that are
		// really gone.
		assertNull(BRICKS.findBrickByUniqueId(brick.getUniqueId()));
		assertEquals(0, VALUES.countBrickValueByBrickUniqueID(brick.getUniqueId()));
		assertTrue(new RuleFacade().findRulesByBrickUniqueId(brick.getUniqueId()).isEmpty());
		assertTrue(new ActionFacade().findActionByRuleUniqueId(ruleId).isEmpty());
		assertTrue(new ActionLogFacade().findActionLogByRuleUniqueId(ruleId).isEmpty());
		assertTrue(HISTORY.findHistoryDataByBrickUniqueId(brick.getUniqueId()).isEmpty());
		assertTrue(!TestServer.get("JSPDataManagementDelete").body().contains(buid));
		// a brick that is not there any more deletes nothing
		assertTrue(!TestServer.get("JSPDataManagementDelete?action=DeleteThisBrickPortSensor&deleteBrickUID=" + buid).body().contains("deletecount"));
		// two bricks of the same address: both trees are deleted and counted
		BricksDataObject again = brickWithData(buid);
		brickWithData(buid);
		// Each tree holds two values, one history row and the brick, which is 4 rows; the two
		// trees make 8.
		page = TestServer.get("JSPDataManagementDelete?action=DeleteThisBrickPortSensor&deleteBrickUID=" + buid).body();
		assertTrue(page, page.contains("<p id=\"deletecount\">8 rows deleted.</p>"));
		// The lookup by address returns a list, and an empty list means neither brick remains.
		assertTrue(BRICKS.findBrickByBrickUniqueId(buid).isEmpty() && HISTORY.findHistoryDataByBrickUniqueId(again.getUniqueId()).isEmpty());
	}

	@Test
	public void movingASensorCarriesItsValuesAndHistoryToASensorOfTheSameType() throws Exception {
		BricksDataObject from = brickWithData("0013a200404d0002_284D024D024D0201");
		// The target has the same type prefix but is inactive (status 0). The ADC0 brick on the
		// same radio is of another type and is used for the refusal below.
		BricksDataObject to = ChartsIT.brick("0013a200404d0002_284D024D024D0202", 0);
		ChartsIT.brick("0013a200404d0002_ADC0", 1);

		// The source is named by its technical id and the target by its address.
		String page = TestServer.get("JSPDataManagementMoveSensor?datamigrationstep=1&fromSensorAddres=" + from.getUniqueId()
				+ "&targetSensorAdress=" + to.getBrickuniqueid()).body();
		assertTrue(page, page.contains("The values and history rows were moved to " + to.getBrickuniqueid()));
		assertEquals(0, VALUES.countBrickValueByBrickUniqueID(from.getUniqueId()));
		assertEquals(2, VALUES.countBrickValueByBrickUniqueID(to.getUniqueId()));
		assertEquals(1, HISTORY.findHistoryDataByBrickUniqueId(to.getUniqueId()).size());
		// The target keeps its status 0 after the move.
		assertTrue(page.contains("<td>" + to.getBrickuniqueid() + "</td><td>TEMPERATURE</td><td>" + to.getBrickuniqueid() + "</td><td>0</td>"));

		assertTrue(TestServer.get("JSPDataManagementMoveSensor?fromSensorAddres=" + to.getUniqueId() + "&targetSensorAdress=0013a200404d0002_ADC0")
				.body().contains("different types: nothing was moved"));
		assertTrue(TestServer.get("JSPDataManagementMoveSensor?fromSensorAddres=" + to.getUniqueId() + "&targetSensorAdress=0013a200404d0002_none")
				.body().contains("does not exist"));
		assertEquals(2, VALUES.countBrickValueByBrickUniqueID(to.getUniqueId()));
	}

	@Test
	public void migrationMovesA1WireSensorsDataToItsNewAddressAndARadiosBricksToTheNewRadio() throws Exception {
		BricksDataObject old = brickWithData("0013a200404d0003_284D034D034D0301");
		String newAddress = "0013a200404d0003_284D034D034D0302";
		// Step 1 only counts: the source has 2 values and 1 history row, and no brick has the new
		// address yet.
		String page = migrate("1", "owsensor", "", "", old.getUniqueId(), "newSensor", newAddress).body();
		assertTrue(page, page.contains("owsensor: 3 rows at the source, N/A at the target --> SENSOR DOES NOT EXIST"));
		// Step 2 creates the brick at the new address, moves the values and history to it, and
		// marks the old brick -1.
		page = migrate("2", "owsensor", "", "", old.getUniqueId(), "newSensor", newAddress).body();
		assertTrue(page, page.contains("<p id=\"step\">Step 3</p>"));
		BricksDataObject moved = BRICKS.findBrickByBrickUniqueId(newAddress).get(0);
		assertEquals(2, VALUES.countBrickValueByBrickUniqueID(moved.getUniqueId()));
		assertEquals(1, HISTORY.findHistoryDataByBrickUniqueId(moved.getUniqueId()).size());
		assertEquals(1, moved.getStatus());
		assertEquals(-1, BRICKS.findBrickByUniqueId(old.getUniqueId()).getStatus());
		assertEquals(0, VALUES.countBrickValueByBrickUniqueID(old.getUniqueId()));
		// the next choice offers the new sensor and no more the old one
		page = TestServer.get("JSPManageDataMigration").body();
		// The sensor list in the migration form shows the new technical id and no longer offers
		// the old one.
		assertTrue(page, page.contains("<option value=\"" + moved.getUniqueId() + "\" >") && !page.contains("<option value=\"" + old.getUniqueId()));
		// a count towards a sensor that exists shows the target's rows
		BricksDataObject other = brickWithData("0013a200404d0003_284D034D034D0303");
		// The target now holds the 3 rows moved to it above.
		assertTrue(migrate("1", "owsensor", "", "", other.getUniqueId(), "newSensor", newAddress).body().contains("3 rows at the source, 3 at the TARGET"));

		BricksDataObject port = brickWithData("0013a200404d0004_B0");
		// The count of 2 matches the brick's two values.
		assertTrue(migrate("1", "xbeeradio", "0013a200404d0004", "0013a200404d0005", "", "", "").body().contains("xbeeradio: 2 rows at the source"));
		page = migrate("2", "xbeeradio", "0013a200404d0004", "0013a200404d0005", "", "", "").body();
		assertTrue(page, page.contains("0 values left at the source radio, 2 at the target radio"));
		// Same technical id, while the address now has the new radio prefix and keeps its port
		// part.
		assertEquals("0013a200404d0005_B0", BRICKS.findBrickByUniqueId(port.getUniqueId()).getBrickuniqueid());
		// the final step after it does not run the migration a second time
		page = migrate("3", "xbeeradio", "0013a200404d0004", "0013a200404d0005", "", "", "").body();
		assertTrue(page, page.contains("<p id=\"step\">Step 1</p>"));

		// another user counting another choice meanwhile leaves this user's choice to run
		BricksDataObject mine = brickWithData("0013a200404d000a_284D0A4D0A4D0A01");
		// Step 1 records the garbage choice for this user; another user's step 1 follows before
		// this user's step 2.
		migrate("1", "owsensor", "", "", mine.getUniqueId(), "garbage", "");
		TestServer.otherUser();
		try {
			migrate("1", "xbeeradio", "0013a200404d0005", "0013a200404d000b", "", "", "");
		} finally {
			TestServer.otherUser();
		}
		// The step 2 of this user still runs the choice this user recorded, which marks the sensor
		// -1.
		migrate("2", "owsensor", "", "", mine.getUniqueId(), "garbage", "");
		assertEquals(-1, BRICKS.findBrickByUniqueId(mine.getUniqueId()).getStatus());
	}

	private static void refused(HttpResponse<String> response, String why) {
		// A refusal is status 500 together with the reason in the body.
		assertEquals(500, response.statusCode());
		assertTrue(response.body(), response.body().contains(why));
	}

	@Test
	public void migrationRefusesWhatItCannotDo() throws Exception {
		// Step 1 records an unsupported type, which step 2 then refuses.
		migrate("1", "copy", "", "", "", "", "");
		refused(migrate("2", "copy", "", "", "", "", ""), "THIS TYPE [copy] NOT SUPPORTED");

		BricksDataObject sensor = brickWithData("0013a200404d0006_284D064D064D0601");
		// A new-sensor migration without a target address is refused already at step 1.
		refused(migrate("1", "owsensor", "", "", sensor.getUniqueId(), "newSensor", ""), "FAILED TO PROVIDE AN ADDRESS");

		// to the garbage: the sensor is marked deleted and its data deleted; the same choice again is taken as a new one, and sent once
		// more it is refused
		assertTrue(migrate("1", "owsensor", "", "", sensor.getUniqueId(), "garbage", "").body().contains("3 rows at the source"));
		// The garbage migration marks the sensor -1 and deletes its values and history, as the
		// next three checks show.
		assertEquals(200, migrate("2", "owsensor", "", "", sensor.getUniqueId(), "garbage", "").statusCode());
		assertEquals(-1, BRICKS.findBrickByUniqueId(sensor.getUniqueId()).getStatus());
		assertEquals(0, VALUES.countBrickValueByBrickUniqueID(sensor.getUniqueId()));
		assertTrue(HISTORY.findHistoryDataByBrickUniqueId(sensor.getUniqueId()).isEmpty());
		assertTrue(migrate("2", "owsensor", "", "", sensor.getUniqueId(), "garbage", "").body().contains("<p id=\"step\">Step 1</p>"));
		// This second send runs the choice and is refused because the sensor already has status
		// -1.
		refused(migrate("2", "owsensor", "", "", sensor.getUniqueId(), "garbage", ""), "IS ALRREADY IN THE STATUS [-1]");
		// The first step 2 with an unknown brick only records the choice; the second send runs it
		// and is refused.
		migrate("2", "owsensor", "", "", "4D07nosuchbrick", "garbage", "");
		refused(migrate("2", "owsensor", "", "", "4D07nosuchbrick", "garbage", ""), "Does not EXisT in DB");

		migrate("1", "xbeeradio", "0013a200404d0009", "0013a200404d0008", "", "", "");
		// No brick has the source radio, so there is nothing to move.
		refused(migrate("2", "xbeeradio", "0013a200404d0009", "0013a200404d0008", "", "", ""), "DO NOT EXIST - NOTHING TO MIGRATE");
		// to a radio address that bricks have already
		BricksDataObject port = brickWithData("0013a200404d0007_B0");
		// The target radio already has a B0 brick, so moving port B0 there would give two bricks
		// the same address.
		brickWithData("0013a200404d0006_B0");
		migrate("1", "xbeeradio", "0013a200404d0007", "0013a200404d0006", "", "", "");
		refused(migrate("2", "xbeeradio", "0013a200404d0007", "0013a200404d0006", "", "", ""), "EXIST ALREADY - NOTHING MIGRATED");
		// The refused migration leaves the brick's address unchanged.
		assertEquals("0013a200404d0007_B0", BRICKS.findBrickByUniqueId(port.getUniqueId()).getBrickuniqueid());
	}
}
