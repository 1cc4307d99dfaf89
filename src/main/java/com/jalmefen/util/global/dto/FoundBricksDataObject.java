package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A radio or sensor found by node discovery or a sensor list scan; the system property key
 * (ndkeyN) holds its brickuniqueId. status "1" means it is in the database already.
 */
public class FoundBricksDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String brickuniqueId;
	private String status;
	private Timestamp timestamp;
	private Timestamp timestampfound;

	public FoundBricksDataObject() {
	}

	public FoundBricksDataObject(String key, String keyValue) {
		this.brickuniqueId = keyValue;
		this.timestampfound = new Timestamp(System.currentTimeMillis());
	}

	public String getBrickuniqueId() {
		return brickuniqueId;
	}

	public void setBrickuniqueId(String brickuniqueId) {
		this.brickuniqueId = brickuniqueId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	public void setTimestampfound(Timestamp timestampfound) {
		this.timestampfound = timestampfound;
	}
}
