/*
 * Maps one rule row of rulet through JPA and turns its operation and trigger method into readable
 * text. getRuletext switches on the operation string against the RulesEngine constants and formats
 * valuea and valueb with plain. getTriggertext picks between the two trigger constants. Both fall
 * back to the stored value when it matches no constant. The copy constructor lets RuleUpdateObject
 * start from a loaded rule.
 */
package com.jalmefen.util.global.dto;

import com.jalmefen.sensors.ruleengine.RulesEngine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * A rule of a brick, table rulet: the operation (RulesEngine.CONST_RULE_OPERATION_...) compares each
 * new reading of the brick with valuea (and valueb for between and outside); the trigger method
 * (RulesEngine.CONST_RULE_TRIGGER_...) says whether the rule fires on every reading that meets it
 * or only when the reading comes to meet it. bricksuniqueId is the technical id of the brick;
 * rulelevel is 1 for exists, 2 for the comparisons.
 */
@Entity
@Table(name = "rulet", indexes = @Index(columnList = "bricksuniqueId"))
public class RuleDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 22)
	private String uniqueId;
	@Column(length = 22)
	private String bricksuniqueId;
	private String ruledescription;
	private String triggermethod;
	private String operation;
	/**
	 * 19 digits in all with 4 after the point, which leaves at most 15 before it; a bound of 25 is
	 * held with scale 4 as 25.0000.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal valuea;
	@Column(precision = 19, scale = 4)
	private BigDecimal valueb;
	private int rulelevel;
	private Timestamp createdtimestamp;

	public RuleDataObject() {
	}

	/**
	 * Copies every field by reference: the BigDecimal bounds cannot change, but the Timestamp
	 * object is shared with other.
	 */
	public RuleDataObject(RuleDataObject other) {
		uniqueId = other.uniqueId;
		bricksuniqueId = other.bricksuniqueId;
		ruledescription = other.ruledescription;
		triggermethod = other.triggermethod;
		operation = other.operation;
		valuea = other.valuea;
		valueb = other.valueb;
		rulelevel = other.rulelevel;
		createdtimestamp = other.createdtimestamp;
	}

	/** the rule as a person reads it, e.g. "above 25" or "between 10 and 20" */
	public String getRuletext() {
		// A rule with no operation yet reads as empty text; a switch on a null String would throw
		// NullPointerException.
		if (operation == null) {
			return "";
		}
		switch (operation) {
		case RulesEngine.CONST_RULE_OPERATION_EXISTS:
			return "exists";
		case RulesEngine.CONST_RULE_OPERATION_EQUAL:
			return "equal " + plain(valuea);
		case RulesEngine.CONST_RULE_OPERATION_BELOW:
			return "below " + plain(valuea);
		case RulesEngine.CONST_RULE_OPERATION_ABOVE:
			return "above " + plain(valuea);
		case RulesEngine.CONST_RULE_OPERATION_BETWEEN:
			// Example: valuea 10.5000 and valueb 20.0000 give "between 10.5 and 20"; a missing
			// valueb shows as "?".
			return "between " + plain(valuea) + " and " + plain(valueb);
		case RulesEngine.CONST_RULE_OPERATION_OUTSIDE:
			return "outside " + plain(valuea) + " and " + plain(valueb);
		// An operation string that matches none of the constants is shown exactly as it is stored.
		default:
			return operation;
		}
	}

	/** "on change" or "on status" */
	public String getTriggertext() {
		// A null trigger method gives the text "null" through String.valueOf, and any other
		// unknown value is shown as stored.
		return RulesEngine.CONST_RULE_TRIGGER_CHANGE.equals(triggermethod) ? "on change"
				: RulesEngine.CONST_RULE_TRIGGER_STATUS.equals(triggermethod) ? "on status" : String.valueOf(triggermethod);
	}

	private static String plain(BigDecimal value) {
		// stripTrailingZeros alone would turn 250.0000 into 2.5E+2; toPlainString turns that back
		// into "250", while 25.5000 becomes "25.5". A null bound shows as "?".
		return value == null ? "?" : value.stripTrailingZeros().toPlainString();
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

	public String getRuledescription() {
		return ruledescription;
	}

	public void setRuledescription(String ruledescription) {
		this.ruledescription = ruledescription;
	}

	public String getTriggermethod() {
		return triggermethod;
	}

	public void setTriggermethod(String triggermethod) {
		this.triggermethod = triggermethod;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public BigDecimal getValuea() {
		return valuea;
	}

	public void setValuea(BigDecimal valuea) {
		this.valuea = valuea;
	}

	public BigDecimal getValueb() {
		return valueb;
	}

	public void setValueb(BigDecimal valueb) {
		this.valueb = valueb;
	}

	public void setRulelevel(int rulelevel) {
		this.rulelevel = rulelevel;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		return "RuleDataObject [uniqueId=" + uniqueId + ", bricksuniqueId=" + bricksuniqueId + ", ruledescription=" + ruledescription
				+ ", triggermethod=" + triggermethod + ", operation=" + operation + ", valuea=" + valuea + ", valueb=" + valueb
				+ ", rulelevel=" + rulelevel + "]";
	}
}
