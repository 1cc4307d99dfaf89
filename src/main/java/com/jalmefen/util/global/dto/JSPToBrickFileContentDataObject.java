package com.jalmefen.util.global.dto;

/**
 * A command file still waiting in filetrigger.dir.tobrick (pending, or failed when no device took
 * it): address, command, value, subaddress (port), correlation id and the time it was written, as
 * text. timestampNowLong is the time of the page request (ms) that listed it.
 */
public class JSPToBrickFileContentDataObject extends BricksValueDataObject {
	private static final long serialVersionUID = 1L;
	private String address;
	private String value;
	private String subaddress;
	private String correlid;
	private String timestamp;
	private long timestampNowLong;

	public JSPToBrickFileContentDataObject() {
	}

	public JSPToBrickFileContentDataObject(JSPToBrickFileContentDataObject other) {
		setUniqueId(other.getUniqueId());
		setBrickstuniqueId(other.getBrickstuniqueId());
		setReadingtype(other.getReadingtype());
		setReadingvalue(other.getReadingvalue());
		setReadingport(other.getReadingport());
		setCommand(other.getCommand());
		setXbeeCorrelID(other.getXbeeCorrelID());
		setCreatedtimestamp(other.getCreatedtimestamp());
		address = other.address;
		value = other.value;
		subaddress = other.subaddress;
		correlid = other.correlid;
		timestamp = other.timestamp;
		timestampNowLong = other.timestampNowLong;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSubaddress() {
		return subaddress;
	}

	public void setSubaddress(String subaddress) {
		this.subaddress = subaddress;
	}

	/** the correlation id; where only setXbeeCorrelID was called, that one */
	public String getCorrelid() {
		return correlid != null ? correlid : getXbeeCorrelID();
	}

	public void setCorrelid(String correlid) {
		this.correlid = correlid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setTimestampNowLong(long timestampNowLong) {
		this.timestampNowLong = timestampNowLong;
	}

	@Override
	public String toString() {
		return "JSPToBrickFileContentDataObject [address=" + address + ", command=" + getCommand() + ", value=" + value
				+ ", subaddress=" + subaddress + ", correlid=" + getCorrelid() + ", timestamp=" + timestamp + "]";
	}
}
