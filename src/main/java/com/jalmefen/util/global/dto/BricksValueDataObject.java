package com.jalmefen.util.global.dto;

import com.jalmefen.exceptions.BadDataInputRuntimeException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A value read from a brick. Stored, brickstuniqueId is the technical id of the brick; read from a
 * result file, it is the radio address the file names.
 */
@Entity
@Table(name = "bricksvaluet", indexes = @Index(columnList = "brickstuniqueId,createdtimestamp"))
public class BricksValueDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 22)
	private String uniqueId;
	private String brickstuniqueId;
	private String readingtype;
	@Column(precision = 19, scale = 4)
	private BigDecimal readingvalue;
	private String readingport;
	private String command;
	private String xbeeCorrelID;
	private Timestamp createdtimestamp;
	/** the text of an answer that is no number (node list, sensor list, ...); not stored */
	@Transient
	private String readingtext;

	public BricksValueDataObject() {
	}

	/**
	 * An answer whose value is text, such as the node list of ND or the sensor list of sendSLIST;
	 * readingtext keeps it as it came, the command is the reading type.
	 */
	public BricksValueDataObject(String brickstuniqueId, String readingtype, String readingtext) {
		this.brickstuniqueId = brickstuniqueId;
		this.readingtype = readingtype;
		this.command = readingtype;
		this.readingtext = readingtext;
	}

	/**
	 * @param readingvalue a decimal number, else BadDataInputRuntimeException
	 * @param createdtimestamp as java.sql.Timestamp writes it, else IllegalArgumentException
	 */
	public BricksValueDataObject(String brickstuniqueId, String readingtype, String readingvalue, String createdtimestamp) {
		this.brickstuniqueId = brickstuniqueId;
		this.readingtype = readingtype;
		try {
			this.readingvalue = new BigDecimal(readingvalue);
		} catch (NumberFormatException e) {
			throw new BadDataInputRuntimeException("ERROR: READING VALUE [" + readingvalue + "] IS NOT A DECIMAL NUMBER");
		}
		setCreatedtimestamp(createdtimestamp);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getBrickstuniqueId() {
		return brickstuniqueId;
	}

	public void setBrickstuniqueId(String brickstuniqueId) {
		this.brickstuniqueId = brickstuniqueId;
	}

	public String getReadingtype() {
		return readingtype;
	}

	public void setReadingtype(String readingtype) {
		this.readingtype = readingtype;
	}

	public BigDecimal getReadingvalue() {
		return readingvalue;
	}

	public void setReadingvalue(BigDecimal readingvalue) {
		this.readingvalue = readingvalue;
	}

	public String getReadingport() {
		return readingport;
	}

	public void setReadingport(String readingport) {
		this.readingport = readingport;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getXbeeCorrelID() {
		return xbeeCorrelID;
	}

	public void setXbeeCorrelID(String xbeeCorrelID) {
		this.xbeeCorrelID = xbeeCorrelID;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	/** the time as java.sql.Timestamp writes it, e.g. 2026-12-17 16:00:00.0 */
	public void setCreatedtimestamp(String createdtimestamp) {
		this.createdtimestamp = Timestamp.valueOf(createdtimestamp);
	}

	public String getReadingtext() {
		return readingtext;
	}

	@Override
	public String toString() {
		return "BricksValueDataObject [brickstuniqueId=" + brickstuniqueId + ", readingtype=" + readingtype + ", readingvalue="
				+ readingvalue + ", readingport=" + readingport + ", command=" + command + ", xbeeCorrelID=" + xbeeCorrelID
				+ ", createdtimestamp=" + createdtimestamp + "]";
	}
}
