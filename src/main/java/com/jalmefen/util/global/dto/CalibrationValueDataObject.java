/*
 * Maps one reading taken during a calibration to a row of calibrationvaluet through JPA: the
 * reading with its calibration, brick and time, plus the reference and correction values that are
 * filled in later. The index on calibrationuniqueId and createdtimestamp suits lookups of one
 * calibration's readings in time order. There is no getter for uniqueId, so other code reads only
 * the remaining fields.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * A reading of a brick (brickstuniqueId, its technical id) taken while a calibration ran. When the
 * calibration stops, referencevalue gets the reference at this reading's point and
 * calibrationvalue the correction, reference minus reading; until then both are null.
 */
@Entity
@Table(name = "calibrationvaluet", indexes = @Index(columnList = "calibrationuniqueId,createdtimestamp"))
public class CalibrationValueDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * All three id columns are 22 characters long, the same as the key of CalibrationDataObject.
	 */
	@Id
	@Column(length = 22)
	private String uniqueId;
	@Column(length = 22)
	private String calibrationuniqueId;
	@Column(length = 22)
	private String brickstuniqueId;
	/**
	 * Precision 19 and scale 4 allow 15 digits before the point and 4 after, so 21.5 is held as
	 * 21.5000; the same limits apply to referencevalue and calibrationvalue.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal readingvalue;
	@Column(precision = 19, scale = 4)
	private BigDecimal referencevalue;
	@Column(precision = 19, scale = 4)
	private BigDecimal calibrationvalue;
	private Timestamp createdtimestamp;

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getCalibrationuniqueId() {
		return calibrationuniqueId;
	}

	public void setCalibrationuniqueId(String calibrationuniqueId) {
		this.calibrationuniqueId = calibrationuniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public BigDecimal getReadingvalue() {
		return readingvalue;
	}

	public void setReadingvalue(BigDecimal readingvalue) {
		this.readingvalue = readingvalue;
	}

	public BigDecimal getReferencevalue() {
		return referencevalue;
	}

	public void setReferencevalue(BigDecimal referencevalue) {
		this.referencevalue = referencevalue;
	}

	public BigDecimal getCalibrationvalue() {
		return calibrationvalue;
	}

	/**
	 * The setter neither computes nor checks the correction; whatever value is passed is stored.
	 */
	public void setCalibrationvalue(BigDecimal calibrationvalue) {
		this.calibrationvalue = calibrationvalue;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		return "CalibrationValueDataObject [brickstuniqueId=" + brickstuniqueId + ", readingvalue=" + readingvalue + ", referencevalue="
				+ referencevalue + ", calibrationvalue=" + calibrationvalue + ", createdtimestamp=" + createdtimestamp + "]";
	}
}
