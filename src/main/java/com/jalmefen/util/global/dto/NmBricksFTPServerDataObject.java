/*
 * Maps one row of nmbricksftpservert through JPA, with the string uniqueId as primary key. Both
 * link ids are capped at 22 characters, and the table carries an index on ftpserveruniqueId, so
 * finding every brick of one FTP server needs no full scan. The copy constructor and toString read
 * the fields directly.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The link of a brick to an FTP server that publishes its data, table nmbricksftpservert:
 * bricksuniqueId and ftpserveruniqueId are technical ids; colorcode is the hex colour of the
 * brick's data without the leading #; cronschedule says when the data is written.
 */
@Entity
@Table(name = "nmbricksftpservert", indexes = @Index(columnList = "ftpserveruniqueId"))
public class NmBricksFTPServerDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key, at most 22 characters: the same width as the two ids that point at the brick
	 * and at the FTP server.
	 */
	@Id
	@Column(length = 22)
	private String uniqueId;
	@Column(length = 22)
	private String bricksuniqueId;
	@Column(length = 22)
	private String ftpserveruniqueId;
	private String colorcode;
	private String cronschedule;
	/**
	 * Set through its setter and copied by the copy constructor, but left out of toString.
	 */
	private Timestamp createdtimestamp;

	public NmBricksFTPServerDataObject() {
	}

	/**
	 * Copies every field by reference, so the Timestamp object is shared with other and a change
	 * made to it in place shows in both objects.
	 */
	public NmBricksFTPServerDataObject(NmBricksFTPServerDataObject other) {
		uniqueId = other.uniqueId;
		bricksuniqueId = other.bricksuniqueId;
		ftpserveruniqueId = other.ftpserveruniqueId;
		colorcode = other.colorcode;
		cronschedule = other.cronschedule;
		createdtimestamp = other.createdtimestamp;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBricksuniqueId() {
		return bricksuniqueId;
	}

	public void setBricksuniqueId(String bricksuniqueId) {
		this.bricksuniqueId = bricksuniqueId;
	}

	public String getFtpserveruniqueId() {
		return ftpserveruniqueId;
	}

	public void setFtpserveruniqueId(String ftpserveruniqueId) {
		this.ftpserveruniqueId = ftpserveruniqueId;
	}

	public String getColorcode() {
		return colorcode;
	}

	public void setColorcode(String colorcode) {
		this.colorcode = colorcode;
	}

	public String getCronschedule() {
		return cronschedule;
	}

	public void setCronschedule(String cronschedule) {
		this.cronschedule = cronschedule;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		return "NmBricksFTPServerDataObject [uniqueId=" + uniqueId + ", bricksuniqueId=" + bricksuniqueId + ", ftpserveruniqueId="
				+ ftpserveruniqueId + ", colorcode=" + colorcode + ", cronschedule=" + cronschedule + "]";
	}
}
