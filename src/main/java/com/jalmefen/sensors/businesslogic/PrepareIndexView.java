package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.PropertiesFileReader;

import java.io.File;

/**
 * The dashboard (index page) and its chart files.
 */
public class PrepareIndexView {

	/** makes sure the folder of the generated chart files exists */
	public PrepareIndexView() {
		new File(PropertiesFileReader.getInstance().getProperty("docroot") + "js").mkdirs();
	}
}
