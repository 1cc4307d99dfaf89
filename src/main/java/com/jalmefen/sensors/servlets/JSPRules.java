package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareActionLogView;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.businesslogic.PrepareRulesView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.ruleengine.RulesEngine;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesComparator;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;
import com.jalmefen.util.global.dto.RuleUpdateObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/*
 *
 * page Rules
 * All active Bricks with their Rules and Actions are shown
 * User can add, modify and delete Rules and add Actions to them
 *
 */
public class JSPRules extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;

	//logging - lookup categories and levels in the property file
	private static Logger logger = Logger.getLogger(JSPRules.class);
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	public JSPRules() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ RULES PAGE doGet");
		long start = System.currentTimeMillis();

		//let the parent class prepare its values
		super.doGet(request, response);
		String message = "Rules Overview";
		HttpSession session = request.getSession(true);

		//we have to know if the GET request came in cause of a modified rule or just the JSP page redirect
		if (isRuleModifiedAdded(request)){
			modifyRule(request);
		}

		//we have to know if the GET request came in cause of a persist of a New rule or just the JSP page redirect
		if (isNewRuleAdded(request)){
			persistNewRule(request);
		}

		//in case the GET request is a user action like Add new Action
		if (isNewActionAdded(request)){
			persistNewAction(request);
		}

		//in case the GET request actually brings in a remove rule
		if (isNewActionDelRule(request)){
			deleteRuleAndItsActions(request);
		}

		//we start new again to load desired filters
		//result: all active Sensor,
		//	all Rules,
		//	all Bricks with their Rules as a special Object
		PrepareBricksView pbv = new PrepareBricksView();
		PrepareRulesView prv = new PrepareRulesView();
		ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllActiveSensors();
		ArrayList<RuleDataObject> allruleslist = (ArrayList<RuleDataObject>) prv.listAllRules();
		ArrayList<JSPBrickAndItsRulesDataObject> allBrickswithRuleslist = (ArrayList<JSPBrickAndItsRulesDataObject>) prv.listAllBricksandItsRulesandItsActions();

		//order the bricks by their rules for the JSP
		orderBrickByRules(allBrickswithRuleslist);

		//collect the active output bricks
		ArrayList<BricksDataObject> outbrickslist = new ArrayList<BricksDataObject>();
		for (int i = 0; i < allbricks.size(); i++) {
			BricksDataObject ouputbrick = allbricks.get(i);
			if(ouputbrick.getPushpull().equals("out") && ouputbrick.getStatus() == 1){
				outbrickslist.add(ouputbrick);
			}
		} //end for
		session.setAttribute("outputbricklist", outbrickslist);
		session.setAttribute("brickssensorlistall", allbricks);
		session.setAttribute("allruleslist", allruleslist);
		session.setAttribute("allBrickswithRuleslist", allBrickswithRuleslist);

		//look for the values if twitter got defined already in the property file
		this.twitterDefaults(request, session);

		//finish up
		request.setAttribute("message", message);
		request.getRequestDispatcher("rules.jsp").forward(request, response);

		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING\t" + "JSPRules.doGet()" + "\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
		logger.info("<<====== @ RULES PAGE doGet");
	}


	/**
	 * This method prepares the Twitter defaults coming from the property file or not.
	 *
	 * @param request
	 * @param session
	 */
	private void twitterDefaults(HttpServletRequest request, HttpSession session) {

		//lets look first of all if any of the 4 values is not defined - if so blank them out
		{
			boolean valValid = true;
			//look for the values if twitter got defined already
			String loauthconsumerkey = PropertiesFileReader.getInstance().getProperty("twitter.app.oauthconsumerkey");
			String loauthconsumersecret = PropertiesFileReader.getInstance().getProperty("twitter.app.oauthconsumersecret");
			String loauthaccesstoken = PropertiesFileReader.getInstance().getProperty("twitter.app.oauthaccesstoken");
			String loauthaccesstokensecret = PropertiesFileReader.getInstance().getProperty("twitter.app.oauthaccesstokensecret");
			if (loauthconsumerkey == null || loauthconsumerkey.isEmpty()) {
				valValid = false;
			}
			if (loauthconsumersecret == null || loauthconsumersecret.isEmpty()) {
				valValid = false;
			}
			if (loauthaccesstoken == null || loauthaccesstoken.isEmpty()) {
				valValid = false;
			}
			if (loauthaccesstokensecret == null || loauthaccesstokensecret.isEmpty()) {
				valValid = false;
			}
			//set them in session and request - if one is missing blank them all out
			if (valValid){
				session.setAttribute("defaultoauthconsumerkey", 		PropertiesFileReader.getInstance().getProperty("twitter.app.oauthconsumerkey"));
				session.setAttribute("defaultoauthconsumersecret", 		PropertiesFileReader.getInstance().getProperty("twitter.app.oauthconsumersecret"));
				session.setAttribute("defaultoauthaccesstoken", 		PropertiesFileReader.getInstance().getProperty("twitter.app.oauthaccesstoken"));
				session.setAttribute("defaultoauthaccesstokensecret", 	PropertiesFileReader.getInstance().getProperty("twitter.app.oauthaccesstokensecret"));
				request.setAttribute("defaultoauthconsumerkey", 		PropertiesFileReader.getInstance().getProperty("twitter.app.oauthconsumerkey"));
				request.setAttribute("defaultoauthconsumersecret", 		PropertiesFileReader.getInstance().getProperty("twitter.app.oauthconsumersecret"));
				request.setAttribute("defaultoauthaccesstoken", 		PropertiesFileReader.getInstance().getProperty("twitter.app.oauthaccesstoken"));
				request.setAttribute("defaultoauthaccesstokensecret", 	PropertiesFileReader.getInstance().getProperty("twitter.app.oauthaccesstokensecret"));
			} else {
				session.setAttribute("defaultoauthconsumerkey", "");
				session.setAttribute("defaultoauthconsumersecret", "");
				session.setAttribute("defaultoauthaccesstoken", "");
				session.setAttribute("defaultoauthaccesstokensecret", "");
				request.setAttribute("defaultoauthconsumerkey", "");
				request.setAttribute("defaultoauthconsumersecret", "");
				request.setAttribute("defaultoauthaccesstoken", "");
				request.setAttribute("defaultoauthaccesstokensecret", "");
			}
		};
	}

	/**
	 * In the JSP it is important to sort the the brick - rule elements correctly as without such
	 * rule overview in the brick table would not be rendered as ordered - for the blind eye
	 *
	 * @param listToSort
	 */
	private void orderBrickByRules(ArrayList<JSPBrickAndItsRulesDataObject> listToSort) {
		Comparator<JSPBrickAndItsRulesDataObject> byrules = new JSPBrickAndItsRulesComparator();
		Collections.sort(listToSort, byrules);
	}

	/**
	 * This POST receives async requests for deletion, inactivation and activation of actions
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ RULES PAGE doPost");
		long start = System.currentTimeMillis();

		String command = request.getParameter("command");
		if (command == null || command.isEmpty()){
			throw new BadDataInputRuntimeException("ERROR: PARAMETER command in the doPost RQEUEST IS EITHER NULL OR EMPTY - CHECK calibrate.jsp JS ");
		}

		if (command.equals("deleteAction")){
			String actionIDToDel = request.getParameter("actionIDToDel");
			String actionToDeleteBelongsToRule = request.getParameter("actionToDeleteBelongsToRule");

			logger.debug("actionIDToDel= " + actionIDToDel + "\t" + "actionToDeleteBelongsToRule= " + actionToDeleteBelongsToRule);

			ActionFacade af = new ActionFacade();
			ActionDataObject found = af.findActionByUniqueId(actionIDToDel);
			if (found == null){
				throw new RuntimeException("ERROR: ACTION WITH ID [" + actionIDToDel + "] NOT FOUNd IN DB");
			}else{
				af.deleteAction (new ActionUpdateObject(found));
			}

		} else if (command.equals("inactivateAction")){
			String actionIDToInact = request.getParameter("actionIDToInact");
			String actionToInactBelongsToRule = request.getParameter("actionToInactBelongsToRule");
			logger.debug("actionIDToInact= " + actionIDToInact + "\t" + "actionToInactBelongsToRule= " + actionToInactBelongsToRule);

			ActionFacade af = new ActionFacade();
			ActionDataObject found = af.findActionByUniqueId(actionIDToInact);
			if (found == null){
				throw new RuntimeException("ERROR: ACTION WITH ID [" + actionIDToInact + "] NOT FOUNd IN DB");
			}else{
				ActionUpdateObject audo = new ActionUpdateObject(found);
				audo.setActive(false);
				af.updateAction(audo);
			}

		} else if (command.equals("activateAction")){
			String actionIDToaCTIVATE = request.getParameter("actionIDToaCTIVATE");
			String actionToaCTBelongsToRule = request.getParameter("actionToaCTBelongsToRule");
			logger.debug("actionIDToaCTIVATE= " + actionIDToaCTIVATE + "\t" + "actionToaCTBelongsToRule= " + actionToaCTBelongsToRule);

			ActionFacade af = new ActionFacade();
			ActionDataObject found = af.findActionByUniqueId(actionIDToaCTIVATE);
			if (found == null){
				throw new RuntimeException("ERROR: ACTION WITH ID [" + actionIDToaCTIVATE + "] NOT FOUNd IN DB");
			}else{
				ActionUpdateObject audo = new ActionUpdateObject(found);
				audo.setActive(true);
				af.updateAction(audo);
			}
		}

		HttpSession session = request.getSession(true);
		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING\t" + "JSPRules.doPost()" + "\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
		logger.info("<<====== @ RULES PAGE doPost");

	}

	/**
	 * Read within the request from values - if new rule got received or not
	 *
	 * @param request
	 * @return
	 */
	private boolean isNewRuleAdded(HttpServletRequest request) {
		boolean retval = true;
		String addedRuleForBrick = request.getParameter("AddedRuleForBrickuniqueID");
		if (addedRuleForBrick == null){
			retval = false;
		}
		return retval;
	}

	/**
	 * Read within the request from values - if a rule change got received or not
	 *
	 * @param request
	 * @return
	 */
	private boolean isRuleModifiedAdded(HttpServletRequest request) {
		boolean retval = true;
		String modifiedRuleID = request.getParameter("ModifiedRuleID");
		if (modifiedRuleID == null){
			retval = false;
		}
		return retval;
	}

	/**
	 * Read within the request from values - if new action got received or not
	 *
	 * @param request
	 * @return
	 */
	private boolean isNewActionAdded(HttpServletRequest request) {
		boolean retval = true;
		String addedActionForRuleuniqueID = request.getParameter("AddedActionForRuleuniqueID");
		if (addedActionForRuleuniqueID == null || addedActionForRuleuniqueID.isEmpty()){
			retval = false;
		}
		return retval;
	}

	/**
	 * Detects if as forwarded parameter in the request there is a rule to delete
	 *
	 * @param request
	 * @return
	 */
	private boolean isNewActionDelRule(HttpServletRequest request) {
		boolean retval = true;
		String deleteRuleWithID = request.getParameter("deleteRuleWithID");
		if (deleteRuleWithID == null || deleteRuleWithID.isEmpty()){
			retval = false;
		}
		return retval;
	}


	/**
	 * This method receives the data form the request and persists it within an RuleUpdateObject to the DB
	 *
	 * @param request
	 * @return
	 */
	private boolean persistNewRule(HttpServletRequest request) {
		boolean retval = true;
		//get all facets of the rule from the bricks web form
		String addedRuleForBrick = request.getParameter("AddedRuleForBrickuniqueID");
		String selectRule = request.getParameter("selectRule");
		String valuea = request.getParameter("valuea");
		String valueb = request.getParameter("valueb");
		String ruleDescription = request.getParameter("ruleDescription");
		String triggr = request.getParameter("triggerMechanism");
		logger.debug("=========> " +  addedRuleForBrick);
		logger.debug("=========> " +  selectRule);
		logger.debug("=========> " +  valuea);
		logger.debug("=========> " +  valueb);
		logger.debug("=========> " +  ruleDescription);
		logger.debug("=========> " +  triggr);

		//check and create rule
		RuleUpdateObject ruo = new RuleUpdateObject();
		ruo.setBricksuniqueId(addedRuleForBrick);
		ruo.setRuledescription(ruleDescription);
		if (triggr.equalsIgnoreCase(RulesEngine.CONST_RULE_TRIGGER_CHANGE)) {
			ruo.setTriggermethod(RulesEngine.CONST_RULE_TRIGGER_CHANGE);
		} else if (triggr.equalsIgnoreCase(RulesEngine.CONST_RULE_TRIGGER_STATUS)) {
			ruo.setTriggermethod(RulesEngine.CONST_RULE_TRIGGER_STATUS);
		} else {
			throw new BadDataInputRuntimeException("ERROR: DATAINPUT FOR TRIGGERMETHOD [" + triggr + "] IS NOT SUPPORTED FROM THE JSP COMMING - onstatus or onchange expceted - CHECK THE RULET CHOICES");
		}

		if(selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_EXISTS)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_EXISTS);
			ruo.setValuea(null);
			ruo.setValueb(null);
			ruo.setRulelevel(            1);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_EQUAL)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_EQUAL);
			BigDecimal valA = new BigDecimal(valuea);
			ruo.setValuea(valA);
			ruo.setValueb(null);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_BELOW)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_BELOW);
			BigDecimal valA = new BigDecimal(valuea);
			ruo.setValuea(valA);
			ruo.setValueb(null);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_ABOVE)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_ABOVE);
			BigDecimal valA = new BigDecimal(valuea);
			ruo.setValuea(valA);
			ruo.setValueb(null);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_BETWEEN)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_BETWEEN);
			BigDecimal valA = new BigDecimal(valuea);
			BigDecimal valB = new BigDecimal(valueb);
			ruo.setValuea(valA);
			ruo.setValueb(valB);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_OUTSIDE)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_OUTSIDE);
			BigDecimal valA = new BigDecimal(valuea);
			BigDecimal valB = new BigDecimal(valueb);
			ruo.setValuea(valA);
			ruo.setValueb(valB);
			ruo.setRulelevel(            2);

		}else{
			throw new RuntimeException("ERROR: CREATING RULE NOT POSSILBE - RULE/OPERATION [" + selectRule + "] Is NOT KNOWN - EXPECT datasmallerA, databiggerA, databetweenAandB");
		}

		//write to DB
		PrepareRulesView prv = new PrepareRulesView();
		prv.persistRule(ruo);

		//check if the parameter from the request is found by values
		if (addedRuleForBrick == null){
			retval = false;
		}
		return retval;
	}

	/**
	 * Modifying a rule
	 * This method receives the data form the request and persists it within an RuleUpdateObject to the DB
	 *
	 * @param request
	 * @return
	 */
	private boolean modifyRule(HttpServletRequest request) {
		boolean retval = true;
		//get all facets of the rule from the bricks web form
		String ruleId = request.getParameter("ModifiedRuleID");
		String selectRule = request.getParameter("selectRule");
		String valuea = request.getParameter("valuea");
		String valueb = request.getParameter("valueb");
		String ruleDescription = request.getParameter("ruleDescription");
		String triggr = request.getParameter("triggerMechanism");
		logger.debug("=========> " +  ruleId);
		logger.debug("=========> " +  selectRule);
		logger.debug("=========> " +  valuea);
		logger.debug("=========> " +  valueb);
		logger.debug("=========> " +  ruleDescription);
		logger.debug("=========> " +  triggr);

		//check and create rule
		RuleFacade rf = new RuleFacade();
		RuleDataObject rdo = rf.findRuleByUniqueId(ruleId);
		if (rdo == null){
			throw new RuntimeException("ERROR: IT WAS NOT POSSILBE TO MODIFY THE RULE WITH TECH ID [" + ruleId + "] AS IT DOES NOT EXIST IN THE DATABASE - CHECK DATABASE CONSISTENCY OR TABLE rulet");
		}
		RuleUpdateObject ruo = new RuleUpdateObject(rdo);
		ruo.setRuledescription(ruleDescription);
		if (triggr.equalsIgnoreCase(RulesEngine.CONST_RULE_TRIGGER_CHANGE)) {
			ruo.setTriggermethod(RulesEngine.CONST_RULE_TRIGGER_CHANGE);
		} else if (triggr.equalsIgnoreCase(RulesEngine.CONST_RULE_TRIGGER_STATUS)) {
			ruo.setTriggermethod(RulesEngine.CONST_RULE_TRIGGER_STATUS);
		} else {
			throw new BadDataInputRuntimeException("ERROR: DATAINPUT FOR TRIGGERMETHOD [" + triggr + "] IS NOT SUPPORTED FROM THE JSP COMMING - onstatus or onchange expceted - CHECK THE RULET CHOICES");
		}

		if(selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_EXISTS)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_EXISTS);
			ruo.setValuea(null);
			ruo.setValueb(null);
			ruo.setRulelevel(            1);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_EQUAL)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_EQUAL);
			BigDecimal valA = new BigDecimal(valuea);
			ruo.setValuea(valA);
			ruo.setValueb(null);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_BELOW)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_BELOW);
			BigDecimal valA = new BigDecimal(valuea);
			ruo.setValuea(valA);
			ruo.setValueb(null);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_ABOVE)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_ABOVE);
			BigDecimal valA = new BigDecimal(valuea);
			ruo.setValuea(valA);
			ruo.setValueb(null);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_BETWEEN)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_BETWEEN);
			BigDecimal valA = new BigDecimal(valuea);
			BigDecimal valB = new BigDecimal(valueb);
			ruo.setValuea(valA);
			ruo.setValueb(valB);
			ruo.setRulelevel(            2);

		}else if (selectRule.equalsIgnoreCase(RulesEngine.CONST_RULE_OPERATION_OUTSIDE)){
			ruo.setOperation(RulesEngine.CONST_RULE_OPERATION_OUTSIDE);
			BigDecimal valA = new BigDecimal(valuea);
			BigDecimal valB = new BigDecimal(valueb);
			ruo.setValuea(valA);
			ruo.setValueb(valB);
			ruo.setRulelevel(            2);

		}else{
			throw new RuntimeException("ERROR: CREATING RULE NOT POSSILBE - RULE/OPERATION [" + selectRule + "] Is NOT KNOWN - EXPECT datasmallerA, databiggerA, databetweenAandB");
		}

		//write to DB
		rf.updateRule(ruo);
		return retval;
	}

	/**
	 * This method receives the data form the request and persists it within an ActionUpdateObject to the DB
	 *
	 * @param request
	 * @return
	 */
	private boolean persistNewAction(HttpServletRequest request) {
		boolean retval = true;
		//get all facets of the action from the bricks web form
		//in the web form there are action specific parts which are
		//shown depending on the action selected
		String AddedActionForRuleuniqueID = request.getParameter("AddedActionForRuleuniqueID");		//appears always as it is preset
		String selectAction = request.getParameter("selectAction");		//appears always but preset empty
		String emailaddress = request.getParameter("emailaddress");		//appears only if we select email
		String oauthconsumerkey = request.getParameter("oauthconsumerkey");		//appears only if we select tweet
		String oauthconsumersecret = request.getParameter("oauthconsumersecret");		//appears only if we select tweet
		String oauthaccesstoken = request.getParameter("oauthaccesstoken");				//appears only if we select tweet
		String oauthaccesstokensecret = request.getParameter("oauthaccesstokensecret");		//appears only if we select tweet
		String selectOutputPort = request.getParameter("selectOutputPort");				//appears only if we select an output pin
		String selectOutputPortValue = request.getParameter("selectOutputPortValue");	//appears only if we select an output pin
		logger.debug("=========> " +  AddedActionForRuleuniqueID);
		logger.debug("=========> " +  selectAction);
		logger.debug("=========> " +  emailaddress);
		//the twitter credentials are masked in the log
		logger.debug("=========> " +  (oauthconsumerkey == null ? null : "****"));
		logger.debug("=========> " +  (oauthconsumersecret == null ? null : "****"));
		logger.debug("=========> " +  (oauthaccesstoken == null ? null : "****"));
		logger.debug("=========> " +  (oauthaccesstokensecret == null ? null : "****"));
		logger.debug("=========> " +  selectOutputPort);
		logger.debug("=========> " +  selectOutputPortValue);

		//check and create action depending what it is
		ActionUpdateObject auo = new ActionUpdateObject ();
		auo.setRuleuniqueId(AddedActionForRuleuniqueID);
		auo.setActive(true);
		if (selectAction.equalsIgnoreCase("silent")){
			auo.setAction(RulesEngine.CONST_ACTION_SILENT);
			auo.setAddress("none");

		}else if (selectAction.equalsIgnoreCase("email")){
			auo.setAction(RulesEngine.CONST_ACTION_EMAIL);
			auo.setAddress(emailaddress);

		}else if (selectAction.equalsIgnoreCase("twitter")){
			auo.setAction(RulesEngine.CONST_ACTION_TWEET);
			auo.setOauthaccesstoken(oauthaccesstoken);
			auo.setOauthaccesstokensecret(oauthaccesstokensecret);
			auo.setOauthconsumerkey(oauthconsumerkey);
			auo.setOauthconsumersecret(oauthconsumersecret);
			if (emailaddress == null || emailaddress.isEmpty()){
				emailaddress = "twitter account";
			}
			auo.setAddress(emailaddress);

		}else if (selectAction.equalsIgnoreCase("portout")){
			auo.setAction(RulesEngine.CONST_ACTION_PORT);
			auo.setPortbrickuniqueId(selectOutputPort);
			BigDecimal val = new BigDecimal(selectOutputPortValue);
			auo.setPortbrickvalue(val);
			if (emailaddress == null || emailaddress.isEmpty()){
				emailaddress = "brickport";
			}
			auo.setAddress(emailaddress);
		}else{
			throw new RuntimeException("ERROR: CREATING ACTION NOT POSSILBE - ACTION [" + selectAction + "] Is NOT KNOWN - EXPECT silent, email, tweet");
		}

		//write to DB
		PrepareActionLogView palv = new PrepareActionLogView();
		palv.persistAction(auo);
		return retval;
	}

	/**
	 * Delete Rule and all its Actions.
	 * Note: This also deletes all Logs of the actions and the Rule
	 *
	 * @param request
	 * @return
	 */
	private boolean deleteRuleAndItsActions(HttpServletRequest request) {
		boolean retval = false;
		String deleteRuleWithID = request.getParameter("deleteRuleWithID");
		PrepareRulesView prv = new PrepareRulesView();
		prv.deleteRuleAndItsActionsAndLog(deleteRuleWithID);
		return retval;
	}

}
