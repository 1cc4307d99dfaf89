/*
 * Maps an FTP server target to a row of ftpservert through JPA, with a copy constructor so
 * FTPServerUpdateObject can carry the same values in a separate object. Either serverurl or
 * serverip may name the host, and nothing here chooses between them or checks the port.
 * getPassword and getPasswordNotEncrypted both return the stored field unchanged.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An FTP server the bricks' data is published to, table ftpservert: where it is (serverurl or
 * serverip, port), the login (user, password) and the folder to write to. The password is kept as
 * the user gave it, since the device side logs in with it.
 */
@Entity
@Table(name = "ftpservert")
public class FTPServerDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(length = 22)
	private String uniqueId;
	private String serverurl;
	private String serverip;
	private int port;
	/**
	 * The column is named username rather than user, which is a reserved word in standard SQL.
	 */
	@Column(name = "username")
	private String user;
	private String password;
	private String pathtowriteto;
	private String userdescription;
	private int status;
	private Timestamp createdtimestamp;

	/**
	 * JPA uses the no-argument constructor to create instances when it loads rows.
	 */
	public FTPServerDataObject() {
	}

	/**
	 * Copies all ten fields one by one; the Timestamp is shared rather than copied, so calling
	 * setTime on the copy's timestamp would also change other's.
	 */
	public FTPServerDataObject(FTPServerDataObject other) {
		uniqueId = other.uniqueId;
		serverurl = other.serverurl;
		serverip = other.serverip;
		port = other.port;
		user = other.user;
		password = other.password;
		pathtowriteto = other.pathtowriteto;
		userdescription = other.userdescription;
		status = other.status;
		createdtimestamp = other.createdtimestamp;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getServerurl() {
		return serverurl;
	}

	public void setServerurl(String serverurl) {
		this.serverurl = serverurl;
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** the password as the user gave it */
	public String getPasswordNotEncrypted() {
		return password;
	}

	public String getPathtowriteto() {
		return pathtowriteto;
	}

	public void setPathtowriteto(String pathtowriteto) {
		this.pathtowriteto = pathtowriteto;
	}

	public String getUserdescription() {
		return userdescription;
	}

	public void setUserdescription(String userdescription) {
		this.userdescription = userdescription;
	}

	/**
	 * status can be set but has no getter here, and toString leaves it out.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getCreatedtimestamp() {
		return createdtimestamp;
	}

	public void setCreatedtimestamp(Timestamp createdtimestamp) {
		this.createdtimestamp = createdtimestamp;
	}

	@Override
	public String toString() {
		// Leaves out password, status and createdtimestamp, so logging this object does not write
		// the password.
		return "FTPServerDataObject [uniqueId=" + uniqueId + ", serverurl=" + serverurl + ", serverip=" + serverip + ", port=" + port
				+ ", user=" + user + ", pathtowriteto=" + pathtowriteto + ", userdescription=" + userdescription + "]";
	}
}
