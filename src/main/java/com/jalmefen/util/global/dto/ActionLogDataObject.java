/*
 * Holds one row of actionlogt as a serializable JPA entity that records a single run of an action.
 * It stores the ids of the action, its rule, the brick and the reading, the reading's value and
 * time, and the action's kind, address and result text. Indexes on the rule id and on the creation
 * time support lookups by rule and by time. The copy constructor feeds ActionLogUpdateObject, and
 * the kind is labelled through ActionDataObject.actionName.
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
 * One run of an action, table actionlogt: which action of which rule ran for which reading
 * (brick technical id, reading id, value, time of the reading), when, and its result ("OK" or
 * "FAILED: ..."). The kind and address of the action are kept, so the row still reads after the
 * action is deleted; the rows of a rule are deleted with the rule.
 */
@Entity
@Table(name = "actionlogt", indexes = { @Index(columnList = "ruleuniqueId"), @Index(columnList = "createdtimestamp") })
public class ActionLogDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	// Primary key of at most 22 characters; all five id columns of this row share that length.
	@Id
	@Column(length = 22)
	private String uniqueId;
	@Column(length = 22)
	private String actionuniqueId;
	@Column(length = 22)
	private String ruleuniqueId;
	@Column(length = 22)
	private String bricksuniqueId;
	@Column(length = 22)
	private String bricksvalueuniqueId;
	// Same scale as the action's port value: up to 15 integer digits and 4 decimals.
	@Column(precision = 19, scale = 4)
	private BigDecimal readingvalue;
	// Time the reading was taken; createdtimestamp holds the time of the run itself, so the two
	// can differ.
	private Timestamp readingtimestamp;
	// getActionname labels this copied code, so it needs no ActionDataObject instance.
	private int action;
	private String address;
	// Up to 1000 characters, which bounds the text that can follow "FAILED: ".
	@Column(length = 1000)
	private String result;
	private Timestamp createdtimestamp;

	public ActionLogDataObject() {
	}

	// Copies every field by reference, so both Timestamps end up shared with the source object.
	public ActionLogDataObject(ActionLogDataObject other) {
		uniqueId = other.uniqueId;
		actionuniqueId = other.actionuniqueId;
		ruleuniqueId = other.ruleuniqueId;
		bricksuniqueId = other.bricksuniqueId;
		bricksvalueuniqueId = other.bricksvalueuniqueId;
		readingvalue = other.readingvalue;
		readingtimestamp = other.readingtimestamp;
		action = other.action;
		address = other.address;
		result = other.result;
		createdtimestamp = other.createdtimestamp;
	}

	/** silent, e-mail, tweet or set port */
	public String getActionname() {
		return ActionDataObject.actionName(action);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getActionuniqueId() {
		return actionuniqueId;
	}

	public void setActionuniqueId(String actionuniqueId) {
		this.actionuniqueId = actionuniqueId;
	}

	public String getRuleuniqueId() {
		return ruleuniqueId;
	}

	public void setRuleuniqueId(String ruleuniqueId) {
		this.ruleuniqueId = ruleuniqueId;
	}

	public String getBricksuniqueId() {
		return bricksuniqueId;
	}

	public void setBricksuniqueId(String bricksuniqueId) {
		this.bricksuniqueId = bricksuniqueId;
	}

	public void setBricksvalueuniqueId(String bricksvalueuniqueId) {
		this.bricksvalueuniqueId = bricksvalueuniqueId;
	}

	public BigDecimal getReadingvalue() {
		return readingvalue;
	}

	public void setReadingvalue(BigDecimal readingvalue) {
		this.readingvalue = readingvalue;
	}

	public Timestamp getReadingtimestamp() {
		return readingtimestamp;
	}

	public void setReadingtimestamp(Timestamp readingtimestamp) {
		this.readingtimestamp = readingtimestamp;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Prints every field except the reading id and the reading time.
		return "ActionLogDataObject [uniqueId=" + uniqueId + ", actionuniqueId=" + actionuniqueId + ", ruleuniqueId=" + ruleuniqueId
				+ ", bricksuniqueId=" + bricksuniqueId + ", readingvalue=" + readingvalue + ", action=" + action + ", address="
				+ address + ", result=" + result + ", createdtimestamp=" + createdtimestamp + "]";
	}
}
