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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.util.global.dto.RuleDataObject;

import java.math.BigDecimal;

import org.junit.Test;

/** the operations of the rules with their bounds, and the two triggers */
public class RulesEngineTest {

	private static BigDecimal d(String value) {
		return value == null ? null : new BigDecimal(value);
	}

	private static boolean met(String operation, String a, String b, String value) {
		return RulesEngine.isMet(operation, d(a), d(b), d(value));
	}

	private static RuleDataObject rule(String operation, String a, String b, String trigger) {
		RuleDataObject rule = new RuleDataObject();
		rule.setOperation(operation);
		rule.setValuea(d(a));
		rule.setValueb(d(b));
		rule.setTriggermethod(trigger);
		return rule;
	}

	private static boolean fires(RuleDataObject rule, String value, String previous) {
		return RulesEngine.fires(rule, d(value), d(previous));
	}

	@Test
	public void operationValuesAreTheChoicesOfTheRulesForm() {
		assertEquals("dataequalA", CONST_RULE_OPERATION_EQUAL);
		assertEquals("datasmallerA", CONST_RULE_OPERATION_BELOW);
		assertEquals("databiggerA", CONST_RULE_OPERATION_ABOVE);
		assertEquals("databetweenAandB", CONST_RULE_OPERATION_BETWEEN);
		assertEquals("dataoutsideAandB", CONST_RULE_OPERATION_OUTSIDE);
		assertEquals("onchange", CONST_RULE_TRIGGER_CHANGE);
		assertEquals("onstatus", CONST_RULE_TRIGGER_STATUS);
	}

	@Test
	public void existsTakesEveryReading() {
		assertTrue(met(CONST_RULE_OPERATION_EXISTS, null, null, "0"));
		assertTrue(met(CONST_RULE_OPERATION_EXISTS, null, null, "-12.5"));
		assertFalse(met(CONST_RULE_OPERATION_EXISTS, null, null, null));
	}

	@Test
	public void equalTakesTheValueOnlyWhateverItsScale() {
		assertTrue(met(CONST_RULE_OPERATION_EQUAL, "25", null, "25"));
		assertTrue(met(CONST_RULE_OPERATION_EQUAL, "25", null, "25.0000"));
		assertFalse(met(CONST_RULE_OPERATION_EQUAL, "25", null, "25.0001"));
		assertFalse(met(CONST_RULE_OPERATION_EQUAL, "25", null, "24.9999"));
	}

	@Test
	public void belowAndAboveExcludeTheirBound() {
		assertTrue(met(CONST_RULE_OPERATION_BELOW, "25", null, "24.9999"));
		assertFalse(met(CONST_RULE_OPERATION_BELOW, "25", null, "25"));
		assertFalse(met(CONST_RULE_OPERATION_BELOW, "25", null, "25.0001"));
		assertTrue(met(CONST_RULE_OPERATION_BELOW, "0", null, "-3"));

		assertTrue(met(CONST_RULE_OPERATION_ABOVE, "25", null, "25.0001"));
		assertFalse(met(CONST_RULE_OPERATION_ABOVE, "25", null, "25.0000"));
		assertFalse(met(CONST_RULE_OPERATION_ABOVE, "25", null, "24.9999"));
	}

	@Test
	public void betweenIncludesBothBoundsInEitherOrder() {
		for (String[] bounds : new String[][] { { "10", "20" }, { "20", "10" } }) {
			assertTrue(met(CONST_RULE_OPERATION_BETWEEN, bounds[0], bounds[1], "10"));
			assertTrue(met(CONST_RULE_OPERATION_BETWEEN, bounds[0], bounds[1], "15.5"));
			assertTrue(met(CONST_RULE_OPERATION_BETWEEN, bounds[0], bounds[1], "20"));
			assertFalse(met(CONST_RULE_OPERATION_BETWEEN, bounds[0], bounds[1], "9.9999"));
			assertFalse(met(CONST_RULE_OPERATION_BETWEEN, bounds[0], bounds[1], "20.0001"));
		}
		assertFalse(met(CONST_RULE_OPERATION_BETWEEN, "10", null, "15"));
	}

