package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.util.List;

/**
 * The values page of one brick: the brick, the number of its values and the latest of them,
 * newest first.
 */
public class JSPValuesViewCompositeDataObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final BricksDataObject brick;
	private final long count;
	private final List<BricksValueDataObject> values;

	public JSPValuesViewCompositeDataObject(BricksDataObject brick, long count, List<BricksValueDataObject> values) {
		this.brick = brick;
		this.count = count;
		this.values = values;
	}

	public BricksDataObject getBrick() {
		return brick;
	}

	public long getCount() {
		return count;
	}

	public List<BricksValueDataObject> getValues() {
		return values;
	}
}
