package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A file of the download folder: name, size in bytes and creation time (ms).
 */
public class FileDescDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private long size;
	private long createdtimestamp;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(long createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	/** the creation time to show */
	public Timestamp getCreated() {
		return new Timestamp(createdtimestamp);
	}
}
