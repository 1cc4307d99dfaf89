package com.jalmefen.util.global.dto;

/**
 * A brick in a choice list, with the flag whether it is the chosen one.
 */
public class BricksDataObjectSelected extends BricksDataObject {
	private static final long serialVersionUID = 1L;
	private boolean selected;

	public BricksDataObjectSelected(BricksDataObject bdo) {
		super(bdo);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
