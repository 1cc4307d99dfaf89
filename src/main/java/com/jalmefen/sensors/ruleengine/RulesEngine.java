package com.jalmefen.sensors.ruleengine;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.ActionLogUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The rules engine. The file watcher hands it each reading it stores; it evaluates the rules of
 * the reading's brick (the rules of an active brick, status 1) and runs the active actions of each
 * rule that fires, writing one action log row per action run.
 *
 * A rule compares the reading's value with its values A and B:
 * exists (any reading), equal A, below A (value &lt; A), above A (value &gt; A), between A and B
 * (A &lt;= value &lt;= B, bounds included, in either order), outside A and B (value below the lower
 * or above the higher bound, bounds excluded: exactly what between does not take).
 * Its trigger method says when it fires: on status, on every reading that meets it; on change,
 * only when the reading meets it and the brick's previous reading did not (or there was none),
 * that is when the value crosses into the condition. An exists rule on change fires when the value
 * differs from the previous one.
 *
 * Actions: 0 silent (only the log row), 1 e-mail to the action's address through the SMTP server
 * of the settings smtp.host and smtp.port (sender mail.from), 2 tweet with the action's four
 * OAuth values to the API at twitter.api.url, 3 set the output port of the action's brick to the
 * action's value through XBeeFileFacade (a command file to the radio of the port brick
 * "<radio>_<port>"). The log row holds the result: OK, or FAILED with the reason.
 */
public class RulesEngine {
	private static Logger logger = Logger.getLogger(RulesEngine.class);

	/** fires when the reading comes to meet the rule (the "onchange" choice of the rules form) */
	public static final String CONST_RULE_TRIGGER_CHANGE = "onchange";
	/** fires on every reading that meets the rule (the "onstatus" choice of the rules form) */
	public static final String CONST_RULE_TRIGGER_STATUS = "onstatus";

	/** the operations; each value is the choice of the rules form */
	public static final String CONST_RULE_OPERATION_EXISTS = "dataexists";
	public static final String CONST_RULE_OPERATION_EQUAL = "dataequalA";
	public static final String CONST_RULE_OPERATION_BELOW = "datasmallerA";
	public static final String CONST_RULE_OPERATION_ABOVE = "databiggerA";
	public static final String CONST_RULE_OPERATION_BETWEEN = "databetweenAandB";
	public static final String CONST_RULE_OPERATION_OUTSIDE = "dataoutsideAandB";

	/** the kinds of action */
	public static final int CONST_ACTION_SILENT = 0;
	public static final int CONST_ACTION_EMAIL = 1;
	public static final int CONST_ACTION_TWEET = 2;
	public static final int CONST_ACTION_PORT = 3;

	public static final String RESULT_OK = "OK";
	public static final String RESULT_FAILED = "FAILED: ";

	/**
	 * Evaluates the rules of the brick on its reading, which is stored already, and runs the actions
	 * of those that fire.
	 */
	public void evaluate(BricksDataObject brick, BricksValueDataObject reading) {
		if (brick.getStatus() != 1) {
			return;
		}
		List<RuleDataObject> rules = new RuleFacade().findRulesByBrickUniqueId(brick.getUniqueId());
		if (rules.isEmpty()) {
			return;
		}
		BricksValueDataObject previous = new BricksValueFacade().findBrickValueBefore(reading);
		BigDecimal previousValue = previous == null ? null : previous.getReadingvalue();
		for (RuleDataObject rule : rules) {
			if (fires(rule, reading.getReadingvalue(), previousValue)) {
				logger.info("RULE [" + rule.getRuletext() + " " + rule.getTriggertext() + "] OF BRICK [" + brick.getBrickuniqueid()
						+ "] FIRES ON VALUE " + reading.getReadingvalue());
				for (ActionDataObject action : new ActionFacade().findActionByRuleUniqueId(rule.getUniqueId())) {
					if (action.isActive()) {
						runAction(action, rule, brick, reading);
					}
				}
			}
		}
	}

	/** whether the value meets the operation with the values A and B of a rule */
	public static boolean isMet(String operation, BigDecimal valuea, BigDecimal valueb, BigDecimal value) {
		switch (operation) {
		case CONST_RULE_OPERATION_EXISTS:
			return true;
		case CONST_RULE_OPERATION_EQUAL:
			return value.compareTo(valuea) == 0;
		case CONST_RULE_OPERATION_BELOW:
			return value.compareTo(valuea) < 0;
		case CONST_RULE_OPERATION_ABOVE:
			return value.compareTo(valuea) > 0;
		case CONST_RULE_OPERATION_BETWEEN:
			return value.compareTo(valuea.min(valueb)) >= 0 && value.compareTo(valuea.max(valueb)) <= 0;
		case CONST_RULE_OPERATION_OUTSIDE:
			return value.compareTo(valuea.min(valueb)) < 0 || value.compareTo(valuea.max(valueb)) > 0;
		default:
			logger.error("ERROR: RULE OPERATION [" + operation + "] IS NOT KNOWN - CHECK TABLE rulet");
			return false;
		}
	}

	/** whether the rule fires on the value, given the brick's previous value (null if none) */
	public static boolean fires(RuleDataObject rule, BigDecimal value, BigDecimal previousValue) {
		boolean met = isMet(rule.getOperation(), rule.getValuea(), rule.getValueb(), value);
		if (!met) {
			return false;
		}
		if (CONST_RULE_TRIGGER_STATUS.equals(rule.getTriggermethod())) {
			return true;
		}
		if (CONST_RULE_TRIGGER_CHANGE.equals(rule.getTriggermethod())) {
			if (previousValue == null) {
				return true;
			}
			if (CONST_RULE_OPERATION_EXISTS.equals(rule.getOperation())) {
				return value.compareTo(previousValue) != 0;
			}
			return !isMet(rule.getOperation(), rule.getValuea(), rule.getValueb(), previousValue);
		}
		logger.error("ERROR: TRIGGER METHOD [" + rule.getTriggermethod() + "] OF RULE [" + rule.getUniqueId() + "] IS NOT KNOWN - CHECK TABLE rulet");
		return false;
	}

