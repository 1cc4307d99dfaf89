/*
 * Builds a display row for one brick from a BricksDataObject: it copies the ids, type, push/pull
 * mode and description, and turns the numeric status into a word. The latest value and its time
 * are filled in afterwards through setVal and setTimestamp. The no-argument constructor leaves
 * every field null.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A brick with its latest value, as the pages list it: brickid is the brickuniqueid, techid the
 * technical id, status "Active" or "Inactive", mode push, pull or out.
 */
public class SensorValueDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String techid;
	private String brickid;
	private String status;
	private String mode;
	private String type;
	private String description;
	/**
	 * Stays null until setVal is called; toString then prints it as null.
	 */
	private BigDecimal val;
	private Timestamp timestamp;

	public SensorValueDataObject() {
	}

	/**
	 * id and techid both receive the technical id, so the two stay equal unless one of their
	 * setters changes one.
	 */
	public SensorValueDataObject(BricksDataObject bdo) {
		id = bdo.getUniqueId();
		techid = bdo.getUniqueId();
		brickid = bdo.getBrickuniqueid();
		// Only status 1 reads as "Active"; 0 and every other number read as "Inactive".
		status = bdo.getStatus() == 1 ? "Active" : "Inactive";
		mode = bdo.getPushpull();
		type = bdo.getBricktype();
		description = bdo.getUserdescription();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTechid() {
		return techid;
	}

	public void setTechid(String techid) {
		this.techid = techid;
	}

	public String getBrickid() {
		return brickid;
	}

	public void setBrickid(String brickid) {
		this.brickid = brickid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Only the BricksDataObject constructor sets mode; the class has no setter for it.
	 */
	public String getMode() {
		return mode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getVal() {
		return val;
	}

	public void setVal(BigDecimal val) {
		this.val = val;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "SensorValueDataObject [id=" + id + ", brickid=" + brickid + ", status=" + status + ", mode=" + mode + ", val="
				+ val + ", timestamp=" + timestamp + "]";
	}
}
