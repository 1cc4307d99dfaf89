/*
 * Servlet page that either renames every brick of one radio address to a new radio address, moves
 * one sensor's values and history to another sensor, or deletes a sensor's data outright. doGet
 * drives a stepped wizard kept in the session. Each request compares the five form parameters with
 * the values saved from the previous request, refreshes the radio and sensor lists, and acts on
 * datamigrationstep: step 1 only counts data, while steps 2 and 3 run the migration unless a
 * parameter has changed. The facades do all database work, and a request that finishes without an
 * exception is forwarded to manage_data_migration.jsp.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.ActionFacade;
import com.blueline.serverside.hibernate.facade.ActionLogFacade;
import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.RuleFacade;
import com.blueline.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.ActionLogUpdateObject;
import com.jalmefen.util.global.dto.ActionUpdateObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;
import com.jalmefen.util.global.dto.JSPBricksSelectDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;
import com.jalmefen.util.global.dto.RuleUpdateObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Its only instance field, sourceBbricksList, is written while counting; every other piece of
 * state lives in the session or the servlet context.
 */
public class JSPManageDataMigration extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Key used twice for the push-brick list: in the servlet context by loadAllPushBricksToAppCtx,
	 * and in the session at the end of doGet.
	 */
	private static String VAL_PUSHBRICKS = "VAL_PUSHBRICKS";
	/**
	 * Session key for the request time stamp that doGet stores just before forwarding.
	 */
	private static String VAL_NOW = "VAL_NOW";
	private static Logger logger = Logger.getLogger(JSPManageDataMigration.class);

	/**
	 * Bricks last matched by countDataForRadio. It lives on the servlet instance, so every request
	 * served by that instance shares it, and it holds only the result of the most recent count.
	 */
	private ArrayList<BricksDataObject> sourceBbricksList = null;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		logger.info("======>> @ JSPManageDataMigration PAGE doGet");
		super.doGet(request,response);
		// Refreshes the push-brick list in the application context on every request, before any
		// step logic runs.
		List<BricksDataObject> pushbricks = loadAllPushBricksToAppCtx();
		boolean firstTime = isFirstTime(request);
		String migrationtype = "";
		String targetRadioAdress = "";
		String targetSensorAdress = "" ;
		String fromRadioAddres = "" ;
		String fromSensorAddres = "" ;
		boolean hasChanged = false;
		// getSession(true) creates a session when none exists, so session is never null below.
		HttpSession session=request.getSession(true);
		
		// The optional delete action runs before the lists below are built, so those lists are
		// read after the delete.
		if (isActionDeleteBrickPortSensor(request)){
			DeleteBrickDataTreeResultDataObject deleteCount = cascadeDeleteFromDB(request);
			logger.info("DELETE COUNT RESULT: " + deleteCount);
		}
		
		// Parameters are read only when at least one of the five is present. Otherwise all five
		// stay empty strings and hasChanged stays false.
		if (!firstTime) {
			 migrationtype = request.getParameter("migrationtype");
			 targetRadioAdress = request.getParameter("targetRadioAdress");
			 targetSensorAdress = request.getParameter("targetSensorAdress");
			 fromRadioAddres = request.getParameter("fromRadioAddres");
			 fromSensorAddres = request.getParameter("fromSensorAddres");
			 // Each parameter is compared with the value saved from the previous request; a
			 // missing parameter or a different value sets hasChanged and saves the new value.
			 // Example: the first submission in a new session finds no saved value, so hasChanged
			 // is true and a step 2 submission is turned back to step 1.
			 if (migrationtype == null || !migrationtype.equals(session.getAttribute("JSPManageDataMigration.lasTmigrationtype"))){
				 hasChanged = true;
				 session.setAttribute("JSPManageDataMigration.lasTmigrationtype", migrationtype);
			 }
			 if (targetRadioAdress == null || !targetRadioAdress.equals(session.getAttribute("JSPManageDataMigration.lasTtargetRadioAdress"))){
				 hasChanged = true;
				 session.setAttribute("JSPManageDataMigration.lasTtargetRadioAdress", targetRadioAdress);
				 
			 }
			 if (targetSensorAdress== null || !targetSensorAdress.equals(session.getAttribute("JSPManageDataMigration.lasTtargetSensorAdress"))){
				 hasChanged = true;
				 session.setAttribute("JSPManageDataMigration.lasTtargetSensorAdress", targetSensorAdress);
				 
			 }
			 if (fromRadioAddres == null || !fromRadioAddres.equals(session.getAttribute("JSPManageDataMigration.lasTfromRadioAddres"))){
				 hasChanged = true;
				 session.setAttribute("JSPManageDataMigration.lasTfromRadioAddres", fromRadioAddres);
				 
			 }
			 if (fromSensorAddres == null || !fromSensorAddres.equals(session.getAttribute("JSPManageDataMigration.lasTfromSensorAddres"))){
				 hasChanged = true;
				 session.setAttribute("JSPManageDataMigration.lasTfromSensorAddres", fromSensorAddres);
				 
			 }
			
			 System.out.println("migrationtype "+migrationtype);
			 System.out.println("targetRadioAdress "+targetRadioAdress);
			 System.out.println("targetSensorAdress "+targetSensorAdress);
			 System.out.println("fromRadioAddres "+fromRadioAddres);
			 System.out.println("fromSensorAddres "+fromSensorAddres);
		}
		// Step number the form has just completed. Null or any value other than 1, 2 or 3 restarts
		// the wizard at step 1.
		String datastep=request.getParameter("datamigrationstep");
		// Radio list for the page, rebuilt from all bricks on every request. It throws if any
		// brick id is not of the form radio_port.
		List<JSPBricksSelectDataObject> bricksList = obtainRadioAddresses();
		session.setAttribute("LIST_FROM_RADIO_ADDRESS", bricksList );
		// Must run before markSensorAsSelected below, because it puts into the session the list
		// that method reads.
		ArrayList<BricksDataObjectSelected> allsensors  = obtainSensorAddresses(session);
		session.setAttribute("LIST_OF_ALL_BRICKS", allsensors);
		BricksFacade bf = new BricksFacade();
		// Bricks with status -1, the value the migration writes when it marks a sensor deleted,
		// are copied into display objects for the page's deleted-sensor list.
		List<BricksDataObject> toDelete  = bf.findAllBricksWithStatus(-1);
		ArrayList<SensorValueDataObject> sensorsStatusDeleted=new ArrayList<SensorValueDataObject>();
		for (int i=0;i<toDelete.size();i++)
		{
			BricksDataObject bdo=toDelete.get(i);
			SensorValueDataObject toFinallyDelete = new SensorValueDataObject();
			toFinallyDelete.setTechid(bdo.getUniqueId());
			toFinallyDelete.setType(bdo.getBricktype());
			toFinallyDelete.setBrickid(bdo.getBrickuniqueid());
			toFinallyDelete.setDescription(bdo.getUserdescription());
			toFinallyDelete.setStatus(""+bdo.getStatus());
			sensorsStatusDeleted.add(toFinallyDelete);
			
		}
		session.setAttribute("deletedbrickssensorlist",sensorsStatusDeleted);
		
		// Step 1 saves the chosen addresses, moves the page on to step 2 and counts the data that
		// would be affected, without changing any brick.
		if ("1".equalsIgnoreCase(datastep))
		{
			session.setAttribute("DATA_MIG_STEP","2");
			session.setAttribute("TARGET_RADIO",targetRadioAdress);
			session.setAttribute("TARGET_SENSOR",targetSensorAdress);
			session.setAttribute("fromRadioAddres",fromRadioAddres);
			session.setAttribute("fromSensorAddres",fromSensorAddres);
			
			if ("xbeeradio".equalsIgnoreCase(migrationtype) && fromRadioAddres!=null)
			{
				session.setAttribute("DATA_MIG_TYPE","xbeeradio");
				// The target is counted second. Because countDataForRadio also overwrites
				// sourceBbricksList, after this step the field holds the target's bricks, not the
				// source's.
				long count=countDataForRadio(fromRadioAddres);
				session.setAttribute("DATACOUNT", count);
				session.setAttribute("DATACOUNT_TARGET", countDataForRadio(targetRadioAdress));
				session.setAttribute("DATACOUNT_TARGET_DESC", "target");
			}
			else if ("owsensor".equalsIgnoreCase(migrationtype) && fromSensorAddres!=null)
			{
				session.setAttribute("DATA_MIG_TYPE","owsensor");
				// Sensor mode
				String targetSensor=request.getParameter("targetSensorAdress");
				String migrationsTyp=request.getParameter("sensorMigrationtype");
				session.setAttribute("SENSOR_TARGET", targetSensor);
				// Throws if the chosen tech id is not in the session sensor list, which stops step
				// 1 before any counting.
				markSensorAsSelected(fromSensorAddres, session);
				// Either the target value garbage_Delete or the migration type garbage selects
				// deletion. SENSOR_TARGET is then forced to garbage_Delete, so the page shows the
				// delete target whichever way it was chosen.
				if ("garbage_Delete".equals(targetSensor) 
						|| "garbage".equals(migrationsTyp))
				{
					long count=countDataBelongingToThisBrick(fromSensorAddres);
					session.setAttribute("DATACOUNT", count);
					session.setAttribute("DATACOUNT_TARGET", "N/A");
					session.setAttribute("DATACOUNT_TARGET_DESC", "target --> GARBAGE");
					session.setAttribute("SENSOR_TARGET", "garbage_Delete");
				}
				else if ("newSensor".equals(migrationsTyp)  			
						&& targetSensor != null 
						&& !targetSensor.isEmpty() )
				{
					long count=countDataBelongingToThisBrick(fromSensorAddres);
					session.setAttribute("DATACOUNT", count);
					// Target 
					if (existsSensorWithBrickId(targetSensor))
					{
						// A brick unique id can match several bricks, so the count uses the tech
						// id of the first match only.
						session.setAttribute("DATACOUNT_TARGET", countDataBelongingToThisBrick(bf.findBrickByBrickUniqueId(targetSensor).get(0).getUniqueId()));
						session.setAttribute("DATACOUNT_TARGET_DESC", "TARGET");
					}
					else
					{
						session.setAttribute("DATACOUNT_TARGET", "N/A");
						session.setAttribute("DATACOUNT_TARGET_DESC", "target --> SENSOR DOES NOT EXIST - NO DATA COUNT");
					}
					
				}
				else if ("newSensor".equals(migrationsTyp)  			
						&& (targetSensor == null 
							|| targetSensor.isEmpty()) )
				{
					// newSensor without a target address stops here with an exception, before any
					// data is touched.
					throw new BadDataInputRuntimeException("ERROR: YOU CHOSE TO MIGRATE DATA TO AN OTHER SENSOR - BUT YOU FAILED TO PROVIDE AN ADDRESS FOR THE NEW SENSOR"
															+" - PLEASE PROVIDE AN ADDRESS SUCH AS BASESTATION_XYZ etc.");
				}
				else if (migrationsTyp == null )
				{
					// A missing type throws as well, while any other non-null type value sets no
					// count attributes at all.
					throw new BadDataInputRuntimeException("ERROR: THE TYPE OF MIGRATION CAN NOT BE DETERMINED - EITHER ITS DATA MIGRATION TO AN OTHER SENSOR OR DATA DELETION - E.G. MOVE DATA TO GARBAGE");
				}
				
			}
		} 
		else if ("2".equalsIgnoreCase(datastep))
		{
			// Step 2 runs the migration. If any parameter changed since step 1,
			// step3ExecuteMigration runs nothing and the step falls back to 1.
			session.setAttribute("DATA_MIG_STEP","3");
			// now start the migration
			step3ExecuteMigration(request, migrationtype,
					targetRadioAdress, targetSensorAdress, fromRadioAddres,
					fromSensorAddres, session, hasChanged);
			// set step back to 1 in case something is changed
			// untested code context of the parameters might have changed because we exit stage 2 ! 
			// we need to provision for this and reset something 
			setBackToStageOne(session, hasChanged);
		}
		else if ("3".equalsIgnoreCase(datastep))
		{
			// Step 3 follows the same execution path as step 2, but moves the page on to step 4
			// instead of 3.
			session.setAttribute("DATA_MIG_STEP","4");
			// finally perform ALL MIGRATION ACTITIONS DISPLAY SOME STATISTICS OVER WHAT HAS BEEN DONE 
			// NO CHANGE  / ROLL BACK ONLY A NEW MIGRATION 
			// THEN SWTICHCTO STEP ONE 
			step3ExecuteMigration(request, migrationtype,
					targetRadioAdress, targetSensorAdress, fromRadioAddres,
					fromSensorAddres, session, hasChanged);
			// set step back to 1 in case something is changed
			// untested code context of the parameters might have changed because we exit stage 2 ! 
			// we need to provision for this and reset something 
			setBackToStageOne(session, hasChanged);
			
		}
		else
		{
			session.setAttribute("DATA_MIG_STEP","1");
		}
	    // Set after the step logic, so the page gets the list loaded at the start of this request.
	    session.setAttribute(VAL_PUSHBRICKS, pushbricks);
		Date date = new java.util.Date();
	    Timestamp now = new Timestamp (date.getTime());
	    session.setAttribute(VAL_NOW, now);
	    session.setAttribute(VAL_NOW, now);
		
		// Forwards rather than redirects, so the JSP renders within this same request using the
		// session attributes set above.
		request.getRequestDispatcher("manage_data_migration.jsp").forward( request, response);
		
		logger.info("<<====== @ JSPManageDataMigration PAGE doGet");
	}
	
	/**
	 * Deletes the data tree of the brick named by the deleteBrickUID parameter and returns the
	 * delete counts. It returns null when the parameter is absent or empty, or when no brick
	 * matches. The value is first tried as a tech id; a match there is only logged and returns
	 * null with nothing deleted. Otherwise it is treated as a brick unique id, which may match
	 * several bricks: a single match is deleted through TMORFacade, and several matches are each
	 * deleted with their counts summed through plus.
	 */
	protected DeleteBrickDataTreeResultDataObject cascadeDeleteFromDB(
			HttpServletRequest request) {

		String brickUidToDelete=request.getParameter("deleteBrickUID");
		DeleteBrickDataTreeResultDataObject retVal=null;
		if (brickUidToDelete != null && !brickUidToDelete.isEmpty())
		{
			// first check if we have a tech id
			// if yes we are done as this uniquely define 
			// brickuniqueid is not unique (!!!!)
			BricksFacade bff   = new BricksFacade();
			BricksDataObject brickToDelete = bff.findBrickByUniqueId(brickUidToDelete);
			if (brickToDelete != null) {
				for (int i = 0; i < 200; i++) {
					logger.info("DELETE BYU TECH ID ["
							+ brickUidToDelete+"]");
				}
				return retVal;
			} else {
				// so we could have a brickuniqueida
				// look ifit exists and if yes delete
				List<BricksDataObject> bricksToDeleteList = bff
						.findBrickByBrickUniqueId(brickUidToDelete);
				if (bricksToDeleteList != null
						&& !bricksToDeleteList.isEmpty()) {
					if (bricksToDeleteList.size() == 1) {
						logger.info("DELETE BY BRICKUNIQUEID 1 FOUND  ["+brickUidToDelete+"]");
						TMORFacade tf = new TMORFacade();
						retVal = tf.deleteBrickDataTree(bricksToDeleteList
								.get(0).getUniqueId());
					} else {
						// probably we have hit an older deleted brick
						// whose techical ID has been reused
						// so loop on all of them and delete each
						int found = bricksToDeleteList.size();
						// Starts from a result with every count at zero, so plus accumulates each
						// brick's counts. With two matches, the result is the first tree's counts
						// plus the second's.
						retVal = new DeleteBrickDataTreeResultDataObject(0, 0, 0, 0, 0, 0);
						for (int z = 0; z < bricksToDeleteList.size(); z++) {
							BricksDataObject toDel = bricksToDeleteList.get(z);
							for (int i = 0; i < 200; i++) {
								logger.info("DELETE ["
										+ toDel.getUniqueId()
										+ "] BY BRICKUNIQUEID - FOUND  IN TOTAL ["
										+ found + "]");
							}
							TMORFacade tf = new TMORFacade();
							retVal = retVal.plus(tf.deleteBrickDataTree(toDel.getUniqueId()));
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * @param request - session - and all relevant data 
	 * @param migrationtype
	 * @param targetRadioAdress
	 * @param targetSensorAdress
	 * @param fromRadioAddres
	 * @param fromSensorAddres
	 * @param session
	 */
	private void step3ExecuteMigration(HttpServletRequest request,
			String migrationtype, String targetRadioAdress,
			String targetSensorAdress, String fromRadioAddres,
			String fromSensorAddres, HttpSession session, boolean hasChanged) {
		
		// most important rule here - but not maybe not obvious at the first glance 
		if (hasChanged){
			// do not execute migration set back to 1
			session.setAttribute("DATA_MIG_STEP","1");
		}
		else if (migrationtype.equals("xbeeradio")){
			// Radio migration: migrateRadioFromTo renames every brick of the source radio to the
			// target radio. It throws if the source has no bricks or the target already has any,
			// and the counts are then recomputed for the page.
			logger.info("START DATA MIGARATION FROM ["+fromRadioAddres+"] ["+targetRadioAdress+"] ");
			migrateRadioFromTo(fromRadioAddres,targetRadioAdress);
			
			// The counts run after the rename, so bricks now named after the target are counted
			// under the target address.
			long count=countDataForRadio(fromRadioAddres);
			session.setAttribute("DATACOUNT", count);
			session.setAttribute("DATACOUNT_TARGET", countDataForRadio(targetRadioAdress));
		}
		else if (migrationtype.equals("owsensor")){

			// The sensorMigrationtype value garbage deletes the source sensor's data; any other
			// value moves that data to targetSensorAdress.
			String migrationsTyp=request.getParameter("sensorMigrationtype");
			if ("garbage".equals(migrationsTyp))
			{

				logger.info("START DATA MIGARATION FROM  ["+fromSensorAddres+"] TO GARBAGE / DELETE ");
				
				// in case of garbage / delete
				// sensor should be mark as delete
				// all data belonging to this brick should be deleted 
				BricksFacade bf = new BricksFacade();
				// fromSensorAddres holds a tech id, so the brick is looked up by unique id. A
				// missing brick stops the migration before anything is changed.
				BricksDataObject toDelete = bf.findBrickByUniqueId(fromSensorAddres);
				if (toDelete == null)
					throw new DataInconsistentRuntimeException("ERROR: THE BRICK YOU WANt TO DELETE Does not EXisT in DB - check Brick Tech UniqueId ["+
															fromSensorAddres+"] in Table brickst");
				BricksUpdateObject budo = new BricksUpdateObject(toDelete);
				// Only bricks with status 1 or 0 can be marked -1. A brick already at -1, or with
				// any other status, throws, so a garbage migration cannot run twice on one brick.
				if (budo.getStatus() == 1 ||
						budo.getStatus() == 0) {
					budo.setStatus(-1);
					toDelete = bf.updateBrick(budo);
					if (toDelete == null ){
						throw new DataInconsistentRuntimeException("ERROR: THE BRICK YOU WANt TO DELETE CAN NOT be CHanged By STATUS to DELETED in DB - check Brick Tech UniqueId ["+
								fromSensorAddres+"] in Table brickst");
					}
				}
				else {
					if  (budo.getStatus() == -1){
						throw new DataInconsistentRuntimeException("ERROR: THE BRICK YOU WANt TO DELETE IS ALRREADY IN THE STATUS ["+
																	budo.getStatus()+"] Deleted");
					}
					else {
						
						throw new DataInconsistentRuntimeException("ERROR: THE BRICK YOU WANt TO DELETE HAS THE STATUS ["+
																	budo.getStatus()+"] WHICH IS NOT SUPPORTED / SUPPORTED IS "+
																	"Active, Inactive, Deleted - check Brick with Tech UniqueId ["+
																	fromSensorAddres+"] in Table brickst");
					}
				}
			
				// The brick is marked -1 before its data is counted and removed. The count is only
				// logged, and the value returned by the delete is not used.
				long totalCount = this.countDataBelongingToThisBrick(toDelete.getUniqueId());
				logger.info("DATA MIGRATION TO THE GARBAGE - DATACOUNT: A TOTAL OF ["+totalCount+"] AFFECTED DATABASE"
						+ " ENTRIES WILL BE DELETED");
				this.deleteAllDataBelongingToThisBrick(toDelete.getUniqueId());
			}
			else
			{
				logger.info("START DATA MIGARATION FROM  ["+fromSensorAddres+"] ["+targetSensorAdress+"] ");
				// the data go to the sensor of the new address (made as a copy of the old one if it does not exist yet), the old one is marked deleted
				BricksFacade bf = new BricksFacade();
				// The source brick is copied and renamed to the target unique id. If no brick has
				// that id, the copy is saved as the new target; otherwise the first existing match
				// receives the data.
				BricksUpdateObject budo = new BricksUpdateObject(bf.findBrickByUniqueId(fromSensorAddres));
				List<BricksDataObject> targets = bf.findBrickByBrickUniqueId(targetSensorAdress);
				budo.setBrickuniqueid(targetSensorAdress);
				BricksDataObject target = targets.isEmpty() ? bf.createBrick(budo) : targets.get(0);
				// Values and history rows are moved by tech id from source to target.
				new BricksValueFacade().moveAllBrickValueFromBRickTo(fromSensorAddres, target.getUniqueId());
				new BricksHistoValueFacade().moveAllBrickHistoValueFromBrickTo(fromSensorAddres, target.getUniqueId());
				// The source is reloaded instead of reusing budo, because budo now carries the
				// target's unique id and saving it would rename the source rather than only change
				// its status.
				budo = new BricksUpdateObject(bf.findBrickByUniqueId(fromSensorAddres));
				budo.setStatus(-1);
				bf.updateBrick(budo);
			}
			
			
		}
		else{
			// Reached for any type other than xbeeradio or owsensor, including the empty string
			// when no parameters were sent.
			logger.error("ERROR: THIS TYPE ["+migrationtype+"] NOT SUPPORTED - WE SUPPORT owsensor OR xbeeradio");
			throw new RuntimeException("ERROR: THIS TYPE ["+migrationtype+"] NOT SUPPORTED - WE SUPPORT owsensor OR xbeeradio");
		}
	}
	
	/**
	 * Removes every row tied to one brick tech id and returns how many rows it found. That covers
	 * the brick's values, each rule that refers to it together with the rule's action logs and
	 * actions, and the brick's history rows. The count is built the same way as in
	 * countDataBelongingToThisBrick, so both agree for the same data. Example: 10 values, 2 rules
	 * each with 3 action logs and 1 action, and 5 history rows give 10 + 2 + 6 + 2 + 5 = 25.
	 */
	private long deleteAllDataBelongingToThisBrick(String brickUniId){
		logger.info("----> deleteAllDataBelongingToThisBrick("+brickUniId+")");
		long  count = 0;
		/////////////////////////////////////////////////////////////////////////////
		// 1. A. DELETE BricksValue DATA ACORDING TO THIS TABLE 
		//////////////////////////////////////////////////////////////////////////
		BricksValueFacade bvf = new BricksValueFacade();
		// Values are counted before the bulk delete, since afterwards the count would be zero.
		count+=bvf.countBrickValueByBrickUniqueID(brickUniId);
		bvf.deleteAllBrickValueByBrickUniqueID(brickUniId);
		////////////////////////////////////////////////////////////////////////
		// 1. B.DELETE RULE RELATED TABLE DATA ACORDING TO THIS TABLE
		/////////////////////////////////////////////////////////////////////
		RuleFacade rf = new RuleFacade();
		ActionLogFacade arl = new ActionLogFacade();
		ActionFacade af = new ActionFacade();
		List<RuleDataObject> allRulesWithThisBrickin = rf.findRulesByBrickUniqueId(brickUniId);
		if (!allRulesWithThisBrickin.isEmpty())
		{
			count += allRulesWithThisBrickin.size();
			Iterator<RuleDataObject> allRulesWithThisBrickin_it = allRulesWithThisBrickin.iterator();
			while (allRulesWithThisBrickin_it.hasNext())
			{
				RuleDataObject rdo = allRulesWithThisBrickin_it.next();
				// Each rule's action logs and actions are deleted before the rule itself, so none
				// is left referring to a removed rule.
				List<ActionLogDataObject> allActionLogForThisRule = arl.findActionLogByRuleUniqueId(rdo.getUniqueId());
				if (!allActionLogForThisRule.isEmpty())
				{
					count += allActionLogForThisRule.size();
					Iterator<ActionLogDataObject> allActionLogForThisRule_it = allActionLogForThisRule.iterator();
					while (allActionLogForThisRule_it.hasNext()){
						ActionLogDataObject aldo=allActionLogForThisRule_it.next();
						arl.deleteActionLog(new ActionLogUpdateObject(aldo));
					}
				}
				List<ActionDataObject> allActionForThisRule = af.findActionByRuleUniqueId(rdo.getUniqueId());
				if (!allActionForThisRule.isEmpty()){
					count += allActionForThisRule.size();
					Iterator<ActionDataObject> allActionForThisRule_it = allActionForThisRule.iterator();
					while (allActionForThisRule_it.hasNext())
					{
						ActionDataObject ado = allActionForThisRule_it.next();
						af.deleteAction(new ActionUpdateObject(ado));
					}
				}
				rf.deleteRule(new RuleUpdateObject(rdo));
			}
		}
		
		/////////////////////////////////////////////////////////////////////////////
		// 1. C. DELETE BricksHistoValue DATA ACORDING TO THIS TABLE 
		//////////////////////////////////////////////////////////////////////////
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		// History rows are loaded and then deleted one at a time by their own unique id.
		List<BricksHistoValueDataObject> histoList = bhvf.findHistoryDataByBrickUniqueId(brickUniId);
		if (!histoList.isEmpty())
		{
			count += histoList.size();
			Iterator<BricksHistoValueDataObject> histoList_it = histoList.iterator();
			while (histoList_it.hasNext()){
				BricksHistoValueDataObject bhvdo = histoList_it.next();
				bhvf.deleteHistoryDataRecordByUniqueID(bhvdo.getUniqueId());
			}
			
		}
		
		logger.info("<---- deleteAllDataBelongingToThisBrick("+brickUniId+") count= "+count);
		return count;
	}

	/**
	 * Read-only counterpart of deleteAllDataBelongingToThisBrick. It counts values, matching
	 * rules, each rule's action logs and actions, and history rows, without deleting any. It runs
	 * two queries per rule plus three more, so its cost grows with the number of rules.
	 */
	private long countDataBelongingToThisBrick(String brickUniId) {
		logger.info("----> countDataBelongingToThisBrick("+brickUniId+")");
		long  count = 0;
		BricksValueFacade bvf = new BricksValueFacade();
		count+=bvf.countBrickValueByBrickUniqueID(brickUniId);
		RuleFacade rf = new RuleFacade();
		ActionLogFacade arl = new ActionLogFacade();
		ActionFacade af = new ActionFacade();
		List<RuleDataObject> allRulesWithThisBrickin = rf.findRulesByBrickUniqueId(brickUniId);
		if (!allRulesWithThisBrickin.isEmpty())
		{
			count += allRulesWithThisBrickin.size();
			Iterator<RuleDataObject> allRulesWithThisBrickin_it = allRulesWithThisBrickin.iterator();
			while (allRulesWithThisBrickin_it.hasNext())
			{
				RuleDataObject rdo = allRulesWithThisBrickin_it.next();
				List<ActionLogDataObject> allActionLogForThisRule = arl.findActionLogByRuleUniqueId(rdo.getUniqueId());
				count += allActionLogForThisRule.size();
				List<ActionDataObject> allActionForThisRule = af.findActionByRuleUniqueId(rdo.getUniqueId());
				count += allActionForThisRule.size();
			}
		}
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		List<BricksHistoValueDataObject> histoList = bhvf.findHistoryDataByBrickUniqueId(brickUniId);
		count += histoList.size();
		logger.info("<---- countDataBelongingToThisBrick("+brickUniId+") count= "+count);
		return count;
	}

	/**
	 * @param techId
	 */
	private void markSensorAsSelected(String techId, HttpSession session) {
		
		// Selects the entry whose tech id equals techId and clears every other entry in the
		// session sensor list, changing the list objects in place so the page sees the selection.
		// The list must already be in the session; obtainSensorAddresses puts it there earlier in
		// doGet. If several entries share the id, all are selected; if none does, it throws.
		ArrayList<BricksDataObjectSelected> bricksList = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPManageDataMigration.bricksList");
		boolean found=false;
		for (int k=0;k<bricksList.size();k++)
		{
			BricksDataObjectSelected obj = bricksList.get(k);
			if (obj.getUniqueId().equals(techId)) {
				obj.setSelected(true);
				found=true;
			}
			else {
				obj.setSelected(false);
			}
		}
		if (!found) {
			throw new DataInconsistentRuntimeException("ERROR: DAT MIGRATIOn CAn NOT PROCEED AS THE SENSOR with THE TECH ID ["
					+techId+"] CAN NOT BE FOUND - WAs ID DELETED IN THE MEANTIME - CHECK DB TABLE BRICKST");
		}
	}

	/**
	 * @param brickId
	 * @return true false
	 */
	private boolean existsSensorWithBrickId(String brickId) {
		// True when at least one brick has this brick unique id. A null result from the facade
		// counts as none.
		boolean retVal = false;
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> result = bf.findBrickByBrickUniqueId(brickId);
		if (result == null || result.size() == 0 ){
			retVal = false;
		}
		else{
			retVal = true;
		}
		return retVal;
	}

	/**
	 * @param session
	 */
	private void setBackToStageOne(HttpSession session, boolean hasChanged) {
		// Called after step3ExecuteMigration. When hasChanged is set, it repeats the reset to step
		// 1 that the method already made.
		if (hasChanged){
			session.setAttribute("DATA_MIG_STEP","1");
		}
		else {
			// the migration ran: the same choice sent again is a new choice, counted first, not run a second time
			session.removeAttribute("JSPManageDataMigration.lasTmigrationtype");
		}
	}

	/**
	 * @return
	 */
	private List<JSPBricksSelectDataObject> obtainRadioAddresses() {
		// Builds the distinct radio addresses from all brick unique ids of the form radio_port,
		// keeping the order in which each radio first appears. Example: ids R1_P1, R1_P2 and R2_P1
		// give R1, then R2.
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksList = bf.findAllBricks() ;
		ArrayList<JSPBricksSelectDataObject> returnVals = new ArrayList<JSPBricksSelectDataObject>();
		for (int i=0;i<bricksList.size();i++)
		{
			BricksDataObject bdo = bricksList.get(i);
			String fullradioname=bdo.getBrickuniqueid();
			StringTokenizer st = new StringTokenizer(fullradioname,"_");
			// StringTokenizer drops empty tokens, so R1__P1 still gives two tokens. R1_P1_X gives
			// three and throws, which fails the whole page.
			if (st.countTokens()==2)
			{
				String radio = st.nextToken();
				radio=radio.trim();
				boolean foundInResList=false;
				// Linear duplicate check against the radios already collected, comparing the
				// trimmed radio text exactly.
				for (int j=0;j<returnVals.size();j++)
				{
					String radioaddr = returnVals.get(j).getRadioId();
					if (radioaddr.equals(radio))
					{
						foundInResList=true;
						break;
					}
				}
				if (!foundInResList)
				{
					returnVals.add(new JSPBricksSelectDataObject(radio));
				}
			}
			else
			{
				logger.error("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK ["+bdo+"]");
				throw new RuntimeException("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK ["+bdo+"]");
			}
			
		}
		return returnVals;
	}

	/**
	 * @return
	 */
	private ArrayList<BricksDataObjectSelected> obtainSensorAddresses(HttpSession session) {
		
		// Rebuilds the selectable sensor list from all bricks with status 1 or 0, skipping status
		// -1 and throwing on any other status. Before that, it remembers the tech id of the last
		// selected entry in the previous session list.
		String selectedBrickID="";
		ArrayList<BricksDataObjectSelected> bricksListOfSession = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPManageDataMigration.bricksList");
		
		if (bricksListOfSession != null )
		{
			for (int o=0; o <bricksListOfSession.size();o++)
			{
				BricksDataObjectSelected theOne = bricksListOfSession.get(o);
				if (theOne.isSelected()) selectedBrickID=theOne.getUniqueId();
			}	
		}
		
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksList = bf.findAllBricks() ;
		ArrayList<BricksDataObjectSelected> returnVals = new ArrayList<BricksDataObjectSelected>();
		for (int i=0;i<bricksList.size();i++)
		{
			BricksDataObject bdo = bricksList.get(i);
			// TODO put also xbee bricks here
			if (bdo.getStatus() == 1 || bdo.getStatus() == 0) {
				returnVals.add(new BricksDataObjectSelected(bdo));
			}
			else if (bdo.getStatus() != -1) {
				throw new DataInconsistentRuntimeException("ERROR: THe Brick with tech id ["+bdo.getUniqueId()+
						"] HAS THE STATUS ["+bdo.getStatus()+"] WHICH IS NOT SUPPORTED. -1, -, 1 are supported.");
			}
		}
		// A new or different list replaces the session list and loses the earlier selection. An
		// equal list is kept, so its entries and the selection set by markSensorAsSelected survive
		// between requests. Equality is ArrayList.equals, so it depends on element equality and on
		// order.
		if (  bricksListOfSession == null 
			|| !bricksListOfSession.equals(returnVals)) {
					bricksListOfSession = returnVals ;
					session.setAttribute("JSPManageDataMigration.bricksList", returnVals);
		}
		else{
			// keep the previous list and restore the earlier selection
			for (int o=0; o <bricksListOfSession.size();o++)
			{
				BricksDataObjectSelected theOne = bricksListOfSession.get(o);
				if (theOne.getUniqueId().equals(selectedBrickID) ){
					theOne.setSelected(true);
					break;
				}
			}
		}
		return bricksListOfSession;
		
	}

	/**
	 * @param radioAddr
	 */
	private ArrayList<BricksDataObject> returnBricksContainingRadioId(String radioAddr) {
		// Plain substring match against every brick unique id, with no wildcards. R1 therefore
		// also matches R10_P1 and X_R1.
		logger.info("---> returnBricksContainingRadioId("+radioAddr+")");
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksListRaw = bf.findAllBricks() ;
		ArrayList<BricksDataObject> bricksListWithAddr = new ArrayList<BricksDataObject>();
		for (int i=0;i<bricksListRaw.size();i++)
		{
			BricksDataObject bdo = bricksListRaw.get(i);
			String fullradioname=bdo.getBrickuniqueid();
			if (fullradioname.contains(radioAddr))
			{
				bricksListWithAddr.add(bdo);
			}
		}
		logger.info("<--- returnBricksContainingRadioId("+radioAddr+")");
		return bricksListWithAddr;
	}

	
	private long countDataForRadio(String radioAddrUS) {
		// Sums the value counts of every brick whose unique id contains the sanitized address, and
		// stores those bricks in sourceBbricksList as a side effect. Example: bricks R1_P1 with 4
		// values and R1_P2 with 6 values give 10.
		logger.info("---> countDataForRadio("+radioAddrUS+")");
		long totalvalCount=0;
		String radioAddr=sanitizeID(radioAddrUS);
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksListRaw = bf.findAllBricks() ;
		ArrayList<BricksDataObject> bricksListWithAddr = new ArrayList<BricksDataObject>();
		for (int i=0;i<bricksListRaw.size();i++)
		{
			BricksDataObject bdo = bricksListRaw.get(i);
			String fullradioname=bdo.getBrickuniqueid();
			if (fullradioname.contains(radioAddr))
			{
				bricksListWithAddr.add(bdo);
			}
		}
		setSourceBbricksList(bricksListWithAddr);
		logger.info("["+bricksListWithAddr.size()+"] WITH THE RADIO ADDRESS ["+radioAddr+"]");
		BricksValueFacade bvf = new BricksValueFacade();
		for (int i=0;i<bricksListWithAddr.size();i++)
		{
			BricksDataObject bdo=bricksListWithAddr.get(i);
			totalvalCount += bvf.findCountBrickValueByBrickUniqueID(bdo.getUniqueId());
		}
		logger.info("<--- countDataForRadio("+radioAddr+")");
		return totalvalCount;
	}

	/**
	 * @param sourceRadioAddr
	 * @return
	 */
	private String sanitizeID(String sourceRadioAddr) {
		// Removes every space, then any leading or trailing whitespace left, then every % and *.
		// For example, R1 %* becomes R1.
		String vetVal = "";
		String sourceRadioAddrWithoutSpace = sourceRadioAddr.replace(" ", "").trim();
		String sourceRadioAddrWithoutSpaceAndSQL = sourceRadioAddrWithoutSpace.replace("%", "").replace("*", "");
		vetVal = sourceRadioAddrWithoutSpaceAndSQL;
		return vetVal;
	}

	/**
	 * @param sourceRadioAddr
	 * @param targetRadioAddr
	 */
	private ArrayList<BricksDataObject> migrateRadioFromTo(String sourceRadioAddr, String targetRadioAddr) {
		// Renames all bricks of a source radio to a target radio that has no bricks yet. The
		// source is matched with the raw address. The target is searched twice, once sanitized and
		// once with only spaces removed, and differing result sizes throw. Example: a target of
		// R9% finds no raw match, but the sanitized R9 may find bricks, so the sizes differ and
		// nothing is migrated.
		logger.info("---> migrateRadioFromTo("+sourceRadioAddr+", "+targetRadioAddr+")");
		ArrayList<BricksDataObject>  retVal = new ArrayList<BricksDataObject>();
		ArrayList<BricksDataObject> source  = returnBricksContainingRadioId(sourceRadioAddr);
		// santization of ID necessary as strange % and other sql stuff comes from client
		String sourceRadioAddrSani=sanitizeID(sourceRadioAddr);
		
		String targetRadioAddrSani = sanitizeID(targetRadioAddr);
		ArrayList<BricksDataObject> targetListSani = returnBricksContainingRadioId(targetRadioAddrSani.replace(" ", ""));
		ArrayList<BricksDataObject> targetList = returnBricksContainingRadioId(targetRadioAddr.replace(" ", ""));
		
		if (targetListSani.size()!=targetList.size()){
			throw new RuntimeException("ERROR: SEARCHING FOR BRICKS BY BRICKUNIQUEID ["+targetRadioAddr+"] RETURNS DIFFERENT RESULT THAN BY SEARCHING WITH ["
					+targetListSani+"] - CHECK SANITATION OF SEARCH STRING AND RESULT SET BLANK SPACE % AND * ARE NOT ALLOWED IN THE NAME");
		}
		
		
		// Only a target with no matching brick is accepted; an existing target throws rather than
		// merging two radios.
		if (source.size()==0){
			throw new RuntimeException("ERROR: SOURCE BRICKS FOR BRICKUNIQUEID ["+sourceRadioAddr+"] DO NOT EXIST - NOTHING TO MIGRATE");
		}
		else if (targetListSani.size()==0)
		{
			// we target is a BRAND NEW ONE
			retVal = migrateRadioFromToBrandNew (sourceRadioAddrSani, targetRadioAddrSani);
		}
		else {
			throw new RuntimeException("ERROR: TARGET BRICKS FOR BRICKUNIQUEID ["+targetRadioAddr+"] EXIST ALREADY - NOTHING MIGRATED");
		}
		
		logger.info("<--- migrateRadioFromTo("+sourceRadioAddr+", "+targetRadioAddr+")");
		return retVal;
	}
	
	/**
	 * @param sourceRadioAddr
	 * @param targetRadioAddr
	 */
	private ArrayList<BricksDataObject> migrateRadioFromToBrandNew(String sourceRadioAddr, String targetRadioAddr) {
		// For each brick containing the source address, the address must start the id and be
		// followed by _, and the id is rebuilt as the target plus the remaining port part.
		// Example: source R1, target R9 and id R1_P2 give port _P2 and new id R9_P2, while id
		// R10_P2 gives port 0_P2 and throws. Each brick returned by updateBrick is collected in
		// the result.
		logger.info("---> migrateRadioFromToBrandNew("+sourceRadioAddr+", "+targetRadioAddr+")");
		ArrayList<BricksDataObject>  retVal = new ArrayList<BricksDataObject>();
		ArrayList<BricksDataObject> source  = returnBricksContainingRadioId(sourceRadioAddr);
		BricksFacade bf = new BricksFacade();
		for (int i=0;i<source.size();i++)
		{
			BricksDataObject sbdo=source.get(i);
			String id = sbdo.getBrickuniqueid();
			// TODO make sure we do not mix 
			// 000D6F000004A4C6_S100000000000000000  
			// 000D6F000004A4C6_S10000
			// 000D6F000004A4C6_S1000000
			// at there worst case older redundant sesonsordata are attached to a new radio station 
			int index = id.indexOf(sourceRadioAddr);
			// Position 0 is required. A match later in the id means the source text is part of
			// another radio's address or of a port.
			if (index == 0 )
			{
				String port = id.substring(sourceRadioAddr.length(),id.length());
				if (port.startsWith("_")){
					// TODO very important extremly critical position should be made a unittest for
					String newID=targetRadioAddr+port;
					BricksUpdateObject tbuo = new BricksUpdateObject(sbdo);
					tbuo.setBrickuniqueid(newID);
					// TODO HERE AN ALLOWING OF LARGER OR SMALLER IDS SHOULD BE MADE 
					// DESPITE THE FACT THAT LENGTH OF STRING SHOULD BE THE SAME 
					// UNDER NORMAL CIRCUMSTANCES 
					// BUT PEOPLE MAKE MISTAKES 
					if (sourceRadioAddr.length() !=targetRadioAddr.length() ){
						// A length difference only logs a warning; the rename still goes ahead.
						logger.warn("WARNING: THE NEW ID ["+targetRadioAddr+"] HAS NOT THE SAME LENGTH AS OLD ["+sourceRadioAddr+"]");
					}
					retVal.add(bf.updateBrick(tbuo));
				}
				else
				{
					throw new RuntimeException("ERROR: ["+id+"] DOES NOT CONTAIN _ TO SEPARATE RADIO ADDRESS FROM PORT"
											+" CHECK THIS BRICK ["+sbdo+"]");
				}
			}
			else if (index > 0) {
				throw new RuntimeException("ERROR: ["+sourceRadioAddr+"] SHOULD BE IN THE BEGINNING OF THE ID "
						+" BUT IS ON POS ["+index+"] OF["+sbdo+"]");
			
			}
			else {
				throw new RuntimeException("ERROR: ["+sourceRadioAddr+"] NOT CONTAINED IN ID OF ["+sbdo+"]");
			}
		}
		logger.info("<--- migrateRadioFromToBrandNew("+sourceRadioAddr+", "+targetRadioAddr+")");
		return retVal;
	
	}


	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		
	}
	
	/**
	 * @param request
	 * @return
	 */
	private boolean isActionDeleteBrickPortSensor(HttpServletRequest request) {
		// True only for the exact, case-sensitive action value DeleteThisBrickPortSensor.
		boolean retval=false;
		String action = request.getParameter("action");
		if (action != null && action.equals("DeleteThisBrickPortSensor")) {
			retval = true;
		}
		return retval;
	}

	/**
	 * @param request
	 * @return
	 */
	private boolean isFirstTime(HttpServletRequest request) {
		// First time means all five form parameters are absent. A parameter sent with an empty
		// value counts as present.
		boolean retval = false;
		String migrationtype = request.getParameter("migrationtype");
		String targetRadioAdress = request.getParameter("targetRadioAdress");
		String targetSensorAdress = request.getParameter("targetSensorAdress");
		String fromRadioAddres = request.getParameter("fromRadioAddres");
		String fromSensorAddres = request.getParameter("fromSensorAddres");
		if (migrationtype == null &&
			targetRadioAdress == null &&
			targetSensorAdress == null &&
			fromRadioAddres == null &&
			fromSensorAddres == null){
			retval=true;
		}
		return retval;
	}

	/**
	 * Bricks matched by the latest countDataForRadio call on this servlet instance, or null before
	 * any count.
	 */
	public ArrayList<BricksDataObject> getSourceBbricksList() {
		
		return sourceBbricksList;
	}

	public void setSourceBbricksList(
			ArrayList<BricksDataObject> bricksListWithAddrCount) {
		this.sourceBbricksList=bricksListWithAddrCount;
		
	}
	
	
	 private List<BricksDataObject> loadAllPushBricksToAppCtx() 
	    {
	    	// Stores the push bricks in the servlet context, which every session of the
	    	// application shares, and returns what it then reads back under the same key.
	    	BricksFacade bf   = new BricksFacade();
	    	List<BricksDataObject> allb  = bf.findAllPushBricks();
			getServletContext().setAttribute(VAL_PUSHBRICKS, allb);
			List<BricksDataObject> retval   = (List<BricksDataObject>)getServletContext().getAttribute(VAL_PUSHBRICKS);
			return retval;
	    }

}