	/** runs the action and writes its log row */
	public ActionLogDataObject runAction(ActionDataObject action, RuleDataObject rule, BricksDataObject brick, BricksValueDataObject reading) {
		String result;
		try {
			switch (action.getAction()) {
			case CONST_ACTION_SILENT:
				result = RESULT_OK;
				break;
			case CONST_ACTION_EMAIL:
				result = sendEmail(action, rule, brick, reading);
				break;
			case CONST_ACTION_TWEET:
				result = sendTweet(action, rule, brick, reading);
				break;
			case CONST_ACTION_PORT:
				result = setOutputPort(action);
				break;
			default:
				result = RESULT_FAILED + "ACTION KIND " + action.getAction() + " IS NOT KNOWN";
			}
		} catch (RuntimeException | MessagingException | TwitterException e) {
			logger.error("ERROR: ACTION [" + action + "] OF RULE [" + rule.getUniqueId() + "] FAILED", e);
			result = RESULT_FAILED + e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		logger.info("ACTION " + action.getActionname() + " [" + action.getAddress() + "] OF RULE [" + rule.getRuletext() + "]: " + result);
		ActionLogUpdateObject log = new ActionLogUpdateObject();
		log.setActionuniqueId(action.getUniqueId());
		log.setRuleuniqueId(rule.getUniqueId());
		log.setBricksuniqueId(brick.getUniqueId());
		log.setBricksvalueuniqueId(reading.getUniqueId());
		log.setReadingvalue(reading.getReadingvalue());
		log.setReadingtimestamp(reading.getCreatedtimestamp());
		log.setAction(action.getAction());
		log.setAddress(action.getAddress());
		log.setResult(result.length() > 1000 ? result.substring(0, 1000) : result);
		return new ActionLogFacade().createActionLog(log);
	}

	/** the text of the e-mail and the tweet */
	static String message(RuleDataObject rule, BricksDataObject brick, BricksValueDataObject reading) {
		String description = rule.getRuledescription() == null || rule.getRuledescription().isEmpty() ? "" : rule.getRuledescription() + ": ";
		String brickDescription = brick.getUserdescription() == null || brick.getUserdescription().equals(brick.getBrickuniqueid()) ? ""
				: " (" + brick.getUserdescription() + ")";
		return description + brick.getBrickuniqueid() + brickDescription + " read " + reading.getReadingvalue().toPlainString()
				+ " at " + reading.getCreatedtimestamp() + ", rule " + rule.getRuletext() + " " + rule.getTriggertext();
	}

	private String sendEmail(ActionDataObject action, RuleDataObject rule, BricksDataObject brick, BricksValueDataObject reading)
			throws MessagingException {
		PropertiesFileReader settings = PropertiesFileReader.getInstance();
		Properties props = new Properties();
		props.put("mail.smtp.host", settings.getProperty("smtp.host"));
		props.put("mail.smtp.port", settings.getProperty("smtp.port"));
		MimeMessage mail = new MimeMessage(Session.getInstance(props));
		mail.setFrom(new InternetAddress(settings.getProperty("mail.from")));
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(action.getAddress(), true));
		String description = rule.getRuledescription() == null || rule.getRuledescription().isEmpty() ? rule.getRuletext() : rule.getRuledescription();
		mail.setSubject("Rule fired: " + description + " - " + brick.getBrickuniqueid() + " read " + reading.getReadingvalue().toPlainString(), "UTF-8");
		mail.setText(message(rule, brick, reading) + "\n", "UTF-8");
		Transport.send(mail);
		return RESULT_OK;
	}

	private String sendTweet(ActionDataObject action, RuleDataObject rule, BricksDataObject brick, BricksValueDataObject reading)
			throws TwitterException {
		ConfigurationBuilder cb = new ConfigurationBuilder()
				.setOAuthConsumerKey(action.getOauthconsumerkey())
				.setOAuthConsumerSecret(action.getOauthconsumersecret())
				.setOAuthAccessToken(action.getOauthaccesstoken())
				.setOAuthAccessTokenSecret(action.getOauthaccesstokensecret())
				.setRestBaseURL(PropertiesFileReader.getInstance().getProperty("twitter.api.url"));
		Twitter twitter = new TwitterFactory(cb.build()).getInstance();
		Status status = twitter.updateStatus(message(rule, brick, reading));
		return RESULT_OK + " (status " + status.getId() + ")";
	}

	/** sends the command that sets the port of the action's output brick ("<radio>_<port>") */
	private String setOutputPort(ActionDataObject action) {
		BricksDataObject port = new BricksFacade().findBrickByUniqueId(action.getPortbrickuniqueId());
		if (port == null) {
			throw new DataInconsistentRuntimeException("ERROR: OUTPUT PORT BRICK [" + action.getPortbrickuniqueId() + "] NOT FOUND IN TABLE brickst");
		}
		String[] radioAndPort = port.getBrickuniqueid().split("_");
		String value = action.getPortbrickvalue().toPlainString();
		new XBeeFileFacade().sendSetOutPutPort(radioAndPort[0], radioAndPort[1], value);
		return RESULT_OK + " (" + port.getBrickuniqueid() + " = " + value + ")";
	}
}
