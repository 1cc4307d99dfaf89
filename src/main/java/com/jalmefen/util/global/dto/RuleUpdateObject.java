package com.jalmefen.util.global.dto;

/**
 * The values of a rule to write with RuleFacade.createRule, updateRule or deleteRule.
 */
public class RuleUpdateObject extends RuleDataObject {
	private static final long serialVersionUID = 1L;

	public RuleUpdateObject() {
	}

	public RuleUpdateObject(RuleDataObject rdo) {
		super(rdo);
	}
}
