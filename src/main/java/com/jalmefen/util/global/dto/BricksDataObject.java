/*
 * Holds one brick row of brickst as a serializable JPA entity. It stores the technical id, a name
 * built from radio and port, status, push, pull or output mode, type, description, picture and
 * cron schedule. copy moves all values from another brick and backs the copy constructor, which
 * BricksUpdateObject and BricksDataObjectSelected build on.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A brick: one sensor or port of a radio module, or a sensor of the base station. brickuniqueid
 * is "<radio>_<port>" (e.g. 0013a20040a09940_B0) or "BASESTATION_<sensor id>"; status is 1 active,
 * 0 inactive, -1 deleted; pushpull is push, pull or out (an output port).
 */
@Entity
@Table(name = "brickst")
public class BricksDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 22)
	private String uniqueId;
	/**
	 * The readable brick name; uniqueId, not this field, is the key.
	 */
	private String brickuniqueid;
	private int status;
	private String pushpull;
	private String bricktype;
	private String userdescription;
	private String picturename;
	/**
	 * BricksUpdateObject gives new bricks "0 0/05 * * * ?".
	 */
	private String cronschedule;
	private Timestamp createdtimestamp;

	public BricksDataObject() {
	}

	public BricksDataObject(BricksDataObject other) {
		// Delegates so the copy constructor and later updates share one field list; a new field
		// must be added to copy and to BricksDataObjectSelected.equals.
		copy(other);
	}

	/** takes all values of the other brick */
	public void copy(BricksDataObject other) {
		// References are taken as they are, so the Timestamp is shared with other.
		uniqueId = other.uniqueId;
		brickuniqueid = other.brickuniqueid;
		status = other.status;
		pushpull = other.pushpull;
		bricktype = other.bricktype;
		userdescription = other.userdescription;
		picturename = other.picturename;
		cronschedule = other.cronschedule;
		createdtimestamp = other.createdtimestamp;
	}

	/** analog readings (temperature, ADC) have a minimum, maximum and average worth showing */
	public boolean isMinMaxAvgBrickDataType() {
		// The constants are on the left, so a null bricktype gives false; of the types
		// BricksUpdateObject sets, RADIO and 01 also give false.
		return "TEMPERATURE".equals(bricktype) || "ADC".equals(bricktype);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBrickuniqueid() {
		return brickuniqueid;
	}

	public void setBrickuniqueid(String brickuniqueid) {
		this.brickuniqueid = brickuniqueid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPushpull() {
		return pushpull;
	}

	public void setPushpull(String pushpull) {
		this.pushpull = pushpull;
	}

	public String getBricktype() {
		return bricktype;
	}

	public void setBricktype(String bricktype) {
		this.bricktype = bricktype;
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

	public String getCronschedule() {
		return cronschedule;
	}

	public void setCronschedule(String cronschedule) {
		this.cronschedule = cronschedule;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Leaves out the picture, the cron schedule and the time.
		return "BricksDataObject [uniqueId=" + uniqueId + ", brickuniqueid=" + brickuniqueid + ", status=" + status
				+ ", pushpull=" + pushpull + ", bricktype=" + bricktype + ", userdescription=" + userdescription + "]";
	}
}
