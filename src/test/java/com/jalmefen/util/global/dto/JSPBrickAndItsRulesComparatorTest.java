package com.jalmefen.util.global.dto;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** the rules page lists the rules by brick, each brick's rules in the order they were made */
public class JSPBrickAndItsRulesComparatorTest {

	private static JSPBrickAndItsRulesDataObject entry(String brickuniqueid, String ruleId, long made) {
		BricksDataObject brick = new BricksDataObject();
		brick.setBrickuniqueid(brickuniqueid);
		RuleDataObject rule = new RuleDataObject();
		rule.setUniqueId(ruleId);
		rule.setCreatedtimestamp(new Timestamp(made));
		return new JSPBrickAndItsRulesDataObject(brick, rule, new ArrayList<ActionDataObject>());
	}

	@Test
	public void ordersByBrickThenByTheTimeTheRuleWasMade() {
		List<JSPBrickAndItsRulesDataObject> entries = new ArrayList<JSPBrickAndItsRulesDataObject>();
		entries.add(entry("0013a20040a4d791_B0", "r4", 1000));
		entries.add(entry("0013a20040a09940_2810203040506070", "r2", 3000));
		entries.add(entry("0013a20040a4d791_28F97009060000D5", "r3", 500));
		entries.add(entry("0013a20040a09940_2810203040506070", "r1", 2000));
		Collections.sort(entries, new JSPBrickAndItsRulesComparator());
		assertEquals("r1 r2 r3 r4", entries.stream().map(e -> e.getRule().getUniqueId()).collect(Collectors.joining(" ")));
	}
}
