package com.jalmefen.sensors.xbee.facade;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.FileMonitorSingleton;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;

import java.sql.Timestamp;

/**
 * Commands to the bricks, each written as one file into filetrigger.dir.tobrick holding one tab
 * separated line: address, command, parameter(s), correlation id, timestamp. The address is a
 * radio address (compact 0013a20040a4d791 or long 0x00,0x13,...) or BASESTATION.
 */
public class XBeeFileFacade {
	/** the broadcast address of the radio network */
	private static final String BROADCAST = "0x00,0x00,0x00,0x00,0x00,0x00,0xff,0xff";
	/** stands for an empty parameter */
	private static final String NO_PARAMETER = "_";

	/** sendSPT<port>, e.g. sendSPTB0, with the value */
	public void sendSetOutPutPort(String radioAddress, String port, String value) {
		send(radioAddress, "sendSPT" + port, newCorrelationId(), value);
	}

	/** asks the radio for its 1-wire sensors (sendSLIST) and its ports (sendPLIST) */
	public void requestBrickSensorsAndPorts(String xbeeRadioAddress) {
		send(xbeeRadioAddress, "sendSLIST", newCorrelationId(), NO_PARAMETER);
		send(xbeeRadioAddress, "sendPLIST", newCorrelationId(), NO_PARAMETER);
	}

	/** node discovery */
	public void requestScanForBrickRadios() {
		send(BROADCAST, "findall", newCorrelationId(), NO_PARAMETER);
	}

	public String sendPING(String brickRadioId, String correlId) {
		return send(brickRadioId, "sendPING", correlId, NO_PARAMETER);
	}

	public String sendRADC(String brickRadioId, String correlId, Integer adcParameter) {
		return send(brickRadioId, "readADC", correlId, String.valueOf(adcParameter));
	}

	public void readDRULE(String brickId16, String correlId, int ruleId) {
		send(brickId16, "readDRULE", correlId, String.valueOf(ruleId));
	}

	/** the rule id and the seven rule values: status, event, value A, operation, OW value, action, action value */
	public void writeDRULE(String brickId16, String correlId, BrickDirectRuleDataObject rule) {
		send(brickId16, "writeDRULE", correlId, String.valueOf(rule.getRuleId()), String.valueOf(rule.getStatus()), rule.getEvent(),
				String.valueOf(rule.getCompvaluea()), String.valueOf(rule.getOperation()), rule.getCompvalueow().toPlainString(),
				rule.getAction(), String.valueOf(rule.getActionvalue()));
	}

	private String newCorrelationId() {
		return new IDGenerator().createCorrelationID();
	}

	/** writes the command file and returns its path */
	private String send(String address, String command, String correlId, String... parameters) {
		StringBuilder line = new StringBuilder(address).append('\t').append(command);
		for (String parameter : parameters) {
			line.append('\t').append(parameter);
		}
		line.append('\t').append(correlId).append('\t').append(new Timestamp(System.currentTimeMillis()));
		String path = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick") + command + "__"
				+ FileMonitorSingleton.compactAddress(address) + "__CORR_" + correlId + "__" + new IDGenerator().getNewID() + ".txt";
		FileMonitorSingleton.getInstance().createFileAsEvent(path, line.toString());
		return path;
	}
}
