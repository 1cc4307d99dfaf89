package com.jalmefen.util.global.dto;

/**
 * The values of a brick's link to an FTP server to write with FTPServerFacade.createNMBrickFTPServer
 * or updateNMBrickFTPServer.
 */
public class NmBricksFTPServerUpdateObject extends NmBricksFTPServerDataObject {
	private static final long serialVersionUID = 1L;

	public NmBricksFTPServerUpdateObject() {
	}

	public NmBricksFTPServerUpdateObject(NmBricksFTPServerDataObject ndo) {
		super(ndo);
	}
}
