/*
 * Holds one menu entry as three strings, label, url and belongstomenu, each read and written
 * through a plain getter and setter pair; the class keeps no other state and checks no value.
 */
package com.jalmefen.util.global.dto;

import java.io.Serializable;

/** one entry of the menu defined in xml/flexmenu.xml */
public class MenuEntryDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String belongstomenu;
	private String label;
	private String url;

	public String getBelongstomenu() {
		return belongstomenu;
	}

	public void setBelongstomenu(String belongstomenu) {
		this.belongstomenu = belongstomenu;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
