package com.jalmefen.util.global.dto;

/**
 * The values of an FTP server to write with FTPServerFacade.createFTPServer or updateFTPServer.
 */
public class FTPServerUpdateObject extends FTPServerDataObject {
	private static final long serialVersionUID = 1L;

	public FTPServerUpdateObject(FTPServerDataObject fdo) {
		super(fdo);
	}
}
