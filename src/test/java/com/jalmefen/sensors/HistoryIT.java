/*
 * Checks the historical data page. Readings on past days are condensed into one history row per
 * brick and day, holding count, minimum, maximum, mean, standard deviation and five percentiles.
 * The page then compares each day's stored count with the values actually present, and one day can
 * be recalculated on request. Readings and bricks are made with the helpers of ChartsIT. Rows are
 * read back through the history facade. The session's chosen brick decides which sensor a date
 * recalculation applies to, and a second user checks that their choice does not disturb it.
 */
package com.jalmefen.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The historical data page */
public class HistoryIT {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Joins the date and all statistics of a row into one string, so that one equality check
	 * covers every column.
	 */
	private static String stats(BricksHistoValueDataObject row) {
		return row.getHistorydate() + " " + row.getReadingcount() + " " + row.getReadingmin() + " " + row.getReadingmax() + " "
				+ row.getReadingavg() + " " + row.getReadingstddev() + " " + row.getPrctl20() + " " + row.getPrctl40() + " "
				+ row.getPrctl50() + " " + row.getPrctl60() + " " + row.getPrctl80();
	}

	@Test
	public void historyHasOneRowPerDayWithTheStatisticsOfItsValuesAndOneDayCanBeRecalculated() throws Exception {
		BricksDataObject brick = ChartsIT.brick("0013a20040d1d2d3_28CCCCCCCCCCCCCC", 1);
		// Only the two past days get readings. Yesterday has none, and the reading taken now
		// belongs to today, which is not condensed.
		LocalDate today = LocalDate.now(), first = today.minusDays(3), second = today.minusDays(2);
		for (int i = 1; i <= 5; i++) {
			// Stores 50, 40, 30, 20 and 10 at 10:01 to 10:05. The expected mean is 30 and the
			// deviation is sqrt(1000 / 5) = 14.1421, the population form. The percentiles
			// interpolate at p * (n - 1): the 20th lies at 0.8, between 10 and 20, which gives 18.
			ChartsIT.reading(brick, "" + (60 - 10 * i), Timestamp.valueOf(first.atTime(10, i)).getTime());
		}
		ChartsIT.reading(brick, "5", Timestamp.valueOf(second.atTime(12, 0)).getTime());
		ChartsIT.reading(brick, "99", System.currentTimeMillis());
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();

		TestServer.get("JSPHistoricalData");
		String page = TestServer.get("JSPHistoricalData?action=createHISTOData&inputbrickuid=" + brick.getBrickuniqueid()).body();
		List<BricksHistoValueDataObject> rows = bhvf.findHistoryDataByBrickUniqueId(brick.getUniqueId());
		// Two rows, because yesterday has no values and today is left out.
		assertEquals(2, rows.size());
		assertEquals(first + " 5 10.0000 50.0000 30.0000 14.1421 18.0000 26.0000 30.0000 34.0000 42.0000", stats(rows.get(0)));
		assertEquals(second + " 1 5.0000 5.0000 5.0000 0.0000 5.0000 5.0000 5.0000 5.0000 5.0000", stats(rows.get(1)));
		// one line per day up to yesterday: day, history rows, values the history counted, values
		assertTrue(page, page.contains("<tr><td>" + first + "</td><td>1</td><td>5</td><td>5</td><td>yes</td>"));
		assertTrue(page.contains("<tr><td>" + second + "</td><td>1</td><td>1</td><td>1</td><td>yes</td>"));
		assertTrue(page.contains("<tr><td>" + today.minusDays(1) + "</td><td>0</td><td>0</td><td>0</td><td>yes</td>"));
		assertTrue(!page.contains("<tr><td>" + today + "</td>"));
		// The oldest value is shown to the second with ".000" appended. substring(0, 19) cuts the
		// expected timestamp to that precision.
		assertTrue(page.contains("Oldest value: " + Timestamp.valueOf(first.atTime(10, 1)).toString().substring(0, 19) + ".000;"));

		// a later value: the day disagrees until it is recalculated, and producing again keeps its row
		ChartsIT.reading(brick, "7", Timestamp.valueOf(second.atTime(13, 0)).getTime());
		page = TestServer.get("JSPHistoricalData?action=createHISTOData&inputbrickuid=" + brick.getBrickuniqueid()).body();
		// The stored row still counts 1 value while 2 are now present, so the day is marked NO.
		assertTrue(page.contains("<tr><td>" + second + "</td><td>1</td><td>1</td><td>2</td><td>NO</td>"));
		// The date must be in ISO yyyy-MM-dd form. The answer is a small JSON object that reports
		// OK.
		assertEquals("{\"port\": \"OK\"}", TestServer.post("JSPHistoricalData", "commando", "calcHistoForDate", "date", second.toString()).body().trim());
		rows = bhvf.findHistoryDataByBrickUniqueIdAndDate(brick.getUniqueId(), second.toString());
		assertEquals(1, rows.size());
		// Still one row for the day, so recalculating replaces the row rather than adding one. For
		// 5 and 7 the mean is 6 and the deviation 1, and the 20th percentile is 5 + 0.2 * 2 = 5.4.
		assertEquals(second + " 2 5.0000 7.0000 6.0000 1.0000 5.4000 5.8000 6.0000 6.2000 6.6000", stats(rows.get(0)));
		// a date of another form recalculates nothing
		ChartsIT.reading(brick, "9", Timestamp.valueOf(second.atTime(14, 0)).getTime());
		TestServer.post("JSPHistoricalData", "commando", "calcHistoForDate", "date", second.getDayOfMonth() + "." + second.getMonthValue() + "." + second.getYear());
		// The count stays at 2 although three values now exist, because the d.M.yyyy date was
		// ignored.
		assertEquals(2, bhvf.findHistoryDataByBrickUniqueIdAndDate(brick.getUniqueId(), second.toString()).get(0).getReadingcount());

		// the time series page draws the history
		assertTrue(TestServer.get("JSPChart").body().contains("<script src=\"js/custom_historical_data_zoom_template_stddev_" + brick.getUniqueId()));
		// The series file holds one [midnight in milliseconds, mean] pair per history day.
		assertEquals("[[" + Timestamp.valueOf(first.atStartOfDay()).getTime() + ",30.0000],[" + Timestamp.valueOf(second.atStartOfDay()).getTime()
				+ ",6.0000]]", ChartsIT.file("js/custom_historical_data_zoom_template_" + brick.getUniqueId() + ".json"));

		// another user choosing a sensor without values meanwhile: its page shows no oldest value, and this user recalculates this sensor
		BricksDataObject other = ChartsIT.brick("0013a20040d1d2d3_28EEEEEEEEEEEEEE", 1);
		// The second call in finally is what returns the test to the first user, even when the
		// assertion fails.
		TestServer.otherUser();
		try {
			TestServer.get("JSPHistoricalData");
			page = TestServer.get("JSPHistoricalData?action=createHISTOData&inputbrickuid=" + other.getBrickuniqueid()).body();
			assertTrue(page, page.contains("Oldest value: not found;"));
		} finally {
			TestServer.otherUser();
		}
		TestServer.post("JSPHistoricalData", "commando", "calcHistoForDate", "date", second.toString());
		// The count of 3 (5, 7 and 9) shows that this session still recalculates the first brick,
		// despite the other user's choice.
		assertEquals(3, bhvf.findHistoryDataByBrickUniqueIdAndDate(brick.getUniqueId(), second.toString()).get(0).getReadingcount());

		// all sensors at once
		page = TestServer.get("JSPHistoricalData?action=createHISTOData").body();
		// Without inputbrickuid, history is produced for all sensors, and each gets its chart
		// script.
		assertTrue(page, page.contains("<script src=\"js/custom_historical_data_zoom_template_" + brick.getUniqueId() + ".js\"></script>"));
		assertEquals(200, TestServer.get("JSPHistoricalData?action=createJSON").statusCode());
		assertTrue(ChartsIT.file("data-points-total-history.json").contains("[" + Timestamp.valueOf(first.atStartOfDay()).getTime() + ","));

		// An unknown brick address and the dropHISTOData action both answer with status 500.
		assertEquals(500, TestServer.get("JSPHistoricalData?action=createHISTOData&inputbrickuid=0013a20040d1d2d3_28DDDDDDDDDDDDDD").statusCode());
		assertEquals(500, TestServer.get("JSPHistoricalData?action=dropHISTOData").statusCode());
	}
}
