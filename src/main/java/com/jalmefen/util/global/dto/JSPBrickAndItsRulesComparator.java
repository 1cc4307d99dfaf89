package com.jalmefen.util.global.dto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Comparator;

/**
 * Orders the rules of the rules page by brick (brickuniqueid), then each brick's rules by the time
 * they were made, so a brick's rules stand together in the order they were added.
 */
public class JSPBrickAndItsRulesComparator implements Comparator<JSPBrickAndItsRulesDataObject>, Serializable {
	private static final long serialVersionUID = 1L;
	private static final Comparator<String> TEXT = Comparator.nullsLast(Comparator.naturalOrder());
	private static final Comparator<Timestamp> TIME = Comparator.nullsLast(Comparator.naturalOrder());

	@Override
	public int compare(JSPBrickAndItsRulesDataObject o1, JSPBrickAndItsRulesDataObject o2) {
		int byBrick = TEXT.compare(brickId(o1), brickId(o2));
		if (byBrick != 0) {
			return byBrick;
		}
		int byTime = TIME.compare(o1.getRule() == null ? null : o1.getRule().getCreatedtimestamp(),
				o2.getRule() == null ? null : o2.getRule().getCreatedtimestamp());
		if (byTime != 0) {
			return byTime;
		}
		return TEXT.compare(o1.getRule() == null ? null : o1.getRule().getUniqueId(), o2.getRule() == null ? null : o2.getRule().getUniqueId());
	}

	private static String brickId(JSPBrickAndItsRulesDataObject o) {
		return o.getBrick() == null ? null : o.getBrick().getBrickuniqueid();
	}
}
