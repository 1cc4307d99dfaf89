/*
 * Holds a direct rule that a radio module evaluates itself, as a serializable JPA entity in
 * brickdirectrulet. It stores the radio, a rule number, and the event, comparison values,
 * operation and action the module runs. Form input arrives as text through the String setters,
 * which parse through toInt and turn bad numbers into BadDataInputRuntimeException. isSimilar
 * tells callers whether a stored rule differs from a new one. copyRuleValuesFrom takes over only
 * the values the module runs and keeps the stored identity.
 */
package com.jalmefen.util.global.dto;

import com.jalmefen.exceptions.BadDataInputRuntimeException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A direct rule kept on a radio module: rules 0..15 of the radio bricksuniqueId (16 characters).
 * When its event happens, the brick compares the value and runs the action itself.
 */
@Entity
@Table(name = "brickdirectrulet")
public class BrickDirectRuleDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 22)
	private String uniqueId;
	private String bricksuniqueId;
	private int ruleId;
	private int status;
	/**
	 * A fresh rule starts with event and action "0" and compvalueow zero instead of null.
	 */
	private String event = "0";
	private int compvaluea;
	private int operation;
	@Column(precision = 19, scale = 4)
	private BigDecimal compvalueow = BigDecimal.ZERO;
	private String action = "0";
	private int actionvalue;
	private String ruledescription;
	private Timestamp createdtimestamp;

	public BrickDirectRuleDataObject() {
	}

	/**
	 * Copies all twelve fields by reference, the Timestamp included.
	 */
	public BrickDirectRuleDataObject(BrickDirectRuleDataObject other) {
		uniqueId = other.uniqueId;
		bricksuniqueId = other.bricksuniqueId;
		ruleId = other.ruleId;
		createdtimestamp = other.createdtimestamp;
		status = other.status;
		event = other.event;
		compvaluea = other.compvaluea;
		operation = other.operation;
		compvalueow = other.compvalueow;
		action = other.action;
		actionvalue = other.actionvalue;
		ruledescription = other.ruledescription;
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

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public int getCompvaluea() {
		return compvaluea;
	}

	public void setCompvaluea(int compvaluea) {
		this.compvaluea = compvaluea;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public BigDecimal getCompvalueow() {
		return compvalueow;
	}

	public void setCompvalueow(BigDecimal compvalueow) {
		this.compvalueow = compvalueow;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getActionvalue() {
		return actionvalue;
	}

	public void setActionvalue(int actionvalue) {
		this.actionvalue = actionvalue;
	}

	public String getRuledescription() {
		return ruledescription;
	}

	public void setRuledescription(String ruledescription) {
		this.ruledescription = ruledescription;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		return "BrickDirectRuleDataObject [uniqueId=" + uniqueId + ", bricksuniqueId=" + bricksuniqueId + ", ruleId=" + ruleId
				+ ", status=" + status + ", event=" + event + ", compvaluea=" + compvaluea + ", operation=" + operation
				+ ", compvalueow=" + compvalueow + ", action=" + action + ", actionvalue=" + actionvalue + "]";
	}

	/** the rule id as the form sends it */
	public void setRuleId(String ruleId) {
		// Overloads the int setter: " 3 " is trimmed and stored as 3, while "3a" throws.
		this.ruleId = toInt("RULE ID", ruleId);
	}

	/** the action value as the form sends it */
	public void setActionvalue(String actionvalue) {
		this.actionvalue = toInt("ACTION VALUE", actionvalue);
	}

	/**
	 * Trims, then parses. Null is caught as NullPointerException, so both "x" and null give a
	 * message such as ERROR: RULE ID [x] IS NOT A NUMBER, with [null] for null.
	 */
	private static int toInt(String name, String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException | NullPointerException e) {
			throw new BadDataInputRuntimeException("ERROR: " + name + " [" + value + "] IS NOT A NUMBER");
		}
	}

	/** the same radio, rule id and rule values (the unique id and the time are not compared) */
	public boolean isSimilar(BrickDirectRuleDataObject other) {
		// compareTo makes 1.0 and 1.00 count as the same value, which equals would not; other must
		// not be null.
		return Objects.equals(bricksuniqueId, other.bricksuniqueId) && ruleId == other.ruleId && status == other.status
				&& Objects.equals(event, other.event) && compvaluea == other.compvaluea && operation == other.operation
				&& (compvalueow == null ? other.compvalueow == null : other.compvalueow != null && compvalueow.compareTo(other.compvalueow) == 0)
				&& Objects.equals(action, other.action) && actionvalue == other.actionvalue
				&& Objects.equals(ruledescription, other.ruledescription);
	}

	/** takes the rule values the brick runs; this rule keeps its unique id, radio, rule id and description */
	public void copyRuleValuesFrom(BrickDirectRuleDataObject other) {
		// createdtimestamp is kept as well, so the stored rule's time does not change.
		status = other.status;
		event = other.event;
		compvaluea = other.compvaluea;
		operation = other.operation;
		compvalueow = other.compvalueow;
		action = other.action;
		actionvalue = other.actionvalue;
	}
}
