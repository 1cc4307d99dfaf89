package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * One day of the historical data page: how many history rows the brick has for the day, the
 * number of values its (first) row counted, and how many values the day really has.
 */
public class JSPHistoricalDataPreResultContainer implements Serializable {
	private static final long serialVersionUID = 1L;
	private String dateAsString;
	private int countFoundInHistoTable;
	private long countValueInHistoTable;
	private int countFoundInValueTable;
	private BricksHistoValueDataObject bhvdo;

	public String getDateAsString() {
		return dateAsString;
	}

	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}

	/** the number of history rows of the day */
	public int getCountFoundInHistoTable() {
		return countFoundInHistoTable;
	}

	public void setCountFoundInHistoTable(List<BricksHistoValueDataObject> rows) {
		this.countFoundInHistoTable = rows.size();
	}

	/** the number of values the history row counted, 0 without a row */
	public long getCountValueInHistoTable() {
		return countValueInHistoTable;
	}

	public void setCountValueInHistoTable(long countValueInHistoTable) {
		this.countValueInHistoTable = countValueInHistoTable;
	}

	/** the number of values of the day */
	public int getCountFoundInValueTable() {
		return countFoundInValueTable;
	}

	public void setCountFoundInValueTable(Collection<BricksValueDataObject> values) {
		this.countFoundInValueTable = values.size();
	}

	/** the history row of the day, null without one */
	public BricksHistoValueDataObject getBhvdo() {
		return bhvdo;
	}

	public void setBhvdo(BricksHistoValueDataObject bhvdo) {
		this.bhvdo = bhvdo;
	}
}
