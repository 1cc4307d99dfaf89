/*
 * Maps one calibration to a row of table calibrationt through JPA, with its bricks' technical ids
 * kept in the side table calibrationbrickt and loaded together with the row. The copy constructor
 * gives the display and update subclasses values of their own to change. The two status setters
 * accept either an int or the text a page sent.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A calibration of temperature sensors. status is the number 10..99 the user sees while it runs,
 * 0 when it is stopped; reference is "average", "median" or the technical id of the reference
 * brick; brickids are the technical ids of its bricks.
 */
@Entity
@Table(name = "calibrationt")
public class CalibrationDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The key is at most 22 characters, the same length as each id kept in brickids.
	 */
	@Id
	@Column(length = 22)
	private String uniqueId;
	private String reference;
	private String userdescription;
	private String picturename;
	private Timestamp createdtimestamp;
	private int status;
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "calibrationbrickt")
	@Column(name = "brickstuniqueId", length = 22)
	private List<String> brickids = new ArrayList<String>();

	public CalibrationDataObject() {
	}

	/**
	 * Copies every field, and brickids gets a new list, so adding or removing ids on the copy
	 * leaves other's list as it was; the String ids themselves are shared.
	 */
	public CalibrationDataObject(CalibrationDataObject other) {
		uniqueId = other.uniqueId;
		reference = other.reference;
		userdescription = other.userdescription;
		picturename = other.picturename;
		createdtimestamp = other.createdtimestamp;
		status = other.status;
		brickids = new ArrayList<String>(other.brickids);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUserdescription() {
		return userdescription;
	}

	public void setUserdescription(String userdescription) {
		this.userdescription = userdescription;
	}

	public String getPicturename() {
		return picturename;
	}

	public void setPicturename(String picturename) {
		this.picturename = picturename;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** the number the user entered on the page */
	public void setStatus(String status) {
		// Integer.parseInt turns "25" into 25; text that is not a whole number, such as "" or
		// "2.5", or null throws NumberFormatException, and status then keeps its old value.
		this.status = Integer.parseInt(status);
	}

	/**
	 * Returns the entity's own list, not a copy, so adding to it changes the ids stored with the
	 * calibration.
	 */
	public List<String> getBrickids() {
		return brickids;
	}

	@Override
	public String toString() {
		return "CalibrationDataObject [uniqueId=" + uniqueId + ", status=" + status + ", reference=" + reference + ", userdescription="
				+ userdescription + ", brickids=" + brickids + "]";
	}
}
