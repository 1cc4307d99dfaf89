/*
 * Checks two static methods of RulesEngine: isMet, which tests one reading against an operation
 * with bounds a and b, and fires, which also takes the previous reading and the rule's trigger.
 * Values are written as strings and turned into BigDecimal, so bounds and readings keep the scale
 * given. Each reading is paired with the expected answer as "value:1" or "value:0", and the
 * assertion message names the rule and the reading that failed.
 */
package com.jalmefen.sensors.ruleengine;

import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_OPERATION_ABOVE;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_OPERATION_BELOW;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_OPERATION_BETWEEN;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_OPERATION_EQUAL;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_OPERATION_EXISTS;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_OPERATION_OUTSIDE;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_TRIGGER_CHANGE;
import static com.jalmefen.sensors.ruleengine.RulesEngine.CONST_RULE_TRIGGER_STATUS;
import static org.junit.Assert.assertEquals;

import com.jalmefen.util.global.dto.RuleDataObject;

import java.math.BigDecimal;

import org.junit.Test;

/** the operations of the rules with their bounds, and the two triggers */
public class RulesEngineTest {

	/**
	 * null stays null, meaning a missing bound or, in fires, no previous reading.
	 */
	private static BigDecimal d(String value) {
		return value == null ? null : new BigDecimal(value);
	}

	/** the readings in turn, each as "value:met" (1 or 0) */
	private static void met(String operation, String a, String b, String... readings) {
		for (String reading : readings) {
			// Example: "-12.5:1" splits into the value -12.5 and the expected true.
			String[] valueAndMet = reading.split(":");
			assertEquals(operation + " " + a + " " + b + " on " + valueAndMet[0], valueAndMet[1].equals("1"),
					RulesEngine.isMet(operation, d(a), d(b), d(valueAndMet[0])));
		}
	}

	private static RuleDataObject rule(String operation, String a, String b, String trigger) {
		RuleDataObject rule = new RuleDataObject();
		rule.setOperation(operation);
		rule.setValuea(d(a));
		rule.setValueb(d(b));
		rule.setTriggermethod(trigger);
		return rule;
	}

	/** the readings in turn (the first has no previous one), each as "value:fires" (1 or 0) */
	private static void fires(RuleDataObject rule, String... readings) {
		// The first reading is checked with a null previous value. Each later one gets the value
		// before it as written, so "1" then "1.0000" are compared as given.
		String previous = null;
		for (String reading : readings) {
			String[] valueAndFires = reading.split(":");
			assertEquals(rule.getRuletext() + " " + rule.getTriggertext() + " on " + previous + " then " + valueAndFires[0],
					valueAndFires[1].equals("1"), RulesEngine.fires(rule, d(valueAndFires[0]), d(previous)));
			previous = valueAndFires[0];
		}
	}

	@Test
	public void operationsTakeTheirBounds() {
		met(CONST_RULE_OPERATION_EXISTS, null, null, "0:1", "-12.5:1");
		// Equality is numeric: 25.0000 meets 25, and 25.0001 does not.
		met(CONST_RULE_OPERATION_EQUAL, "25", null, "25:1", "25.0000:1", "25.0001:0", "24.9999:0");
		met(CONST_RULE_OPERATION_BELOW, "25", null, "24.9999:1", "25:0", "25.0001:0");
		// above and below are strict, so 25 meets neither.
		met(CONST_RULE_OPERATION_ABOVE, "25", null, "25.0001:1", "25.0000:0", "24.9999:0");
		// between includes both bounds, and with the bounds swapped (20, 10) it still accepts 10
		// and 20.
		met(CONST_RULE_OPERATION_BETWEEN, "10", "20", "10:1", "15.5:1", "20:1", "9.9999:0", "20.0001:0");
		met(CONST_RULE_OPERATION_BETWEEN, "20", "10", "10:1", "20:1", "9.9999:0");
		// outside excludes the bounds themselves.
		met(CONST_RULE_OPERATION_OUTSIDE, "10", "20", "10:0", "15:0", "20:0", "9.9999:1", "20.0001:1");
		// An unknown operation is never met.
		met("databiggerB", "1", "2", "3:0");
	}

	@Test
	public void onStatusFiresOnEveryReadingThatMeetsTheRule() {
		// On status, every met reading fires, the repeated 27 too.
		fires(rule(CONST_RULE_OPERATION_ABOVE, "25", null, CONST_RULE_TRIGGER_STATUS), "26:1", "27:1", "27:1", "25:0", "24:0", "26:1");
		fires(rule(CONST_RULE_OPERATION_EXISTS, null, null, CONST_RULE_TRIGGER_STATUS), "1:1", "1:1");
	}

	@Test
	public void onChangeFiresOnlyWhenTheReadingComesToMeetTheRule() {
		// On change fires only when the previous reading did not meet the rule: 26 with no
		// previous fires, 27 after 26 does not, and 25.5 after 24 does.
		fires(rule(CONST_RULE_OPERATION_ABOVE, "25", null, CONST_RULE_TRIGGER_CHANGE), "26:1", "27:0", "24:0", "25.5:1", "26:0", "25:0", "26:1");
		fires(rule(CONST_RULE_OPERATION_BETWEEN, "10", "20", CONST_RULE_TRIGGER_CHANGE), "25:0", "15:1", "20:0", "9:0", "10:1");
		fires(rule(CONST_RULE_OPERATION_OUTSIDE, "10", "20", CONST_RULE_TRIGGER_CHANGE), "15:0", "25:1", "5:0");
		// exists: when the value changes
		fires(rule(CONST_RULE_OPERATION_EXISTS, null, null, CONST_RULE_TRIGGER_CHANGE), "1:1", "1.0000:0", "0:1");
		// An unknown trigger never fires.
		fires(rule(CONST_RULE_OPERATION_EXISTS, null, null, "sometimes"), "1:0");
	}
}
