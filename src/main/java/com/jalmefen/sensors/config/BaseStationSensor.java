package com.jalmefen.sensors.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The 1-wire sensors connected to the base station: the folder of the setting basestation.w1.dir
 * holds a folder per sensor, named as Linux names it (family code, dash, serial number, e.g.
 * 28-0316a2798cff), with the file w1_slave of its reading.
 */
public class BaseStationSensor {

	/** the ids of the sensors connected now */
	public ArrayList<String> readSensorList() {
		ArrayList<String> retval = new ArrayList<String>();
		File[] sensors = new File(PropertiesFileReader.getInstance().getProperty("basestation.w1.dir")).listFiles();
		if (sensors != null) {
			Arrays.sort(sensors);
			for (File sensor : sensors) {
				if (sensor.getName().matches("[0-9a-f]{2}-[0-9a-f]{12}") && new File(sensor, "w1_slave").isFile()) {
					retval.add(sensor.getName());
				}
			}
		}
		return retval;
	}
}