	@Test
	public void outsideExcludesBothBoundsInEitherOrder() {
		for (String[] bounds : new String[][] { { "10", "20" }, { "20", "10" } }) {
			assertFalse(met(CONST_RULE_OPERATION_OUTSIDE, bounds[0], bounds[1], "10"));
			assertFalse(met(CONST_RULE_OPERATION_OUTSIDE, bounds[0], bounds[1], "15"));
			assertFalse(met(CONST_RULE_OPERATION_OUTSIDE, bounds[0], bounds[1], "20"));
			assertTrue(met(CONST_RULE_OPERATION_OUTSIDE, bounds[0], bounds[1], "9.9999"));
			assertTrue(met(CONST_RULE_OPERATION_OUTSIDE, bounds[0], bounds[1], "20.0001"));
		}
	}

	@Test
	public void unknownOperationNeverMeets() {
		assertFalse(met("databiggerB", "1", "2", "3"));
		assertFalse(met(null, "1", "2", "3"));
	}

	@Test
	public void onStatusFiresOnEveryReadingThatMeetsTheRule() {
		RuleDataObject above = rule(CONST_RULE_OPERATION_ABOVE, "25", null, CONST_RULE_TRIGGER_STATUS);
		assertTrue(fires(above, "26", null));
		assertTrue(fires(above, "26", "24"));
		assertTrue(fires(above, "27", "26"));
		assertTrue(fires(above, "26", "26"));
		assertFalse(fires(above, "25", "26"));
		assertFalse(fires(above, "24", "24"));
	}

	@Test
	public void onChangeFiresOnlyWhenTheReadingComesToMeetTheRule() {
		RuleDataObject above = rule(CONST_RULE_OPERATION_ABOVE, "25", null, CONST_RULE_TRIGGER_CHANGE);
		assertTrue(fires(above, "26", null));
		assertTrue(fires(above, "25.5", "24.5"));
		assertTrue(fires(above, "26", "25"));
		assertFalse(fires(above, "27", "26"));
		assertFalse(fires(above, "24", "26"));
		assertFalse(fires(above, "24", "23"));

		RuleDataObject between = rule(CONST_RULE_OPERATION_BETWEEN, "10", "20", CONST_RULE_TRIGGER_CHANGE);
		assertTrue(fires(between, "15", "25"));
		assertTrue(fires(between, "10", "9"));
		assertFalse(fires(between, "12", "20"));
		RuleDataObject outside = rule(CONST_RULE_OPERATION_OUTSIDE, "10", "20", CONST_RULE_TRIGGER_CHANGE);
		assertTrue(fires(outside, "25", "15"));
		assertFalse(fires(outside, "5", "25"));
	}

	@Test
	public void existsOnChangeFiresWhenTheValueChanges() {
		RuleDataObject exists = rule(CONST_RULE_OPERATION_EXISTS, null, null, CONST_RULE_TRIGGER_CHANGE);
		assertTrue(fires(exists, "1", null));
		assertTrue(fires(exists, "1", "0"));
		assertFalse(fires(exists, "1.0000", "1"));
		assertTrue(fires(rule(CONST_RULE_OPERATION_EXISTS, null, null, CONST_RULE_TRIGGER_STATUS), "1", "1"));
	}

	@Test
	public void unknownTriggerNeverFires() {
		assertFalse(fires(rule(CONST_RULE_OPERATION_EXISTS, null, null, "sometimes"), "1", null));
	}

	@Test
	public void ruleTextReadsAsTheFormOffersIt() {
		assertEquals("above 25", rule(CONST_RULE_OPERATION_ABOVE, "25.0000", null, CONST_RULE_TRIGGER_CHANGE).getRuletext());
		assertEquals("between 10 and 20.5", rule(CONST_RULE_OPERATION_BETWEEN, "10", "20.50", CONST_RULE_TRIGGER_CHANGE).getRuletext());
		assertEquals("exists", rule(CONST_RULE_OPERATION_EXISTS, null, null, CONST_RULE_TRIGGER_STATUS).getRuletext());
		assertEquals("on status", rule(CONST_RULE_OPERATION_EXISTS, null, null, CONST_RULE_TRIGGER_STATUS).getTriggertext());
	}

	@Test
	public void radioAddressesTakeTheirLongFormForThePortCommand() {
		assertEquals("0x00,0x13,0xa2,0x00,0x40,0xa4,0xd7,0x91", RulesEngine.longAddress("0013a20040a4d791"));
		assertEquals("BASESTATION", RulesEngine.longAddress("BASESTATION"));
	}
}
