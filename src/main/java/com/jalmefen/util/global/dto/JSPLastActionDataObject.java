package com.jalmefen.util.global.dto;

/**
 * An action run the dashboard lists: the action log row with its rule, action and brick.
 */
public class JSPLastActionDataObject extends JSPActionLogViewCompositeDataObject {
	private static final long serialVersionUID = 1L;

	public JSPLastActionDataObject(JSPActionLogViewCompositeDataObject run) {
		super(run.getActionlog(), run.getRule(), run.getAction(), run.getBrick());
	}
}
