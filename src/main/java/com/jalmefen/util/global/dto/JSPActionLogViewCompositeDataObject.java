package com.jalmefen.util.global.dto;

import java.io.Serializable;

/**
 * One row of the action log page: the action log row with its rule, its action (null when the
 * action was deleted since) and the brick whose reading fired the rule (null when unknown).
 */
public class JSPActionLogViewCompositeDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private ActionLogDataObject actionlog;
	private RuleDataObject rule;
	private ActionDataObject action;
	private BricksDataObject brick;

	public JSPActionLogViewCompositeDataObject(ActionLogDataObject actionlog, RuleDataObject rule, ActionDataObject action,
			BricksDataObject brick) {
		this.actionlog = actionlog;
		this.rule = rule;
		this.action = action;
		this.brick = brick;
	}

	public ActionLogDataObject getActionlog() {
		return actionlog;
	}

	public RuleDataObject getRule() {
		return rule;
	}

	public ActionDataObject getAction() {
		return action;
	}

	public BricksDataObject getBrick() {
		return brick;
	}
}
