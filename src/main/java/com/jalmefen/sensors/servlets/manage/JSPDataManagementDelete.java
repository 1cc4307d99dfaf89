/*
 * Serves GET requests for the data-deletion page, optionally cascade-deleting one brick's data
 * tree before building the page's lists. When the action parameter asks for it,
 * cascadeDeleteFromDB resolves the deleteBrickUID parameter to bricks and calls TMORFacade for
 * each one. doGet then puts three lists in the session: the distinct radio prefixes of all brick
 * ids, the active and inactive bricks with the user's earlier selection kept, and the bricks
 * marked deleted (status -1). It then forwards to manage_data_delete.jsp. The deletion runs before
 * any list is read, and doPost writes nothing.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.TMORFacade;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;
import com.jalmefen.util.global.dto.JSPBricksSelectDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPDataManagementDelete extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
	/**
	 * Session key under which doGet stores the time the page data was built.
	 */
	private static String VAL_NOW = "VAL_NOW";

	private static Logger logger =  Logger.getLogger(JSPDataManagementDelete.class);

	/**
	 * Touched only through the accessors at the end of the class; doGet neither reads nor sets it.
	 */
	private ArrayList<BricksDataObject> sourceBbricksList = null;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		logger.info("======>> @ JSPDataManagementDelete PAGE doGet");

		super.doGet(request, response);
		// True only when none of the five form parameters is present, i.e. the page is opened
		// without a submitted form.
		boolean firstTime =  isFirstTime(request);

		String migrationtype = "";

		// A cascade delete runs only for action=DeleteThisBrickPortSensor; the count attributes
		// reach the JSP only when something matched, since a null result means nothing was
		// deleted.
		if (isActionDeleteBrickPortSensor(request))
		{
			DeleteBrickDataTreeResultDataObject deleteCount = this.cascadeDeleteFromDB(request);
			if (deleteCount != null)
			{
				request.setAttribute("displayDataDeleteCount", "yes");
				request.setAttribute("deleteCount", "" + deleteCount.getTotal());
			}
			// Logs "null" when no brick matched or the parameter was missing.
			logger.info("DELETE COUNT RESULT: " + deleteCount);
		}

		if (!firstTime)
		{
			migrationtype = request.getParameter("migrationtype");
			
			// The session copy is rewritten when the value changed or is absent; storing null
			// removes the attribute under the servlet API.
			if (migrationtype == null || !migrationtype.equals(request.getSession(true).getAttribute("JSPDataManagementDelete.lasTmigrationtype")) )
			{
				request.getSession(true).setAttribute("JSPDataManagementDelete.lasTmigrationtype", migrationtype);
			}
		}

		HttpSession session = request.getSession(true);

		// Rebuilt on every request; a brick id without exactly two "_"-separated parts throws
		// here, so the page fails before it is forwarded.
		List<JSPBricksSelectDataObject> bricksList = obtainRadioAddresses();
		session.setAttribute("LIST_FROM_RADIO_ADDRESS", bricksList);
		
		ArrayList<BricksDataObjectSelected> allsensors = obtainSensorAddresses(session);
		session.setAttribute("LIST_OF_ALL_BRICKS", allsensors);
		
		BricksFacade bf = new BricksFacade();
		// Status -1 is the marked-deleted state that obtainSensorAddresses skips.
		List<BricksDataObject> toDelete = bf.findAllBricksWithStatus(-1);

		
		ArrayList<SensorValueDataObject> sensorsStatusDeleted = new ArrayList<SensorValueDataObject>();

		for (int i = 0; i < toDelete.size(); i ++)
		{
			BricksDataObject bdo = toDelete.get(i);
			// list the bricks that are marked as deleted
			SensorValueDataObject toFinallyDelete = new SensorValueDataObject();
			toFinallyDelete.setTechid(bdo.getUniqueId());
			toFinallyDelete.setType(bdo.getBricktype());
			toFinallyDelete.setBrickid(bdo.getBrickuniqueid());
			toFinallyDelete.setDescription(bdo.getUserdescription());
			toFinallyDelete.setStatus("" + bdo.getStatus());
			sensorsStatusDeleted.add(toFinallyDelete);
		}
		session.setAttribute("deletedbrickssensorlist", sensorsStatusDeleted);


		Date date= new Date();
		Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(VAL_NOW, now);

		// Forward only after every session attribute the JSP reads has been set.
		RequestDispatcher dispatcher = request.getRequestDispatcher("manage_data_delete.jsp");
		dispatcher.forward(request, response);
		logger.info("<<====== @ JSPDataManagementDelete PAGE doGet");
	}


	/**
	 * Resolves deleteBrickUID first as a tech id and then as a brickuniqueid, which may match
	 * several bricks. It returns null when the parameter is missing or empty, when it matches a
	 * tech id, or when no brick matches.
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
			
			// A single match returns the facade's result for that brick directly.
			if (bricksToDeleteList.size() == 1)
			{
				logger.info("DELETE BY BRICKUNIQUEID 1 FOUND  [" + brickUidToDelete + "]");
				
				TMORFacade tf = new TMORFacade();
				retVal = tf.deleteBrickDataTree(bricksToDeleteList.get(0).getUniqueId());
				
			} else
			{
				int found = bricksToDeleteList.size();
				// Starts from an all-zero result and folds each brick's result into it with plus,
				// so the returned object covers every matched brick.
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
	
	// returns the distinct radio addresses of all bricks in the database. THIS IS THE LIST THAT WILL BE SHOWN
	// IF A BRICKUNIQUEID HAS THE WRONG FORMAT AN EXCEPTION IS THROWN
	private List<JSPBricksSelectDataObject> obtainRadioAddresses()
	{

		BricksFacade bf = new BricksFacade();
        List<BricksDataObject> bricksList = bf.findAllBricks();
		ArrayList<JSPBricksSelectDataObject> returnVals = new ArrayList<JSPBricksSelectDataObject>();
		BricksDataObject bdo = null;

		// collect each radio address once
		for (int i = 0; i < bricksList.size(); i ++)
		{
			bdo = bricksList.get(i);
			
			String fullradioname = bdo.getBrickuniqueid();

			// StringTokenizer drops empty tokens, so "AB12_07" gives "AB12" and "07", "AB12__07"
			// also gives two tokens, and "_07" gives only one token and throws.
			StringTokenizer st = new StringTokenizer(fullradioname, "_");
			
			// sanity
			if ( st.countTokens() != 2)
			{
				logger.error("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK [" + bdo + "]");
				
				throw new RuntimeException("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK [" + bdo + "]");
			}

			String radio = st.nextToken().trim();

			boolean foundInResList = false;

			// A linear search keeps the first occurrence of each radio prefix, in the order the
			// facade returned the bricks.
			for (int j = 0; j < returnVals.size(); j ++)
			{
				JSPBricksSelectDataObject jbddo = returnVals.get(j);
				String radioaddr = jbddo.getRadioId();
				if (radioaddr.equals(radio))
				{
					foundInResList = true;
					break;
				}
			}

			if (!foundInResList)
			{
				JSPBricksSelectDataObject searchObj = new JSPBricksSelectDataObject(radio);
				returnVals.add(searchObj);
			}
		}


		return returnVals;
		
	}
	
	/**
	 * Returns the session's list of status 0 and 1 bricks, reusing the old list when it is
	 * unchanged so the user's selection survives a reload. If several entries are selected, the
	 * last one in the list wins.
	 */
	private ArrayList<BricksDataObjectSelected> obtainSensorAddresses(HttpSession session)
	{

		String selectedBrickID = "";
		ArrayList<BricksDataObjectSelected> bricksListOfSession = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPDataManagementDelete.bricksList");
		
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

			// Status 1 and 0 are kept, -1 is skipped, and any other value aborts the whole request
			// with an exception.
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
			// Equality depends on BricksDataObjectSelected.equals; on a match the old list object
			// stays, and the remembered id is marked again.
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
			// A changed brick set replaces the list, and every selection is lost.
			bricksListOfSession = returnVals;
			session.setAttribute("JSPDataManagementDelete.bricksList", returnVals);
		}

		// The same object stays under the session key, so the caller's LIST_OF_ALL_BRICKS
		// attribute shares it.
		return bricksListOfSession;
		
	}

	/**
	 * POST requests get an empty response; all the page's work is in doGet.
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
		String targetRadioAdress = request.getParameter("targetRadioAdress");
		String targetSensorAdress = request.getParameter("targetSensorAdress");
		String fromRadioAddres = request.getParameter("fromRadioAddres");
		String fromSensorAddres = request.getParameter("fromSensorAddres");

		if (migrationtype == null && targetRadioAdress == null && targetSensorAdress == null && fromRadioAddres == null && fromSensorAddres == null)
		{
			retval = true;
		}
		
		return retval;
	}


	/**
	 * Plain accessor for sourceBbricksList.
	 */
	public ArrayList<BricksDataObject> getSourceBbricksList() {
		return sourceBbricksList;
	}


	public void setSourceBbricksList(ArrayList<BricksDataObject> bricksListWithAddrCount) {
		this.sourceBbricksList = bricksListWithAddrCount;
	}
}
