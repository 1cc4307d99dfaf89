package com.jalmefen.util.global.dto;

/**
 * The values of an action log row to write with ActionLogFacade.createActionLog or deleteActionLog.
 */
public class ActionLogUpdateObject extends ActionLogDataObject {
	private static final long serialVersionUID = 1L;

	public ActionLogUpdateObject() {
	}

	public ActionLogUpdateObject(ActionLogDataObject aldo) {
		super(aldo);
	}
}
