/*
 * Serves the sensor data-move management page on GET. A request may first cascade-delete the data
 * tree of a brick. When both source and target addresses are sent, it moves current and historical
 * values from one brick to another brick of the same type. It then fills the session with brick
 * lists and a timestamp and forwards to the JSP. Results reach the page as request attributes, and
 * obtainSensorAddresses keeps a per-session brick list so a selection survives a reload while the
 * set of bricks stays equal.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.blueline.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class JSPDataManagementMoveSensor extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
	/**
	 * Session key under which doGet stores the time at which the page data was built.
	 */
	private static String VAL_NOW = "VAL_NOW";
	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(JSPDataManagementMoveSensor.class);
	
	private ArrayList<BricksDataObject> sourceBbricksList = null;




	/**
	 * Steps run in a fixed order: optional delete, optional move, then list building and forward.
	 * Because of that order, the lists shown already reflect any brick deleted or data moved in
	 * the same request.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ JSPDataManagementMoveSensor PAGE doGet");		
		super.doGet(request, response);		
		// False as soon as any migration parameter is present, even with an empty value.
		boolean firstTime = isFirstTime(request);
		String targetSensorAdress = "";
		String fromSensorAddres = "";

		// Runs before the lists are read below, so a deleted brick no longer appears on the page
		// returned by this request.
		if (isActionDeleteBrickPortSensor(request)){
			DeleteBrickDataTreeResultDataObject deleteCount = cascadeDeleteFromDB(request);
			logger.info("DELETE COUNT RESULT: "+deleteCount);
		}

		String action = request.getParameter("action");
		System.out.println(action);
		
		String uid = request.getParameter("brickUID");
		System.out.println(uid);
		
		if (!firstTime){

			targetSensorAdress = request.getParameter("targetSensorAdress");
			if (targetSensorAdress != null) targetSensorAdress = targetSensorAdress.trim();
			fromSensorAddres = request.getParameter("fromSensorAddres");
			if (fromSensorAddres != null) fromSensorAddres = fromSensorAddres.trim();
			
				// Both addresses must be non-empty after trimming. Otherwise the page only gets
				// dataMigrationInputNotValid and nothing is looked up.
				if (targetSensorAdress != null && !targetSensorAdress.isEmpty() && 
						fromSensorAddres != null && !fromSensorAddres.isEmpty()){
					System.out.println("targetSensorAdress "+targetSensorAdress);
					System.out.println("fromSensorAddres "+fromSensorAddres);				
	
					BricksFacade bf = new BricksFacade();
					List<BricksDataObject> allBricks = bf.findAllBricks();
					
					// The source is matched against the technical unique id, and the first match
					// wins. For example, fromSensorAddres "42" selects the brick whose
					// getUniqueId() is "42".
					BricksDataObject foundFrom = null;
					for (int i = 0; i < allBricks.size(); i++) {
						BricksDataObject aBrick = allBricks.get(i);
						if (aBrick.getUniqueId().equals(fromSensorAddres)){
							foundFrom = aBrick;
							break;
						}
					}
					
					// Unlike the source, the target is matched against brickuniqueid rather than
					// the technical unique id.
					BricksDataObject foundTarg = null;
					for (int i = 0; i < allBricks.size(); i++) {
						BricksDataObject aBrick = allBricks.get(i);
						if (aBrick.getBrickuniqueid().equals(targetSensorAdress)){
							foundTarg = aBrick;
							break;
						}
					}
					
					if (foundFrom != null && foundTarg != null){
						
						// Both addresses resolved to the same technical brick, so no data is
						// moved.
						if (foundFrom.getUniqueId().equals(foundTarg.getUniqueId())){
							request.setAttribute("dataMigrationSameTargetAndSource", "yes");
						}else{
	
							// Values are only moved between bricks of equal type. A type mismatch
							// reports "no" and leaves all data untouched.
							if (foundFrom.getBricktype().equals(foundTarg.getBricktype())){
								moveDataFromTo(foundFrom, foundTarg);
								request.setAttribute("dataMigrationSucessful", "yes");
							}else{
								request.setAttribute("dataMigrationSucessful", "no");
							}
	
						}
						
					}else{
						// Reached when either lookup found no brick.
						request.setAttribute("dataMigrationNotFound", "yes");
					}
					
				}else{
					request.setAttribute("dataMigrationInputNotValid", "yes");
				}
				
		}

		String datastep = request.getParameter("datamigrationstep");
		// Passing true creates a session if none exists, so the session attributes below can
		// always be set.
		HttpSession session = request.getSession(true);
		ArrayList<BricksDataObjectSelected> allsensors = obtainSensorAddresses(session);
		session.setAttribute( "LIST_OF_ALL_BRICKS", allsensors );
		
		BricksFacade bf = new BricksFacade();
		// Status 1 bricks are added before status 0 bricks, so the target list shows active bricks
		// first. Bricks with any other status are not fetched.
		List<BricksDataObject> active = bf.findAllBricksWithStatus(1);
		ArrayList<SensorValueDataObject> sensorsAsTarget = new ArrayList<SensorValueDataObject>();
		for (int i = 0; i < active.size(); i++) {
			BricksDataObject bdo = active.get(i);

			SensorValueDataObject targetListEntry = new SensorValueDataObject();	
			targetListEntry.setTechid( bdo.getUniqueId() );
			targetListEntry.setType( bdo.getBricktype() );
			targetListEntry.setBrickid( bdo.getBrickuniqueid() );
			targetListEntry.setDescription( bdo.getUserdescription() );
			// The numeric status becomes text, for example 1 becomes "1".
			targetListEntry.setStatus("" + bdo.getStatus());
			sensorsAsTarget.add(targetListEntry);
			
		}
		
		List<BricksDataObject> inactive = bf.findAllBricksWithStatus(0);
		for (int i = 0; i < inactive.size(); i++) {
			BricksDataObject bdo = inactive.get(i);

			SensorValueDataObject targetListEntry = new SensorValueDataObject();	
			targetListEntry.setTechid( bdo.getUniqueId() );
			targetListEntry.setType( bdo.getBricktype() );
			targetListEntry.setBrickid( bdo.getBrickuniqueid() );
			targetListEntry.setDescription( bdo.getUserdescription() );
			targetListEntry.setStatus("" + bdo.getStatus());
			sensorsAsTarget.add(targetListEntry);
			
		}		
		
		session.setAttribute( "targetlist", sensorsAsTarget );

		if ("1".equalsIgnoreCase(datastep)){
			
		}

		Date date = new Date();
		Timestamp now =  new Timestamp( date.getTime() );
		session.setAttribute( VAL_NOW, now );
		
		// Forwards only after every session attribute is set, because the JSP reads them.
		request.getRequestDispatcher("manage_data_move_sensor.jsp").forward(request, response);	

		logger.info("<<====== @ JSPDataManagementMoveSensor PAGE doGet");		
		return;
	}



























	/**
	 * Moves the current values first and then the historical values, each keyed by the technical
	 * unique ids of the two bricks.
	 */
	private long moveDataFromTo(BricksDataObject from, BricksDataObject to) {

		long retVal = 0;
		
		BricksValueFacade bvf = new BricksValueFacade();
		bvf.moveAllBrickValueFromBRickTo( from.getUniqueId(), to.getUniqueId() );

		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		bhvf.moveAllBrickHistoValueFromBrickTo( from.getUniqueId(), to.getUniqueId() );
		
		return retVal;
	}



	/**
	 * Reads deleteBrickUID. A missing or empty value returns null without touching the database.
	 */
	protected DeleteBrickDataTreeResultDataObject cascadeDeleteFromDB(HttpServletRequest request)  {

		String brickUidToDelete = request.getParameter("deleteBrickUID");
		DeleteBrickDataTreeResultDataObject retVal = null;

		if (brickUidToDelete != null && !brickUidToDelete.isEmpty()){

			BricksFacade bff = new BricksFacade();
			BricksDataObject brickToDelete = bff.findBrickByUniqueId(brickUidToDelete);
			// A match on the technical unique id returns here with null, so the brickuniqueid
			// lookup below only runs when no brick has that technical id.
			if (brickToDelete != null){
				for (int i = 0; i < 200; i++) {
					logger.info("DELETE BYU TECH ID [" + brickUidToDelete + "]");
				}

				return retVal;
			}

		
			List<BricksDataObject> bricksToDeleteList = bff.findBrickByBrickUniqueId(brickUidToDelete);
			if (bricksToDeleteList != null && !bricksToDeleteList.isEmpty()){
				// With exactly one brick sharing this brickuniqueid, the facade result is returned
				// directly.
				if (bricksToDeleteList.size() == 1) {
					logger.info("DELETE BY BRICKUNIQUEID 1 FOUND  [" + brickUidToDelete + "]");
					TMORFacade tf = new TMORFacade();
					retVal = tf.deleteBrickDataTree(bricksToDeleteList.get(0).getUniqueId());
				} else {

					int found = bricksToDeleteList.size();
					// With several matches, the counts start at zero and each deletion's result is
					// added through plus. The caller therefore gets totals over all deleted trees.
					retVal = new DeleteBrickDataTreeResultDataObject(0, 0, 0, 0, 0, 0);
					
					for (int z = 0; z < bricksToDeleteList.size(); z++) {
						BricksDataObject toDel = bricksToDeleteList.get(z);
						for (int i = 0; i < 200; i++) {
							logger.info("DELETE [" + toDel.getUniqueId() + "] BY BRICKUNIQUEID - FOUND  IN TOTAL ["+found+"]");
						}
						TMORFacade tf = new TMORFacade();
						retVal = retVal.plus(tf.deleteBrickDataTree(toDel.getUniqueId()));
					}

				}
			}
			
		}		
		
		return retVal;
	}


	/**
	 * Rebuilds the list of visible bricks (status 1 or 0) from the database. It keeps the previous
	 * session list object when it is unchanged, so the earlier selection can be restored.
	 */
	private ArrayList<BricksDataObjectSelected> obtainSensorAddresses(HttpSession session){
		
		String selectedBrickID = "";
		ArrayList<BricksDataObjectSelected> bricksListOfSession = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPDataManagementMoveSensor.bricksList");
		if (bricksListOfSession != null){
			// If several entries are marked selected, the last one in list order is remembered.
			for (int o = 0; o < bricksListOfSession.size(); o++) {
				BricksDataObjectSelected theOne = bricksListOfSession.get(o);
				if (theOne.isSelected()){
					selectedBrickID = theOne.getUniqueId();
				}
			}
		}
		
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksList = bf.findAllBricks();

		ArrayList<BricksDataObjectSelected> returnVals = new ArrayList<BricksDataObjectSelected>();
		for (int i = 0; i < bricksList.size(); i++) {
			BricksDataObject bdo = bricksList.get(i);
			// Status 1 and 0 are listed and -1 is skipped. Any other status aborts the whole
			// request with DataInconsistentRuntimeException.
			if ( bdo.getStatus() == 1  || bdo.getStatus() == 0 ){
				returnVals.add( new BricksDataObjectSelected( bdo ) );
			}else if (bdo.getStatus() == -1 ){ // INVISIBLE
			} else {
				throw new DataInconsistentRuntimeException("ERROR: THe Brick with tech id ["+bdo.getUniqueId()+"] HAS THE STATUS ["+bdo.getStatus()+"] WHICH IS NOT SUPPORTED. -1, -, 1 are supported."); 
			}
		}	

		
		// ArrayList.equals compares element by element and in order, using
		// BricksDataObjectSelected.equals. When equal, the old session objects are reused and the
		// remembered brick is marked selected again. Otherwise the fresh list replaces them and
		// the earlier selection is lost.
		if ( bricksListOfSession != null && bricksListOfSession.equals(returnVals) ){
			for (int o = 0; o < bricksListOfSession.size(); o++) {
				BricksDataObjectSelected theOne = bricksListOfSession.get(o);
				if (theOne.getUniqueId().equals(selectedBrickID)){
					theOne.setSelected(true);
					break;
				}
			}
		}else{
			bricksListOfSession = returnVals;	 
			session.setAttribute("JSPDataManagementMoveSensor.bricksList", returnVals);
		}
		
		
		return bricksListOfSession;
	}


	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		return;
	}



	/**
	 * Matches only the exact, case-sensitive action value DeleteThisBrickPortSensor.
	 */
	private boolean isActionDeleteBrickPortSensor(HttpServletRequest request){
		boolean retval = false;
		String action = request.getParameter("action");
		if (action != null){
			if (action.equals("DeleteThisBrickPortSensor")){
				retval = true;
			}
		}
		return retval;
	}

	
	/**
	 * True only when all five parameters are absent. A form submitted with blank fields is not a
	 * first visit, so it ends in dataMigrationInputNotValid.
	 */
	private boolean isFirstTime(HttpServletRequest request){

		boolean retval = false;
		String migrationtype = request.getParameter("migrationtype");
		String targetRadioAdress = request.getParameter("targetRadioAdress");
		String targetSensorAdress = request.getParameter("targetSensorAdress");
		String fromRadioAddres = request.getParameter("fromRadioAddres");
		String fromSensorAddres = request.getParameter("fromSensorAddres");
		if (	migrationtype == null &&
				targetRadioAdress == null &&
				targetSensorAdress == null &&
				fromRadioAddres == null &&
				fromSensorAddres == null )
		{
			retval = true;
		}
		return retval;
	}



	public ArrayList<BricksDataObject> getSourceBbricksList() {
		return sourceBbricksList;
	}


	public void setSourceBbricksList(ArrayList<BricksDataObject> bricksListWithAddrCount) {
		this.sourceBbricksList = bricksListWithAddrCount;
	}


}
