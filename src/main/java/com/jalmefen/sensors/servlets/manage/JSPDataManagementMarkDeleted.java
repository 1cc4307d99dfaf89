/*
 * Serves GET requests for the page that marks a brick as deleted by setting its status to -1,
 * without removing its data. A non-empty targetSensorAdress is matched exactly against each
 * brick's brickuniqueid. The match is updated through BricksFacade, and the JSP is told the
 * outcome through request flags. doGet also runs the same cascade delete as the deletion page when
 * the action asks for it. It then stores the selectable status 0 and 1 bricks and a combined
 * target list in the session and forwards to manage_data_mark_deleted.jsp. The marking runs before
 * those lists are read from the database.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPDataManagementMarkDeleted extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
	/**
	 * Session key for the time the page data was built.
	 */
	private static String VAL_NOW = "VAL_NOW";

	private static Logger logger =  Logger.getLogger(JSPDataManagementMarkDeleted.class);

	private ArrayList<BricksDataObject> sourceBbricksList = null;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.info("======>> @ JSPDataManagementMoveSensor PAGE doGet");

		super.doGet(request, response);
		// Only migrationtype and targetSensorAdress decide whether a form was submitted.
		boolean firstTime =  isFirstTime(request);

		String targetSensorAdress = "";

		// Unlike the deletion page, the cascade result here is only logged and never shown to the
		// JSP.
		if (isActionDeleteBrickPortSensor(request))
		{
			DeleteBrickDataTreeResultDataObject deleteCount = this.cascadeDeleteFromDB(request);
			logger.info("DELETE COUNT RESULT: " + deleteCount);
		}

		String action = request.getParameter("action");
		System.out.println(action);
		
		String uid = request.getParameter("brickUID");
		System.out.println(uid);
		
		if (!firstTime)
		{
			// Trimming lets " AB12_07 " match "AB12_07"; a blank value sets the not-valid flag
			// instead.
			targetSensorAdress = request.getParameter("targetSensorAdress");
			if (targetSensorAdress != null)
			{
				targetSensorAdress = targetSensorAdress.trim();
			}

			if (targetSensorAdress == null || targetSensorAdress.isEmpty())
			{
				request.setAttribute("dataDeleteInputNotValid", "yes");
			} else
			{
				System.out.println("targetSensorAdress " + targetSensorAdress);
				
				BricksFacade bf = new BricksFacade();
				List<BricksDataObject> allBricks = bf.findAllBricks();

				BricksDataObject foundTarg = null;
				
				// An exact, case-sensitive comparison takes the first match. Bricks of any status
				// are searched, so an already marked brick is marked again and still reported as
				// successful.
				for (int i = 0; i < allBricks.size(); i ++)
				{
					BricksDataObject aBrick = allBricks.get(i);
					
					if (aBrick.getBrickuniqueid().equals(targetSensorAdress))
					{
						 foundTarg = aBrick;
						 break;
					}
				}
				
				if (foundTarg == null)
				{
					// No brick has that id, so nothing is updated.
					request.setAttribute("dataDeleteInputNotValid", "yes");
				} else
				{
					// Runs before the lists below are built, so the marked brick is left out of
					// them in this same response.
					this.logicallyDelete(foundTarg);

					request.setAttribute("dataDeleteSucessful", "yes");
				}
			}
		} 

		String datastep = request.getParameter("datamigrationstep");


		HttpSession session = request.getSession(true);

		//----------------
		
		ArrayList<BricksDataObjectSelected> allsensors = obtainSensorAddresses(session);
		session.setAttribute("LIST_OF_ALL_BRICKS", allsensors);
		
		//----------------
		
		ArrayList<SensorValueDataObject> sensorsAsTarget = new ArrayList<SensorValueDataObject>(); 
		
		BricksFacade bf = new BricksFacade();
		// The target list holds active (status 1) bricks first, then inactive (status 0) ones;
		// marked bricks never appear.
		List<BricksDataObject> active = bf.findAllBricksWithStatus(1);

		for (int i = 0; i < active.size(); i ++)
		{
			BricksDataObject bdo = active.get(i);
			
				SensorValueDataObject targetListEntry = new SensorValueDataObject();
				targetListEntry.setTechid(bdo.getUniqueId());
				targetListEntry.setType(bdo.getBricktype());
				targetListEntry.setBrickid(bdo.getBrickuniqueid());
				targetListEntry.setDescription(bdo.getUserdescription());
				targetListEntry.setStatus("" + bdo.getStatus());
				sensorsAsTarget.add(targetListEntry);
		}

		List<BricksDataObject> inactive = bf.findAllBricksWithStatus(0);

		for (int i = 0; i < inactive.size(); i ++)
		{
			BricksDataObject bdo = inactive.get(i);
			
				SensorValueDataObject targetListEntry = new SensorValueDataObject();
				targetListEntry.setTechid(bdo.getUniqueId());
				targetListEntry.setType(bdo.getBricktype());
				targetListEntry.setBrickid(bdo.getBrickuniqueid());
				targetListEntry.setDescription(bdo.getUserdescription());
				targetListEntry.setStatus("" + bdo.getStatus());
				sensorsAsTarget.add(targetListEntry);
		}

			// Stored in the session, so it stays there until the next request replaces it.
			session.setAttribute("targetlist", sensorsAsTarget);

		boolean isStepTwo = false;
		
		if ("1".equalsIgnoreCase(datastep))
		{
			 isStepTwo = true;
		}
		
		Date date= new Date();
		Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);

		// Forward only after every session attribute the JSP reads has been set.
		RequestDispatcher dispatcher = request.getRequestDispatcher("manage_data_mark_deleted.jsp");
		dispatcher.forward(request, response);
		logger.info("<<====== @ JSPDataManagementMoveSensor PAGE doGet");
	}

	// marks the brick as deleted by setting its status to -1
	private long logicallyDelete(BricksDataObject to)
	{
		long retVal = 0;

		BricksFacade bf = new BricksFacade();
		
		// Copies the brick into an update object, so only the status is changed before it is
		// written back.
		BricksUpdateObject buo = new BricksUpdateObject(to);
		buo.setStatus(-1);
		bf.updateBrick(buo);
		
		return retVal;
	}



	/**
	 * Same resolution as on the deletion page: a tech-id match returns null without deleting, a
	 * brickuniqueid match deletes every matching brick, and nothing found also returns null.
	 */
	protected DeleteBrickDataTreeResultDataObject cascadeDeleteFromDB(HttpServletRequest request)
	{
		String brickUidToDelete = request.getParameter("deleteBrickUID");
		
		DeleteBrickDataTreeResultDataObject retVal = null;
		
		if (brickUidToDelete != null && !brickUidToDelete.isEmpty())
		{
			BricksFacade bff = new BricksFacade();
			BricksDataObject brickToDelete = bff.findBrickByUniqueId(brickUidToDelete);
			
			// a brick found by its tech id is only logged, not deleted
			if (brickToDelete != null)
			{
				for (int i = 0; i < 200; i ++)
				{
					logger.info("DELETE BYU TECH ID [" + brickUidToDelete + "]");
				}
				
				return retVal;
			}

			List<BricksDataObject> bricksToDeleteList = bff.findBrickByBrickUniqueId(brickUidToDelete);
						
			if (bricksToDeleteList == null || bricksToDeleteList.isEmpty())
			{
				return retVal;
			}
			
			if (bricksToDeleteList.size() == 1)
			{
				logger.info("DELETE BY BRICKUNIQUEID 1 FOUND  [" + brickUidToDelete + "]");
				
				TMORFacade tf = new TMORFacade();
				retVal = tf.deleteBrickDataTree(bricksToDeleteList.get(0).getUniqueId());
				
			} else
			{
				int found = bricksToDeleteList.size();
				retVal = new DeleteBrickDataTreeResultDataObject(0, 0, 0, 0, 0, 0);
				
				for (int z = 0; z < bricksToDeleteList.size(); z++)
				{
					BricksDataObject toDel = bricksToDeleteList.get(z);
					
					for (int i = 0; i < 200; i ++)
					{
						logger.info("DELETE [" + toDel.getUniqueId() +"] BY BRICKUNIQUEID - FOUND  IN TOTAL [" + found + "]");
					}
					TMORFacade tf = new TMORFacade();
					retVal = retVal.plus(tf.deleteBrickDataTree(toDel.getUniqueId()));
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Uses its own session key, so this page's selection is kept apart from the deletion page's
	 * list. The returned list object is the one stored in the session.
	 */
	private ArrayList<BricksDataObjectSelected> obtainSensorAddresses(HttpSession session)
	{

		String selectedBrickID = "";
		ArrayList<BricksDataObjectSelected> bricksListOfSession = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPDataManagementMarkDeleted.bricksList");
		
		if (bricksListOfSession != null)
		{
			for (int o = 0; o <bricksListOfSession.size(); o ++)
			{
				BricksDataObjectSelected theOne = bricksListOfSession.get(o);
				
				if (theOne.isSelected())
				{
					selectedBrickID = theOne.getUniqueId();
				}
			}
		}

		BricksFacade bf = new BricksFacade();
        List<BricksDataObject> bricksList = bf.findAllBricks();
		ArrayList<BricksDataObjectSelected> returnVals = new ArrayList<BricksDataObjectSelected>();
		BricksDataObject bdo = null;

		// keep the active and inactive bricks
		for (int i = 0; i < bricksList.size(); i ++)
		{
			bdo = bricksList.get(i);

			// Any status other than 1, 0 or -1 aborts the request.
			if (bdo.getStatus() != 1 && bdo.getStatus() != 0 )
			{
				if (bdo.getStatus() == -1){;} // skip it as it is deleted
				else
					throw new DataInconsistentRuntimeException("ERROR: THe Brick with tech id [" + bdo.getUniqueId() + "] HAS THE STATUS [" + bdo.getStatus() + "] WHICH IS NOT SUPPORTED. -1, -, 1 are supported.");
			} else
			{
				returnVals.add(new BricksDataObjectSelected(bdo));
			}
		}

		// now check if the list had changed and if not do not change the existing list
		if (bricksListOfSession != null && bricksListOfSession.equals(returnVals))
		{
			for (int o = 0; o <bricksListOfSession.size(); o ++)
			{
				BricksDataObjectSelected theOne = bricksListOfSession.get(o);
				if (theOne.getUniqueId().equals(selectedBrickID))
				{
					theOne.setSelected(true);
					break;
				}
			}
		} else
		{
			bricksListOfSession = returnVals;
			session.setAttribute("JSPDataManagementMarkDeleted.bricksList", returnVals);
		}

		return bricksListOfSession;
		
	}

	/**
	 * POST requests get an empty response.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}


	private boolean isActionDeleteBrickPortSensor(HttpServletRequest request)
	{
		boolean retval = false;
		
		String action = request.getParameter("action");
		
		if (action != null && action.equals("DeleteThisBrickPortSensor"))
		{
			retval = true;
		}
		
		return retval;
	}

	private boolean isFirstTime(HttpServletRequest request)
	{
		boolean retval = false;
		
		String migrationtype = request.getParameter("migrationtype");
		String targetSensorAdress = request.getParameter("targetSensorAdress");

		if (migrationtype == null && targetSensorAdress == null)
		{
			retval = true;
		}
		
		return retval;
	}


	/**
	 * Plain accessor for sourceBbricksList, which doGet does not use.
	 */
	public ArrayList<BricksDataObject> getSourceBbricksList() {
		return sourceBbricksList;
	}


	public void setSourceBbricksList(ArrayList<BricksDataObject> bricksListWithAddrCount) {
		this.sourceBbricksList = bricksListWithAddrCount;
	}
}
