package com.jalmefen.util.global.dto;

/**
 * The values of a brick to write with BricksFacade.createBrick or updateBrick.
 */
public class BricksUpdateObject extends BricksDataObject {
	private static final long serialVersionUID = 1L;

	/**
	 * A new active brick; its kind follows from the port: B0..B7 are digital output ports, ADCn
	 * analog inputs, 00000000 the radio module itself, any other port a 1-wire temperature sensor.
	 */
	public BricksUpdateObject(String brickUniqueId) {
		setBrickuniqueid(brickUniqueId);
		setStatus(1);
		setUserdescription(brickUniqueId);
		setCronschedule("0 0/05 * * * ?");
		String port = brickUniqueId.substring(brickUniqueId.indexOf('_') + 1);
		if (port.matches("B[0-7]")) {
			setPushpull("out");
			setBricktype("01");
		} else if (port.startsWith("ADC")) {
			setPushpull("push");
			setBricktype("ADC");
		} else if (port.equals("00000000")) {
			setPushpull("push");
			setBricktype("RADIO");
		} else {
			setPushpull("push");
			setBricktype("TEMPERATURE");
		}
	}

	public BricksUpdateObject(BricksDataObject bdo) {
		super(bdo);
	}
}
