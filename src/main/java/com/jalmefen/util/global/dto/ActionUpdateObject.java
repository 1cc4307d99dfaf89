package com.jalmefen.util.global.dto;

/**
 * The values of an action to write with ActionFacade.createAction, updateAction or deleteAction.
 */
public class ActionUpdateObject extends ActionDataObject {
	private static final long serialVersionUID = 1L;

	public ActionUpdateObject() {
	}

	public ActionUpdateObject(ActionDataObject ado) {
		super(ado);
	}
}
