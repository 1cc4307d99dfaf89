package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.ActionUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPActionLogViewCompositeDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The action log as the action log page shows it, and adding actions to rules.
 */
public class PrepareActionLogView {
	private static Logger logger = Logger.getLogger(PrepareActionLogView.class);

	/** the latest action log rows, newest first, each with its rule, action and brick */
	public List<JSPActionLogViewCompositeDataObject> listAllActionLogsAndItsRulesAndItsActionsAndItsValuesLimit(int limit) {
		return withRulesActionsAndBricks(new ActionLogFacade().findLatestActionLogs(limit));
	}

	/** each action log row with its rule, action and brick */
	public List<JSPActionLogViewCompositeDataObject> withRulesActionsAndBricks(List<ActionLogDataObject> logs) {
		ArrayList<JSPActionLogViewCompositeDataObject> retval = new ArrayList<JSPActionLogViewCompositeDataObject>();
		RuleFacade rf = new RuleFacade();
		ActionFacade af = new ActionFacade();
		BricksFacade bf = new BricksFacade();
		for (ActionLogDataObject log : logs) {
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

	/** stores the new action of a rule */
	public ActionDataObject persistAction(ActionUpdateObject auo) {
		ActionDataObject action = new ActionFacade().createAction(auo);
		logger.info("ACTION [" + action + "] ADDED");
		return action;
	}
}
