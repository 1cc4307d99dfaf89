package com.jalmefen.util.global.dto;

/**
 * The values of a direct rule to write with BrickDirectRuleFacade.updateBrickDirectRule.
 */
public class BrickDirectRuleUpdateObject extends BrickDirectRuleDataObject {
	private static final long serialVersionUID = 1L;

	public BrickDirectRuleUpdateObject(BrickDirectRuleDataObject rule) {
		super(rule);
	}
}
