package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The producers of data points (bricks with values), most values first, with the time of the
 * first and the last value and the number of all values.
 */
public class DataProducerSummaryDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<Producer> allProducer;
	private final Date startDate;
	private final Date endDate;
	private final long numberTotalDatapoints;

	public DataProducerSummaryDataObject(List<Producer> allProducer, Date startDate, Date endDate, long numberTotalDatapoints) {
		this.allProducer = allProducer;
		this.startDate = startDate;
		this.endDate = endDate;
		this.numberTotalDatapoints = numberTotalDatapoints;
	}

	public List<Producer> getAllProducer() {
		return allProducer;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public long getNumberTotalDatapoints() {
		return numberTotalDatapoints;
	}

	/** a brick (null if its row is gone) by its technical id, and its number of values */
	public static class Producer implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String techid;
		private final BricksDataObject brick;
		private final long count;

		public Producer(String techid, BricksDataObject brick, long count) {
			this.techid = techid;
			this.brick = brick;
			this.count = count;
		}

		public String getTechid() {
			return techid;
		}

		public BricksDataObject getBrick() {
			return brick;
		}

		public long getCount() {
			return count;
		}
	}
}
