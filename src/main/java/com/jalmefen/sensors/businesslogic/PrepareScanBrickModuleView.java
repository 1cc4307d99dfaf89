package com.jalmefen.sensors.businesslogic;

import com.jalmefen.sensors.config.BaseStationSensor;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.FileMonitorSingleton;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Turns the sensor and port lists of a radio, or the sensors of the base station, into discovered
 * nodes (system properties ndkeyN) that the bricks page offers to add.
 */
public class PrepareScanBrickModuleView {
	private static Logger logger = Logger.getLogger(PrepareScanBrickModuleView.class);

	/**
	 * Reads the newest sendSLIST and sendPLIST answers of the radio (16 characters) from
	 * filetrigger.dir.frombrick: "address command correlId timestamp list", the list comma
	 * separated, and adds "<radio>_<sensor or port>" for each entry.
	 */
	public void scanAndAnalyzeXBEE(String radioAddress16) {
		for (String command : new String[] { "sendSLIST", "sendPLIST" }) {
			List<String> fields = newestAnswer(radioAddress16, command);
			if (fields != null) {
				for (String entry : fields.get(4).split(",")) {
					if (!entry.trim().isEmpty()) {
						FileMonitorSingleton.getInstance().addDiscoveredNode(radioAddress16 + "_" + entry.trim());
					}
				}
			}
		}
	}

	public void scanAndAnalyzeBASESTATION() {
		for (String sensor : new BaseStationSensor().readSensorList()) {
			FileMonitorSingleton.getInstance().addDiscoveredNode("BASESTATION_" + sensor);
		}
	}

	private List<String> newestAnswer(String radioAddress16, String command) {
		File[] files = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick")).listFiles();
		File newest = null;
		List<String> retval = null;
		for (File file : files == null ? new File[0] : files) {
			List<String> fields = FileMonitorSingleton.readLastLine(file);
			if (fields != null && fields.size() == 5 && fields.get(1).equals(command)
					&& FileMonitorSingleton.compactAddress(fields.get(0)).equalsIgnoreCase(radioAddress16)
					&& (newest == null || file.lastModified() > newest.lastModified())) {
				newest = file;
				retval = fields;
			}
		}
		logger.info("NEWEST " + command + " ANSWER OF [" + radioAddress16 + "]: " + newest);
		return retval;
	}
}
