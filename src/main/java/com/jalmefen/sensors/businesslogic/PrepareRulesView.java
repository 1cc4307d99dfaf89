/*
 * Serves the rule pages from the rule, brick, action and action log facades: a listing is built
 * fresh on each call from one brick query plus one action query per rule, and deletion removes a
 * rule's action log rows, then its actions, then the rule itself. Each method makes its own facade
 * objects, so the class keeps no state besides its logger.
 */
package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.ActionLogUpdateObject;
import com.jalmefen.util.global.dto.ActionUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;
import com.jalmefen.util.global.dto.RuleUpdateObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The rules of the bricks with their actions, as the rules and action log pages show them;
 * adding and deleting rules.
 */
public class PrepareRulesView {
	private static Logger logger = Logger.getLogger(PrepareRulesView.class);

	public List<RuleDataObject> listAllRules() {
		// Copies the facade's result into a new ArrayList, so the caller gets a list of its own.
		return new ArrayList<RuleDataObject>(new RuleFacade().findAllRules());
	}

	/** one element per rule whose brick exists: the brick, the rule and its actions */
	public List<JSPBrickAndItsRulesDataObject> listAllBricksandItsRulesandItsActions() {
		ArrayList<JSPBrickAndItsRulesDataObject> retval = new ArrayList<JSPBrickAndItsRulesDataObject>();
		// Keyed by each brick's technical id, which is what a rule stores in bricksuniqueId; one
		// brick query then serves every rule, and if two bricks share an id the later one wins.
		Map<String, BricksDataObject> bricks = new HashMap<String, BricksDataObject>();
		for (BricksDataObject brick : new BricksFacade().findAllBricks()) {
			bricks.put(brick.getUniqueId(), brick);
		}
		ActionFacade af = new ActionFacade();
		for (RuleDataObject rule : new RuleFacade().findAllRules()) {
			BricksDataObject brick = bricks.get(rule.getBricksuniqueId());
			// A rule whose brick id matches no stored brick is logged and left out rather than
			// listed with a null brick.
			if (brick == null) {
				logger.warn("RULE [" + rule.getUniqueId() + "] BELONGS TO NO BRICK [" + rule.getBricksuniqueId() + "] - NOT LISTED");
				continue;
			}
			retval.add(new JSPBrickAndItsRulesDataObject(brick, rule, af.findActionByRuleUniqueId(rule.getUniqueId())));
		}
		return retval;
	}

	/** stores the new rule of the brick (technical id) */
	public RuleDataObject persistRule(RuleUpdateObject ruo) {
		RuleDataObject rule = new RuleFacade().createRule(ruo);
		logger.info("RULE [" + rule.getRuletext() + " " + rule.getTriggertext() + "] ADDED TO BRICK [" + rule.getBricksuniqueId() + "]");
		return rule;
	}

	/** deletes the action log rows of the rule, its actions, then the rule */
	public void deleteRuleAndItsActionsAndLog(String ruleUniqueId) {
		RuleFacade rf = new RuleFacade();
		ActionLogFacade alf = new ActionLogFacade();
		// Fetched before deleting so that its size can still be reported in the final log line.
		List<ActionLogDataObject> logs = alf.findActionLogByRuleUniqueId(ruleUniqueId);
		for (ActionLogDataObject log : logs) {
			alf.deleteActionLog(new ActionLogUpdateObject(log));
		}
		ActionFacade af = new ActionFacade();
		List<ActionDataObject> actions = af.findActionByRuleUniqueId(ruleUniqueId);
		for (ActionDataObject action : actions) {
			af.deleteAction(new ActionUpdateObject(action));
		}
		// Only the id is set on the update object; it is what identifies the rule to delete.
		RuleUpdateObject rule = new RuleUpdateObject();
		rule.setUniqueId(ruleUniqueId);
		rf.deleteRule(rule);
		logger.info("RULE [" + ruleUniqueId + "] DELETED WITH " + actions.size() + " ACTIONS AND " + logs.size() + " ACTION LOG ROWS");
	}
}
