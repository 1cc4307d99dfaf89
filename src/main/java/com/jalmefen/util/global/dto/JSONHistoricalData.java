/*
 * Collects one brick's daily history rows into ten parallel series, one per statistic, with each
 * point an array of the day and that day's value.
 */
package com.jalmefen.util.global.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The daily history of one brick as series for JSON: each statistic a list of [day, value].
 */
public class JSONHistoricalData {
	private final String brickid;
	private final List<Object[]> count = new ArrayList<Object[]>();
	private final List<Object[]> min = new ArrayList<Object[]>();
	private final List<Object[]> max = new ArrayList<Object[]>();
	private final List<Object[]> avg = new ArrayList<Object[]>();
	private final List<Object[]> stddev = new ArrayList<Object[]>();
	private final List<Object[]> prctl20 = new ArrayList<Object[]>();
	private final List<Object[]> prctl40 = new ArrayList<Object[]>();
	private final List<Object[]> prctl50 = new ArrayList<Object[]>();
	private final List<Object[]> prctl60 = new ArrayList<Object[]>();
	private final List<Object[]> prctl80 = new ArrayList<Object[]>();

	public JSONHistoricalData(String brickid) {
		this.brickid = brickid;
	}

	/**
	 * Appends one point to every series from the same row, so as long as only add fills them, all
	 * ten lists have the same length and index i of each belongs to the i-th added row. Rows stay
	 * in the order they were added, with no sorting and no check for a repeated day. A row with
	 * historydate d and readingcount 5 adds [d, 5] to count.
	 */
	public void add(BricksHistoValueDataObject row) {
		count.add(new Object[] { row.getHistorydate(), row.getReadingcount() });
		min.add(new Object[] { row.getHistorydate(), row.getReadingmin() });
		max.add(new Object[] { row.getHistorydate(), row.getReadingmax() });
		avg.add(new Object[] { row.getHistorydate(), row.getReadingavg() });
		stddev.add(new Object[] { row.getHistorydate(), row.getReadingstddev() });
		prctl20.add(new Object[] { row.getHistorydate(), row.getPrctl20() });
		prctl40.add(new Object[] { row.getHistorydate(), row.getPrctl40() });
		prctl50.add(new Object[] { row.getHistorydate(), row.getPrctl50() });
		prctl60.add(new Object[] { row.getHistorydate(), row.getPrctl60() });
		prctl80.add(new Object[] { row.getHistorydate(), row.getPrctl80() });
	}

	public String getBrickid() {
		return brickid;
	}

	/**
	 * The getters return the live lists, so a caller that changes one breaks the pairing between
	 * the series.
	 */
	public List<Object[]> getCount() {
		return count;
	}

	public List<Object[]> getMin() {
		return min;
	}

	public List<Object[]> getMax() {
		return max;
	}

	public List<Object[]> getAvg() {
		return avg;
	}

	public List<Object[]> getStddev() {
		return stddev;
	}

	public List<Object[]> getPrctl20() {
		return prctl20;
	}

	public List<Object[]> getPrctl40() {
		return prctl40;
	}

	public List<Object[]> getPrctl50() {
		return prctl50;
	}

	public List<Object[]> getPrctl60() {
		return prctl60;
	}

	public List<Object[]> getPrctl80() {
		return prctl80;
	}
}
