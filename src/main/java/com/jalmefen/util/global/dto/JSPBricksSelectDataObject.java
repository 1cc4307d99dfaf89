package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * A radio to choose from: BASESTATION or a radio address of 16 characters.
 */
public class JSPBricksSelectDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String radioId;

	public JSPBricksSelectDataObject(String radio) {
		this.radioId = radio;
	}

	public String getRadioId() {
		return radioId;
	}

	/** the address as the radio network writes it, 0x00,0x13,0xa2,...; BASESTATION as it is */
	public String getRadioXBeeDisplayId() {
		return radioId.length() == 16 ? radioId.replaceAll("(..)", ",0x$1").substring(1) : radioId;
	}

	@Override
	public String toString() {
		return "JSPBricksSelectDataObject [radioId=" + radioId + "]";
	}
}
