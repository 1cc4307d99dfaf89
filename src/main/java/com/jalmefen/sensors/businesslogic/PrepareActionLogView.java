package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.ruleengine.RulesEngine;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.ActionUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPActionLogViewCompositeDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The action log as the action log page shows it, and adding actions to rules.
 */
public class PrepareActionLogView {
	private static Logger logger = Logger.getLogger(PrepareActionLogView.class);

	/** the latest action log rows, newest first, each with its rule, action and brick */
	public List<JSPActionLogViewCompositeDataObject> listAllActionLogsAndItsRulesAndItsActionsAndItsValuesLimit(int limit) {
		ArrayList<JSPActionLogViewCompositeDataObject> retval = new ArrayList<JSPActionLogViewCompositeDataObject>();
		RuleFacade rf = new RuleFacade();
		ActionFacade af = new ActionFacade();
		BricksFacade bf = new BricksFacade();
		for (ActionLogDataObject log : new ActionLogFacade().findLatestActionLogs(limit)) {
			RuleDataObject rule = rf.findRuleByUniqueId(log.getRuleuniqueId());
			ActionDataObject action = af.findActionByUniqueId(log.getActionuniqueId());
			BricksDataObject brick = log.getBricksuniqueId() == null ? null : bf.findBrickByUniqueId(log.getBricksuniqueId());
			retval.add(new JSPActionLogViewCompositeDataObject(log, rule, action, brick));
		}
		return retval;
	}

	/** the number of all action log rows */
	public long countAllActions() {
		return new ActionLogFacade().countAllActionLogs();
	}

	/**
	 * Stores the new action of a rule after checking it: the rule exists; an e-mail action has a
	 * valid address; a tweet has its four OAuth values; a port action names an output brick and a
	 * value.
	 */
	public ActionDataObject persistAction(ActionUpdateObject auo) {
		if (new RuleFacade().findRuleByUniqueId(auo.getRuleuniqueId()) == null) {
			throw new BadDataInputRuntimeException("ERROR: RULE [" + auo.getRuleuniqueId() + "] NOT FOUND IN TABLE rulet - ACTION NOT STORED");
		}
		switch (auo.getAction()) {
		case RulesEngine.CONST_ACTION_SILENT:
			break;
		case RulesEngine.CONST_ACTION_EMAIL:
			try {
				if (auo.getAddress() == null || auo.getAddress().trim().isEmpty()) {
					throw new AddressException("no address");
				}
				InternetAddress.parse(auo.getAddress(), true);
			} catch (AddressException e) {
				throw new BadDataInputRuntimeException("ERROR: E-MAIL ADDRESS [" + auo.getAddress() + "] IS NOT VALID - ACTION NOT STORED");
			}
			break;
		case RulesEngine.CONST_ACTION_TWEET:
			if (isEmpty(auo.getOauthconsumerkey()) || isEmpty(auo.getOauthconsumersecret()) || isEmpty(auo.getOauthaccesstoken())
					|| isEmpty(auo.getOauthaccesstokensecret())) {
				throw new BadDataInputRuntimeException("ERROR: A TWEET NEEDS ALL FOUR OAUTH VALUES - ACTION NOT STORED");
			}
			break;
		case RulesEngine.CONST_ACTION_PORT:
			BricksDataObject port = new BricksFacade().findBrickByUniqueId(auo.getPortbrickuniqueId());
			if (port == null || !"out".equals(port.getPushpull())) {
				throw new BadDataInputRuntimeException("ERROR: [" + auo.getPortbrickuniqueId() + "] IS NO OUTPUT PORT IN TABLE brickst - ACTION NOT STORED");
			}
			if (auo.getPortbrickvalue() == null) {
				throw new BadDataInputRuntimeException("ERROR: A PORT ACTION NEEDS A VALUE - ACTION NOT STORED");
			}
			break;
		default:
			throw new BadDataInputRuntimeException("ERROR: ACTION KIND [" + auo.getAction() + "] IS NOT KNOWN - ACTION NOT STORED");
		}
		ActionDataObject action = new ActionFacade().createAction(auo);
		logger.info("ACTION [" + action + "] ADDED");
		return action;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
