/*
 * Loads sensors.properties from the class path into one eager singleton when the class
 * initializes; a missing or unreadable file is only logged, leaving the properties empty so every
 * lookup returns null.
 */
package com.jalmefen.sensors.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Reads the settings file sensors.properties from the class path once. A missing key gives null.
 */
public class PropertiesFileReader {
	private static Logger logger = Logger.getLogger(PropertiesFileReader.class);
	private static final String SETTINGS_FILE = "/sensors.properties";
	private static final PropertiesFileReader instance = new PropertiesFileReader();

	private final Properties properties = new Properties();

	private PropertiesFileReader() {
		try (InputStream in = PropertiesFileReader.class.getResourceAsStream(SETTINGS_FILE)) {
			if (in == null) {
				logger.error("ERROR: SETTINGS FILE [" + SETTINGS_FILE + "] NOT FOUND ON THE CLASS PATH");
			} else {
				properties.load(in);
			}
		} catch (IOException e) {
			logger.error("ERROR: SETTINGS FILE [" + SETTINGS_FILE + "] CAN NOT BE READ", e);
		}
	}

	public static PropertiesFileReader getInstance() {
		return instance;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public int getPropertyAsInt(String key) {
		// Surrounding spaces are trimmed, so " 10 " gives 10; a missing key throws
		// NullPointerException and non-numeric text NumberFormatException.
		return Integer.parseInt(getProperty(key).trim());
	}

	public long getPropertyAsLong(String key) {
		return Long.parseLong(getProperty(key).trim());
	}

	/** the 3-letter code of the configured time zone, e.g. UTC or CET */
	public String get3LetterTimeZoneCode() {
		// An unknown zone id falls back to GMT; false asks for the standard-time name, so CET is
		// returned even in summer.
		return TimeZone.getTimeZone(getProperty("timezone")).getDisplayName(false, TimeZone.SHORT);
	}
}
