package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One brick of an FTP server for the FTP server list: the server, the brick and their link.
 */
public class FTPServerBrickListDataObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private final FTPServerDataObject ftpserver;
	private final BricksDataObject brick;
	private final NmBricksFTPServerDataObject link;

	public FTPServerBrickListDataObject(FTPServerDataObject ftpserver, BricksDataObject brick, NmBricksFTPServerDataObject link) {
		this.ftpserver = ftpserver;
		this.brick = brick;
		this.link = link;
	}

	public FTPServerDataObject getFtpserver() {
		return ftpserver;
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public NmBricksFTPServerDataObject getLink() {
		return link;
	}
}
