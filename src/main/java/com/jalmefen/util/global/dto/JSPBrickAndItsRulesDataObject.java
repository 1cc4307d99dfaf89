package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One rule of a brick with its actions, as the rules page lists them: brick, rule, actions.
 */
public class JSPBrickAndItsRulesDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private BricksDataObject brick;
	private RuleDataObject rule;
	private List<ActionDataObject> actions;

	public JSPBrickAndItsRulesDataObject(BricksDataObject brick, RuleDataObject rule, List<ActionDataObject> actions) {
		this.brick = brick;
		this.rule = rule;
		this.actions = new ArrayList<ActionDataObject>(actions);
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public RuleDataObject getRule() {
		return rule;
	}

	public List<ActionDataObject> getActions() {
		return actions;
	}
}
