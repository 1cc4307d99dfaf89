/*
 * Integration tests that start the shared test server, store bricks and readings straight through
 * the facades, then fetch the chart, values and data producers pages. They check the HTML and the
 * JSON and JS files the pages write under the docroot. The static helpers brick, reading and file
 * are also called from other test classes to create bricks, add "readOW" readings at chosen times
 * and read generated files. The database is shared with other tests, so the producers test derives
 * its expected numbers from counts taken at run time instead of fixed totals.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The time series page, the values of one brick and the data producers */
public class ChartsIT {
	private static final String RADIO = "0013a20040ca0001_";
	/**
	 * Dividing by 1000 and multiplying back drops the milliseconds, e.g. 1700000000123 becomes
	 * 1700000000000. Expected epoch values in the JSON are then whole seconds, and new
	 * Timestamp(NOW) prints a fraction of ".0".
	 */
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
	/**
	 * One hour in milliseconds, used to place readings hours apart.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	/** the data producers page before this class stored a reading, and whether there was any */
	private static String producersAtStart;
	/**
	 * Count of all brick values in the database when this class started, taken before this class
	 * stores anything.
	 */
	private static long valuesAtStart;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// Both snapshots are taken before any test here stores a reading, so the no-data check can
		// compare them.
		valuesAtStart = new BricksValueFacade().countAllBrickValues();
		producersAtStart = TestServer.get("JSPDataProducers").body();
	}

	/**
	 * Creates and returns the stored brick. Its getUniqueId is the technical id that readings and
	 * generated file names use, while getBrickuniqueid is the address passed in. These tests use
	 * status 1 for an active sensor and 0 for an inactive one.
	 */
	static BricksDataObject brick(String brickuniqueid, int status) {
		BricksUpdateObject buo = new BricksUpdateObject(brickuniqueid);
		buo.setStatus(status);
		return new BricksFacade().createBrick(buo);
	}

	static void reading(BricksDataObject brick, String value, long time) {
		// Stores the value text under the brick's technical id, not its address, with the command
		// "readOW" and the Timestamp text of the given epoch milliseconds.
		new BricksValueFacade().createBrickValue(new BricksValueDataObject(brick.getUniqueId(), "readOW", value, new Timestamp(time).toString()));
	}

	static String file(String name) throws Exception {
		// The docroot setting is concatenated with the name, so it has to end with a path
		// separator for "js/..." names to resolve.
		return new String(Files.readAllBytes(new File(TestServer.setting("docroot") + name).toPath()));
	}

	@Test
	public void timeSeriesPageWritesTheChartsOfTheReadingsAndListsActiveSensorsFirst() throws Exception {
		BricksDataObject inactive = brick(RADIO + "28AAAAAAAAAAAAAA", 0);
		BricksDataObject active = brick(RADIO + "28BBBBBBBBBBBBBB", 1);
		// Fifty hours old: it is left out of the time chart but stays in the brickvalue chart, as
		// the two checks below show.
		reading(active, "20.5", NOW - 50 * HOUR);
		reading(active, "21.5", NOW - 60000);
		reading(active, "22.5", NOW - 30000);
		String id = active.getUniqueId();
		String page = TestServer.get("JSPChart").body();
		for (String js : new String[] { "custom_timechart_" + id, "custom_brickvalue_" + id }) {
			assertTrue(js, page.contains("<script src=\"js/" + js + ".js\"></script>"));
			assertTrue(js, file("js/" + js + ".js").contains("drawChart(\"js/" + js + ".json\""));
		}
		// Pairs of epoch milliseconds and the value with four decimals, oldest first; "21.5"
		// becomes 21.5000.
		assertEquals("[[" + (NOW - 60000) + ",21.5000],[" + (NOW - 30000) + ",22.5000]]", file("js/custom_timechart_" + id + ".json"));
		assertTrue(file("js/custom_brickvalue_" + id + ".json").startsWith("[[" + (NOW - 50 * HOUR) + ",20.5000],"));
		// the inactive sensor sorts first by brickuniqueid, but active sensors are listed first
		int at = page.indexOf("<table id=\"brickslistasobj\">");
		// Both searches start at the sensor table, so earlier script tags that contain the ids do
		// not count.
		assertTrue(page.indexOf(active.getBrickuniqueid(), at) < page.indexOf(inactive.getBrickuniqueid(), at));
		// An inactive brick gets no brickvalue chart script.
		assertTrue(!page.contains("custom_brickvalue_" + inactive.getUniqueId()));
	}

	@Test
	public void valuesPageListsTheValuesOfABrickWithItsCharts() throws Exception {
		BricksDataObject port = brick(RADIO + "B0", 1);
		String id = port.getUniqueId();
		// h runs 3, 2, 1, 0, and odd h stores 0. The readings are therefore 0 at NOW-3h, 1 at
		// NOW-2h, 0 at NOW-1h and 1 at NOW.
		for (int h = 3; h >= 0; h--) {
			reading(port, "" + (h % 2 == 1 ? 0 : 1), NOW - h * HOUR);
		}
		String page = TestServer.get("JSPValues?selectedBrick=" + port.getBrickuniqueid()).body();
		// Splitting yields one more piece than there are matches, so subtracting 1 counts the four
		// readOW rows.
		assertEquals(4, page.split("<td>readOW</td>").length - 1);
		// The newest reading, 1 at NOW, is shown with its Timestamp text and four decimals.
		assertTrue(page, page.contains("<tr><td>" + new Timestamp(NOW) + "</td><td>1.0000</td>"));
		for (String js : new String[] { "custom_brickvalue_", "custom_brickvalue_histo_", "custom_brickvalue_probabilitydensity_",
				"custom_brickvalue_timeweight_" }) {
			assertTrue(js, page.contains("<script src=\"js/" + js + id + ".js\"></script>"));
			assertTrue(js, new File(TestServer.setting("docroot") + "js/" + js + id + ".json").isFile());
		}
		// two classes: 0 held 2 hours, 1 held 1 hour (the latest 1 still lasts)
		assertEquals("[[0.25,2.0],[0.75,2.0]]", file("js/custom_brickvalue_histo_" + id + ".json"));
		// Both bins hold the same share of the four readings, so their density values are equal.
		assertEquals("[[0.25,1.0],[0.75,1.0]]", file("js/custom_brickvalue_probabilitydensity_" + id + ".json"));
		// Hours at each value: 0 from -3h to -2h and from -1h to NOW gives 2.0; 1 from -2h to -1h
		// gives 1.0. The period that starts at NOW has not ended yet, so it adds nothing.
		assertEquals("[[0.25,2.0],[0.75,1.0]]", file("js/custom_brickvalue_timeweight_" + id + ".json"));
		// per value of a digital brick: each period at it that ended, by its begin
		assertTrue(page.contains("<h3>Periods: " + id + "_0</h3><div><script src=\"js/custom_brickvalue_timeweight_" + id + "_0.js\"></script>"));
		// Two one-hour periods at value 0, keyed by their begin. The begin is cast to double so
		// that the expected text uses Java's double formatting, which is the same form the file
		// holds.
		assertEquals("[[" + (double) (NOW - 3 * HOUR) + ",1.0],[" + (double) (NOW - HOUR) + ",1.0]]",
				file("js/custom_brickvalue_timeweight_" + id + "_0.json"));
		// Value 1 has only the period that begins at NOW-2h; the one that begins at NOW is still
		// open.
		assertEquals("[[" + (double) (NOW - 2 * HOUR) + ",1.0]]", file("js/custom_brickvalue_timeweight_" + id + "_1.json"));

		// No selectedBrick parameter at all.
		assertTrue(TestServer.get("JSPValues").body().contains("<p style=\"display: block;\">Please name a sensor.</p>"));
		assertTrue(TestServer.get("JSPValues?selectedBrick=" + RADIO + "B7").body()
				.contains("<p style=\"display: block;\">No sensor with this id.</p>"));
		// Here selectedBrick is the technical id rather than the address, and the page still finds
		// this brick that has no readings.
		String without = TestServer.get("JSPValues?selectedBrick=" + brick(RADIO + "B1", 1).getUniqueId()).body();
		assertTrue(without.contains("<p style=\"display: block;\">This sensor has no values yet.</p>"));
		assertTrue(!without.contains("<script src=\"js/custom_brickvalue_"));
	}

	@Test
	public void dataProducersPageCountsTheProducersAndClampsTheTop() throws Exception {
		// the no-data page can only be seen when this class runs before any other stored a reading
		assertEquals(valuesAtStart == 0, producersAtStart.contains("<p id=\"nodata\">"));
		// big gets three readings and small gets one, so big's row must show a count of 3.
		BricksDataObject big = brick(RADIO + "ADC0", 1), small = brick(RADIO + "ADC1", 1);
		for (int i = 0; i < 3; i++) {
			reading(big, "" + i, NOW - i * HOUR);
		}
		reading(small, "7", NOW);
		// Rows of brick and count; the count of the first row is the value the page's top 1 has to
		// match.
		List<Object[]> producers = new BricksValueFacade().countBrickValuesByBrick();
		int all = producers.size();
		// The total covers every value in the database, including values stored by other test
		// classes.
		long total = new BricksValueFacade().countAllBrickValues(), first = (Long) producers.get(0)[1];

		String page = TestServer.get("JSPDataProducers?displayNumberOfTop=1").body();
		// With a top of 1, every producer except the first counts among the others.
		assertTrue(page, page.contains(total + " data points from ") && page.contains(" by " + all + " producers: the top 1 and " + (all - 1) + " others."));
		// One table row for each producer, whether it is in the top or among the others.
		assertEquals(all, page.split("<tr><td>").length - 1);
		assertTrue(page.contains("<td>" + big.getBrickuniqueid() + "</td><td>" + big.getUserdescription() + "</td><td>3</td>"));
		// The first pair holds the top producer's count and the second pair holds the rest, e.g.
		// total 10 and first 4 give [[1,4],[2,6]].
		assertEquals("[[1," + first + "],[2," + (total - first) + "]]", file("data-points-total-top.json"));
		// another user's page keeps the default top
		TestServer.otherUser();
		try {
			// The default top is 5, limited to the number of producers.
			assertTrue(TestServer.get("JSPDataProducers").body().contains("the top " + Math.min(5, all) + " and "));
		} finally {
			// The second call switches back, and the finally block does this even when the check
			// fails, so later requests run as the first user again.
			TestServer.otherUser();
		}
		// not a number: the top stays as it was; negative: 5; more than there are: all of them
		assertTrue(TestServer.get("JSPDataProducers?displayNumberOfTop=abc").body().contains("the top 1 and "));
		assertTrue(TestServer.get("JSPDataProducers?displayNumberOfTop=-3").body().contains("the top " + Math.min(5, all) + " and "));
		// The top is capped at the number of producers, so none are left over.
		assertTrue(TestServer.get("JSPDataProducers?displayNumberOfTop=100000").body().contains("the top " + all + " and 0 others."));
	}
}
