/*
 * Holds one daily summary row of brickshistovaluet as a serializable JPA entity. For one brick and
 * one day it stores the value count, minimum and maximum, mean, standard deviation and five
 * percentiles. The composite index on brick id and date serves lookups of a brick's days. The
 * class only carries values set from outside and computes none of them.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The history of one brick (brickstuniqueId, its technical id) on one day: the number of the
 * day's values, their minimum, maximum, average and standard deviation, and their 20, 40, 50, 60
 * and 80 percentiles.
 */
@Entity
@Table(name = "brickshistovaluet", indexes = @Index(columnList = "brickstuniqueId,historydate"))
public class BricksHistoValueDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 22)
	private String uniqueId;
	/**
	 * No length is set, unlike uniqueId, so this column takes the persistence provider's default
	 * string length.
	 */
	private String brickstuniqueId;
	/**
	 * java.sql.Date holds the day only, which matches the one-day span of the summary.
	 */
	private Date historydate;
	/**
	 * A long rather than an int, so a count above 2147483647 still fits.
	 */
	private long readingcount;
	/**
	 * All nine statistics share precision 19 and scale 4: up to 15 integer digits and 4 decimals,
	 * so an average such as 21.53125 cannot keep its fifth decimal in the column.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal readingmin;
	@Column(precision = 19, scale = 4)
	private BigDecimal readingmax;
	@Column(precision = 19, scale = 4)
	private BigDecimal readingavg;
	@Column(precision = 19, scale = 4)
	private BigDecimal readingstddev;
	/**
	 * The 50 percentile is the median of the day's values.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal prctl20;
	@Column(precision = 19, scale = 4)
	private BigDecimal prctl40;
	@Column(precision = 19, scale = 4)
	private BigDecimal prctl50;
	@Column(precision = 19, scale = 4)
	private BigDecimal prctl60;
	@Column(precision = 19, scale = 4)
	private BigDecimal prctl80;
	private Timestamp createdtimestamp;

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public Date getHistorydate() {
		return historydate;
	}

	public void setHistorydate(Date historydate) {
		this.historydate = historydate;
	}

	public long getReadingcount() {
		return readingcount;
	}

	public void setReadingcount(long readingcount) {
		this.readingcount = readingcount;
	}

	public BigDecimal getReadingmin() {
		return readingmin;
	}

	public void setReadingmin(BigDecimal readingmin) {
		this.readingmin = readingmin;
	}

	public BigDecimal getReadingmax() {
		return readingmax;
	}

	public void setReadingmax(BigDecimal readingmax) {
		this.readingmax = readingmax;
	}

	public BigDecimal getReadingavg() {
		return readingavg;
	}

	public void setReadingavg(BigDecimal readingavg) {
		this.readingavg = readingavg;
	}

	public BigDecimal getReadingstddev() {
		return readingstddev;
	}

	public void setReadingstddev(BigDecimal readingstddev) {
		this.readingstddev = readingstddev;
	}

	public BigDecimal getPrctl20() {
		return prctl20;
	}

	public void setPrctl20(BigDecimal prctl20) {
		this.prctl20 = prctl20;
	}

	public BigDecimal getPrctl40() {
		return prctl40;
	}

	public void setPrctl40(BigDecimal prctl40) {
		this.prctl40 = prctl40;
	}

	public BigDecimal getPrctl50() {
		return prctl50;
	}

	public void setPrctl50(BigDecimal prctl50) {
		this.prctl50 = prctl50;
	}

	public BigDecimal getPrctl60() {
		return prctl60;
	}

	public void setPrctl60(BigDecimal prctl60) {
		this.prctl60 = prctl60;
	}

	public BigDecimal getPrctl80() {
		return prctl80;
	}

	public void setPrctl80(BigDecimal prctl80) {
		this.prctl80 = prctl80;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Prints only the brick, date, count, minimum, maximum and average; the id, standard
		// deviation and percentiles are left out.
		return "BricksHistoValueDataObject [brickstuniqueId=" + brickstuniqueId + ", historydate=" + historydate + ", readingcount="
				+ readingcount + ", readingmin=" + readingmin + ", readingmax=" + readingmax + ", readingavg=" + readingavg + "]";
	}
}
