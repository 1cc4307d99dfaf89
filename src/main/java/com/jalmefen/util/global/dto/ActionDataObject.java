/*
 * Holds one row of the actiont table as a serializable JPA entity. It stores the rule the action
 * belongs to, an int code for the kind of action, and the fields each kind uses: an address, four
 * OAuth strings, or a port brick id with a target value. The copy constructor lets
 * ActionUpdateObject start from a loaded row. actionName turns the code into a label, and
 * ActionLogDataObject reuses it for its own rows.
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
 * An action of a rule, table actiont, run by the rules engine when the rule fires while the action
 * is active. action: 0 silent (only logged), 1 e-mail to address, 2 tweet with the four OAuth
 * values, 3 set the output port of the brick portbrickuniqueId (technical id) to portbrickvalue.
 */
@Entity
@Table(name = "actiont", indexes = @Index(columnList = "ruleuniqueId"))
public class ActionDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key of at most 22 characters; the rule id and port brick id columns have the same
	 * limit.
	 */
	@Id
	@Column(length = 22)
	private String uniqueId;
	/**
	 * Indexed through the table annotation, so fetching the actions of one rule need not scan the
	 * whole table.
	 */
	@Column(length = 22)
	private String ruleuniqueId;
	private int action;
	private String address;
	private boolean active;
	private String oauthconsumerkey;
	private String oauthconsumersecret;
	private String oauthaccesstoken;
	private String oauthaccesstokensecret;
	@Column(length = 22)
	private String portbrickuniqueId;
	/**
	 * Holds up to 15 digits before the decimal point and 4 after, for example 12345.6789.
	 */
	@Column(precision = 19, scale = 4)
	private BigDecimal portbrickvalue;
	private Timestamp createdtimestamp;

	public ActionDataObject() {
	}

	/**
	 * Copies field by field, so the Timestamp reference is shared; changing it in place through
	 * one object changes the other.
	 */
	public ActionDataObject(ActionDataObject other) {
		uniqueId = other.uniqueId;
		ruleuniqueId = other.ruleuniqueId;
		action = other.action;
		address = other.address;
		active = other.active;
		oauthconsumerkey = other.oauthconsumerkey;
		oauthconsumersecret = other.oauthconsumersecret;
		oauthaccesstoken = other.oauthaccesstoken;
		oauthaccesstokensecret = other.oauthaccesstokensecret;
		portbrickuniqueId = other.portbrickuniqueId;
		portbrickvalue = other.portbrickvalue;
		createdtimestamp = other.createdtimestamp;
	}

	/** silent, e-mail, tweet or set port */
	public String getActionname() {
		// Derived from the code on each call, so it is never stored and follows setAction at once.
		return actionName(action);
	}

	/**
	 * Static, so log rows can label a code without an action object. A code outside 0..3, such as
	 * 7, gives "action 7" instead of failing.
	 */
	public static String actionName(int action) {
		switch (action) {
		case 0:
			return "silent";
		case 1:
			return "e-mail";
		case 2:
			return "tweet";
		case 3:
			return "set port";
		default:
			return "action " + action;
		}
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setRuleuniqueId(String ruleuniqueId) {
		this.ruleuniqueId = ruleuniqueId;
	}

	public int getAction() {
		return action;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getOauthconsumerkey() {
		return oauthconsumerkey;
	}

	public void setOauthconsumerkey(String oauthconsumerkey) {
		this.oauthconsumerkey = oauthconsumerkey;
	}

	public String getOauthconsumersecret() {
		return oauthconsumersecret;
	}

	public void setOauthconsumersecret(String oauthconsumersecret) {
		this.oauthconsumersecret = oauthconsumersecret;
	}

	public String getOauthaccesstoken() {
		return oauthaccesstoken;
	}

	public void setOauthaccesstoken(String oauthaccesstoken) {
		this.oauthaccesstoken = oauthaccesstoken;
	}

	public String getOauthaccesstokensecret() {
		return oauthaccesstokensecret;
	}

	public void setOauthaccesstokensecret(String oauthaccesstokensecret) {
		this.oauthaccesstokensecret = oauthaccesstokensecret;
	}

	public String getPortbrickuniqueId() {
		return portbrickuniqueId;
	}

	public void setPortbrickuniqueId(String portbrickuniqueId) {
		this.portbrickuniqueId = portbrickuniqueId;
	}

	public BigDecimal getPortbrickvalue() {
		return portbrickvalue;
	}

	public void setPortbrickvalue(BigDecimal portbrickvalue) {
		this.portbrickvalue = portbrickvalue;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	/** the OAuth values are left out */
	@Override
	public String toString() {
		return "ActionDataObject [uniqueId=" + uniqueId + ", ruleuniqueId=" + ruleuniqueId + ", action=" + action + ", address=" + address
				+ ", active=" + active + ", portbrickuniqueId=" + portbrickuniqueId + ", portbrickvalue=" + portbrickvalue + "]";
	}
}
