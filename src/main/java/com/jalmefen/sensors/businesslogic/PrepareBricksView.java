package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BrickDirectRuleFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BrickDirectRuleUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The bricks and their latest values as the bricks, remote control, rules and calibration pages
 * show them; adding bricks and changing their settings.
 */
public class PrepareBricksView {
	private static Logger logger = Logger.getLogger(PrepareBricksView.class);
	/** the data collection intervals 1..8 of the pages as cron expressions */
	private static final String[] CRON = { "0 0/05 * * * ?", "0 0/10 * * * ?", "0 0/15 * * * ?", "0 0/20 * * * ?",
			"0 0/30 * * * ?", "0 0 0/1 1/1 * ? *", "0 0 0/2 1/1 * ? *", "0 0 0/3 1/1 * ? *" };
	private static final int DIRECT_RULES_PER_RADIO = 16;

	/** stores the brick unless it is stored already; returns the bricks created */
	public ArrayList<BricksDataObject> addBrickToDB(String brickuniqueid) {
		ArrayList<BricksDataObject> created = new ArrayList<BricksDataObject>();
		BricksFacade bf = new BricksFacade();
		if (bf.findBrickByBrickUniqueId(brickuniqueid).isEmpty()) {
			created.add(bf.createBrick(new BricksUpdateObject(brickuniqueid)));
		}
		return created;
	}

	/** stores the direct rules 0..15 of the brick's radio unless the radio has them */
	public void addBrickDirectRulesToDB(String brickuniqueid) {
		String radio = brickuniqueid.split("_")[0];
		BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
		if (radio.length() != 16 || !bdrf.findBrickDirectRulesByBrickUniqueId(radio).isEmpty()) {
			return;
		}
		for (int ruleId = 0; ruleId < DIRECT_RULES_PER_RADIO; ruleId++) {
			BrickDirectRuleDataObject rule = new BrickDirectRuleDataObject();
			rule.setBricksuniqueId(radio);
			rule.setRuleId(ruleId);
			rule.setRuledescription("RULE " + ruleId);
			bdrf.createBrickDirectRule(new BrickDirectRuleUpdateObject(rule));
		}
		logger.info("ADDED " + DIRECT_RULES_PER_RADIO + " DIRECT RULES FOR RADIO [" + radio + "]");
	}

	/** the bricks that are not deleted and have a value, each with its latest value */
	public List<SensorValueDataObject> getLatestValuesForEachBrick() {
		return withLatestValues(listAllSensors(), true);
	}

	/** the active bricks, each with its latest value if it has one */
	public List<SensorValueDataObject> getLatestValuesForActiveBrick() {
		return withLatestValues(listAllActiveSensors(), false);
	}

	private List<SensorValueDataObject> withLatestValues(List<BricksDataObject> bricks, boolean onlyWithValue) {
		BricksValueFacade bvf = new BricksValueFacade();
		ArrayList<SensorValueDataObject> retval = new ArrayList<SensorValueDataObject>();
		for (BricksDataObject brick : bricks) {
			SensorValueDataObject svdo = new SensorValueDataObject(brick);
			BricksValueDataObject last = bvf.findLastBrickValueForBrick(brick.getUniqueId());
			if (last != null) {
				svdo.setVal(last.getReadingvalue());
				svdo.setTimestamp(last.getCreatedtimestamp());
			}
			if (last != null || !onlyWithValue) {
				retval.add(svdo);
			}
		}
		return retval;
	}

	/** the bricks that are not deleted */
	public List<BricksDataObject> listAllSensors() {
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject brick : new BricksFacade().findAllBricks()) {
			if (brick.getStatus() != -1) {
				retval.add(brick);
			}
		}
		return retval;
	}

	public List<BricksDataObject> listAllOutputPorts() {
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject brick : new BricksFacade().findAllBricks()) {
			if ("out".equals(brick.getPushpull())) {
				retval.add(brick);
			}
		}
		return retval;
	}

	public List<BricksDataObject> listAllActiveSensors() {
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject brick : new BricksFacade().findAllBricks()) {
			if (brick.getStatus() == 1) {
				retval.add(brick);
			}
		}
		return retval;
	}

	public List<BricksDataObject> listAllSensorsOfType(String bricktype) {
		ArrayList<BricksDataObject> retval = new ArrayList<BricksDataObject>();
		for (BricksDataObject brick : listAllSensors()) {
			if (bricktype.equalsIgnoreCase(brick.getBricktype())) {
				retval.add(brick);
			}
		}
		return retval;
	}

	/** the interval 1 (5 minutes) .. 8 (3 hours) of the pages as cron expression */
	public String obtainCronExpressionFromUIInput(String datacollectionminutes) {
		try {
			return CRON[Integer.parseInt(datacollectionminutes.trim()) - 1];
		} catch (RuntimeException e) {
			throw new BadDataInputRuntimeException("ERROR: THE DATA COLLECTION INTERVAL [" + datacollectionminutes
					+ "] IS NOT VALID! A NUMBER FROM 1 TO 8 IS EXPECTED!");
		}
	}

	/** sets description, status (active "1" gives 1, else 0) and schedule of the brick */
	public BricksDataObject updateBrickData(String brickuniqueid, String description, String active, String cronExpression) {
		BricksDataObject brick = new BricksFacade().findBrick(brickuniqueid);
		if (brick == null) {
			throw new BadDataInputRuntimeException("ERROR: NO BRICK [" + brickuniqueid + "] FOUND IN TABLE brickst");
		}
		brick.setUserdescription(description);
		brick.setStatus("1".equals(active) ? 1 : 0);
		brick.setCronschedule(cronExpression);
		return new BricksFacade().updateBrick(new BricksUpdateObject(brick));
	}
}
