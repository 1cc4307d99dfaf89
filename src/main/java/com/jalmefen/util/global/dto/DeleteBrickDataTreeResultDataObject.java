package com.jalmefen.util.global.dto;

/**
 * What TMORFacade.deleteBrickDataTree deleted: the number of rows of each table of the brick's
 * data tree.
 */
public class DeleteBrickDataTreeResultDataObject {
	private final int values;
	private final int rules;
	private final int actions;
	private final int actionlogs;
	private final int histovalues;
	private final int bricks;

	public DeleteBrickDataTreeResultDataObject(int values, int rules, int actions, int actionlogs, int histovalues, int bricks) {
		this.values = values;
		this.rules = rules;
		this.actions = actions;
		this.actionlogs = actionlogs;
		this.histovalues = histovalues;
		this.bricks = bricks;
	}

	/** all rows deleted */
	public int getTotal() {
		return values + rules + actions + actionlogs + histovalues + bricks;
	}

	/** the rows of this result and of the other one together */
	public DeleteBrickDataTreeResultDataObject plus(DeleteBrickDataTreeResultDataObject other) {
		return new DeleteBrickDataTreeResultDataObject(values + other.values, rules + other.rules, actions + other.actions,
				actionlogs + other.actionlogs, histovalues + other.histovalues, bricks + other.bricks);
	}

	@Override
	public String toString() {
		return "DeleteBrickDataTreeResultDataObject [values=" + values + ", rules=" + rules + ", actions=" + actions + ", actionlogs="
				+ actionlogs + ", histovalues=" + histovalues + ", bricks=" + bricks + ", total=" + getTotal() + "]";
	}
}
