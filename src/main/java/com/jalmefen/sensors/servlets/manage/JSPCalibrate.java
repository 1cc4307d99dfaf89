/*
 * Runs a multi-step wizard for calibrating temperature sensors, keeping the pickable bricks and
 * the calibration under construction in the HTTP session as "JSPCalibrate.allBricksForSelection"
 * and "JSPCalibrate.cdo". doGet runs when no processStep is sent: it resyncs the brick list with
 * the database and resets the calibration object. It then lets each step helper write the request
 * attributes that tell calibrate.jsp which step to show, and lists the compressed upload pictures.
 * doPost serves AJAX commands: it toggles a brick's selection, records the user's choices for
 * review, persists the calibration, regenerates chart JSON and stops a calibration. Both handlers
 * create the session attributes when missing and end by forwarding to calibrate.jsp.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.businesslogic.PrepareCalibrateView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet for the calibration page of the temperature sensors
 */
public class JSPCalibrate extends JSPAbstractTMOR 
{
	private static final long	serialVersionUID	= 1L;
	private static Logger logger = Logger.getLogger(JSPCalibrate.class);
	
	 /**
     * Default constructor. 
     */
    public JSPCalibrate() 
    {
    	super();
    }

	/**
	 * Brings the session's brick list in line with the database's TEMPERATURE sensors, in place,
	 * matching entries by getUniqueId. Because the list passed in is the session object itself,
	 * the changes persist across requests without another setAttribute.
	 */
	private void addNewlyAddedBrickstToList(ArrayList<BricksDataObjectSelected> allBricksForSelection) 
	{
		//TODO - THE BRICKS FOR CALIBRATION ARE ONLY CHANGED WHEN THE PROCESS STEP IS EMPTY - MEANING A NEW REQUEST FROM THE OUT SIDE HAS COME
    	//BECAUSE IF WE HAVE A PROCESS STEP IN THE REQUEST, THE SELECTION WILL CHANGE ITS STATE
		
		//CHECK IF THERE WERE NEW BRICKS REGISTERD
    	PrepareBricksView pbv = new PrepareBricksView();
    	// The cast requires the runtime list returned by listAllSensorsOfType to be an ArrayList,
    	// otherwise a ClassCastException is thrown here.
    	ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllSensorsOfType("TEMPERATURE");
    	// ArrayList.equals compares element by element with the local element's equals, so the
    	// early return only happens when both lists have the same size and every pair matches in
    	// order.
    	if(allBricksForSelection.equals(allbricks))
    	{
    		//THE SAME BRICKS - ALL WELL
    		return;
    	}
    	//ALL NOT THE SAME
    	else 
    	{
    		//THE SAME COUNT MAY STILL HOLD NEW, CHANGED AND REMOVED ONES
    		{
    			//READ THE DB LIST - AND FIND THE NEWLY ONES
    			for (int dbCount = 0; dbCount < allbricks.size(); dbCount++) 
    			{
    				// First pass: for each database brick, search the local list linearly by
    				// unique id. This is quadratic in the number of bricks.
    				boolean found = false;
    				BricksDataObject bdoDB = allbricks.get(dbCount);
					for (int lo = 0; lo < allBricksForSelection.size(); lo++)
					{
						BricksDataObjectSelected bdoLo = allBricksForSelection.get(lo);
						if(bdoLo.getUniqueId().equals(bdoDB.getUniqueId()))
						{
							//FOUND IT IN LOCAL OBJECT AS WELL
							found = true;
							//UPDATE FOR ALL CASES
							boolean isQeual = bdoLo.equals(bdoDB);
							// A local entry whose data differs from the database row is refreshed
							// with copy, so the same object stays at the same position in the
							// list.
							if(!isQeual)
							{
								bdoLo.copy(bdoDB);
							}
							break;
						}
					}
					// Database bricks with no local match are wrapped and appended at the end, so
					// after this pass every database id has a local entry.
					if(!found)
					{
						//ADD THE ELEMENT BECAUSE NOT IN THERE YET
						BricksDataObjectSelected newEle = new BricksDataObjectSelected(bdoDB);
						allBricksForSelection.add(newEle);
					}
    			}
    		}
    		// After the first pass the local list holds at least every database id, so a larger
    		// local size means stale entries remain. Example: local A,C and database A,B gives
    		// local A,C,B after pass one; 3 > 2, so C is removed here.
    		if(allbricks.size() < allBricksForSelection.size())
    		{
    			//READ THE LOCAL LIST - AND REMOVE THE ONES THAT DO NOT EXIST ANYMORE
    			for (int j = 0; j < allBricksForSelection.size(); j++) 
    			{
    				BricksDataObjectSelected jEle = allBricksForSelection.get(j);
    				boolean found = false;
    				for (int k = 0; k < allbricks.size(); k++) 
    				{
    					BricksDataObject kEle = allbricks.get(k);
    					if(kEle.getUniqueId().equals(jEle.getUniqueId()))
    					{
    						found = true;
    						break;
    					}
    				}
    				// After a removal the following element shifts down to index j, so the index
    				// is decremented to re-examine that slot instead of skipping it.
    				if(!found)
    				{
    					//ELSE THE LOCAL LIST DOES HAVE MORE ELEMENTS THAN THERE ARE IN THE DB???!!!
						boolean successDelete = allBricksForSelection.remove(jEle);
						if(!successDelete)
    					{
	        				throw new RuntimeException("ERROR: WANTED TO UPDATE allBricksForSelection ARRAY - BUT CANT DELETE [" + jEle + "] FROm IT - ITS NOT IN THE DB ANYMORE - SO IT NEEDS TO BE REMOVED FROm CALIBRATION CHOICE!!! THIS FAILED");
	    				}
						//THE NEXT ELEMENT MOVED TO POSITION j - CHECK IT AS WELL
						j--;
    				}
    			}
    		}    		
		}
	}
    
	/**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
	@SuppressWarnings("unchecked")
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		logger.info("======>> @ CALIBRATE PAGE doGet");
		
		// Start time for the duration logged after the forward, so the measurement includes JSP
		// rendering.
		long start = System.currentTimeMillis();
		
		super.doGet(request, response);
		
		HttpSession session = request.getSession(true);
		// Both session attributes are created together, keyed only on the brick list being absent.
		if(session.getAttribute("JSPCalibrate.allBricksForSelection") == null)
		{
			session.setAttribute("JSPCalibrate.allBricksForSelection", new ArrayList<BricksDataObjectSelected>());
			session.setAttribute("JSPCalibrate.cdo", new CalibrationDataObject());
		}
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPCalibrate.allBricksForSelection");
		// hasInUserInput is true only when processStep is non-empty. With input, this branch only
		// prints to stdout.
		boolean hasInput = hasInUserInput(request);
    	if(hasInput)
    	{
    		for (int i = 0; i < 10; i++) 
    		{
    			System.out.println("JSPCalibrate HAS INPUT ");
			}
    	}
    	else
    	{
    		//FRESH START - CHECK FOR NEW BRICKS
    		addNewlyAddedBrickstToList(allBricksForSelection);
    		
    		//CLEAN RUN
	    	session.setAttribute("JSPCalibrate.cdo", new CalibrationDataObject());
    	}
    	
    	//THE FORM IDS
    	showStep1Selection(request);
    	// Each step helper reads processStep and writes attributes only for an empty value or its
    	// own step keyword, so they can all run in sequence and at most one step-specific branch
    	// takes effect per request.
    	showStep2SelectionConfirmation(request);
    	showStep3SelectionToDisplayINputConfig(request);
    	showStep4ReviewReadyForStartProcess(request);
    	
    	//TEMP
    	for(int j = 0; j < allBricksForSelection.size(); j++)
	   	{
	    	// Prints every brick in the session list to stdout for inspection.
	    	BricksDataObjectSelected bdos = allBricksForSelection.get(j);
	    	System.out.println("---- " + bdos);
	   	}
    	
    	
    	// The same list object is exposed under a second session key for the JSP, so later
    	// selection changes are visible through both keys.
    	session.setAttribute("brickssensorlistall", allBricksForSelection);
    	
    	//READ ALL COMPRESSED PICTURES - THAT ARE IN THE UPLOAD folder
    	readUploadFolderAndWriteFileList(session);
    	
    	// Both error blocks are hidden on every GET.
    	resetErrorMsgs(request);
		
        request.getRequestDispatcher("calibrate.jsp").forward(request, response);
        
        long end = System.currentTimeMillis();
		long time = end-start;
		logger.info("<<====== @ CALIBRATE PAGE doGet time=" + time);
	}

	/**
	 * Collects the names of regular files in the upload folder that FileHandler accepts as
	 * pictures and that end with "_COMPRESSED.JPG" (case-sensitive). The result is stored in the
	 * session for the picture chooser.
	 */
	private void readUploadFolderAndWriteFileList(HttpSession session) 
    {
		ArrayList<String> picList = new ArrayList<String>();
		
		// The folder path is the docroot property with "upload" appended directly, so the property
		// value must already end with a path separator.
		String fileLocation = PropertiesFileReader.getInstance().getProperty("docroot") + "upload";
	    File[] files = new File(fileLocation).listFiles();
	    
	    // listFiles returns null when the folder does not exist or cannot be read. In that case an
	    // empty list is still stored.
	    if (files != null) {
		    for (File file : files) {
		        if (file.isFile()) {
		            //THIS IS A FILE - TEST IF ITS A PICTURE FILE
		        	boolean isPictureFile = FileHandler.isAPictureFile(file.getName());
		        	if(isPictureFile && file.getName().endsWith("_COMPRESSED.JPG"))
		        	{
		        		//ADD TO USABLE PICTURES LIST
		        		picList.add(file.getName());
		        	}
		        }
		    }
	    }
			
		// Replaces any earlier picture list on every GET.
		session.setAttribute("uploadpics", picList);
	}

	/**
	 * Shows the selection step both on a plain page load and on "1BackToDisplaySelection". The
	 * returned empty string is ignored by callers.
	 */
	private String showStep1Selection(HttpServletRequest request) 
	{
		String step =  request.getParameter("processStep");
		if(step == null || step.isEmpty())
    	{
			//INITIAL PAGE LOAD - SHOW THE 1ST STEP
    		request.setAttribute("displayStep1", "display: block;");
    		request.setAttribute("displayStep2", "display: none;");
    		request.setAttribute("userFlowStep1", "1");
    		request.setAttribute("userFlowStep2", "0");
    	}
    	else if (step.equals("1BackToDisplaySelection"))
    	{
    		//THIS IS THE CASE WHEN THE AJAX CALL PASSED BACK THE INSTRUCTION TO FORCE THE DISPLAY SELECTION - after the selection is confirmed
    		request.setAttribute("displayStep1", "display: block;");
    		request.setAttribute("displayStep2", "display: none;");
    		request.setAttribute("userFlowStep1", "1");
    		request.setAttribute("userFlowStep2", "0");
    	}
		return "";
	}
	
	/**
	 * On "1SelectionToDisplaySelection", switches the page to the confirmation step and publishes
	 * only the selected bricks. On an empty step it sets only the userFlow flags, leaving the
	 * display styles to showStep1Selection.
	 */
	private String showStep2SelectionConfirmation(HttpServletRequest request) 
	{
		String step =  request.getParameter("processStep");
		if(step == null || step.isEmpty())
    	{
			//INITIAL PAGE LOAD - SHOW THE 1ST STEP
			request.setAttribute("userFlowStep1", "1");
			request.setAttribute("userFlowStep2", "0");
			request.setAttribute("userFlowStep3", "0");
    	}
    	else if (step.equals("1SelectionToDisplaySelection"))
    	{
    		//THIS IS THE CASE WHEN THE AJAX CALL PASSED BACK THE INSTRUCTION TO FORCE THE DISPLAY SELECTION - after the selection is confirmed
    		request.setAttribute("displayStep1", "display: none;");
    		request.setAttribute("displayStep2", "display: block;");
    		request.setAttribute("userFlowStep1", "0");
    		request.setAttribute("userFlowStep2", "1");
    		request.setAttribute("userFlowStep3", "0");
    		//REWRITE THE SELECTED ONES
    		condenseSelectedBricks(request);
    	}
		return "";
	}
	
	/**
	 * Restricts the search to selected bricks and returns the first one whose getBrickuniqueid
	 * equals the given id. It throws when nothing matches, so a reference to an unselected or
	 * unknown brick fails here.
	 */
	private BricksDataObjectSelected findWithinSelectedBricks(String brickUniqueID, ArrayList<BricksDataObjectSelected> allBricksForSelection)
	{
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		BricksDataObjectSelected retVal = null;
		for(int j = 0; j < allBricksForSelection.size(); j++)
		{
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			if(bdos.getSelected())
			{
				selectedBricks.add(bdos);
			}
		}
		
		for(int j = 0; j < selectedBricks.size(); j++)
		{
			BricksDataObjectSelected bdos = selectedBricks.get(j);
			if(bdos.getBrickuniqueid().equals(brickUniqueID))
			{
				retVal = bdos;
				break;
			}
		}
		if(retVal == null)
        {
			throw new RuntimeException("ERROR: NO BRICK WITH BRUCKUNIQUEID [" + brickUniqueID + "] WAS FOUND IN LIST - MAYBE THE SESSION EXPIRED - CLOSE YOUR WEB-BROWSER AND RESTART CALIBRATION PROCESS");
        }
		return retVal;
	}

	/**
	 * Same search as findWithinSelectedBricks, but when no selected brick has a matching
	 * getBrickuniqueid it retries against getUniqueId. It throws only if both lookups fail.
	 */
	private BricksDataObjectSelected findWithinSelectedBricksForIDTHenBricksUniqueId(String brickUniqueID, ArrayList<BricksDataObjectSelected> allBricksForSelection)
	{
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		BricksDataObjectSelected retVal = null;
		for(int j = 0; j < allBricksForSelection.size(); j++)
		{
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			if(bdos.getSelected())
			{
				selectedBricks.add(bdos);
			}
		}
		
		for(int j = 0; j < selectedBricks.size(); j++)
		{
			BricksDataObjectSelected bdos = selectedBricks.get(j);
			if(bdos.getBrickuniqueid().equals(brickUniqueID))
			{
				retVal = bdos;
				break;
			}
		}
		
		if(retVal == null)
		{
			//IF NOT FOUND AT ALL - SEARCH FOR THE TECHNICAL ID
			for(int j = 0; j < selectedBricks.size(); j++)
			{
				BricksDataObjectSelected bdos = selectedBricks.get(j);
				if(bdos.getUniqueId().equals(brickUniqueID))
				{
					retVal = bdos;
					break;
				}
			}
		}
		
		if(retVal == null)
        {
        	throw new RuntimeException("ERROR: SEARCHED FOR BricksUniqueID and then for the technical ID within the selected Bricks but can not Find anything with ID [" + brickUniqueID + "]");
        }
		return retVal;
	}
	
	/**
	 * Returns a new list holding the same element objects that are flagged selected, in their
	 * original order. The session list itself is not changed.
	 */
	private ArrayList<BricksDataObjectSelected> condenseSelectedBricks(ArrayList<BricksDataObjectSelected> allBricksForSelection)
	{
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		for(int j = 0; j < allBricksForSelection.size(); j++)
		{
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			if(bdos.getSelected())
			{
				selectedBricks.add(bdos);
			}
		}
		return selectedBricks;
	}
	
	/**
	 * Copies each selected entry into a new BricksDataObject, so the result is detached from the
	 * session entries.
	 */
	private ArrayList<BricksDataObject> returnSelectedBricksAsBricks(ArrayList<BricksDataObjectSelected> allBricksForSelection)
	{
		ArrayList<BricksDataObject> selected = new ArrayList<BricksDataObject>();
		for(int k = 0; k < allBricksForSelection.size(); k++)
		{
			BricksDataObjectSelected bs = allBricksForSelection.get(k);
			if(bs.isSelected())
			{
				BricksDataObject b1 = new BricksDataObject(bs);
				selected.add(b1);
			}
		}
		return selected;
	}
	
	/**
	 * Reads the brick list from the session rather than a parameter, and also publishes the
	 * selected subset as "brickssensorlistselected" for the page.
	 */
	private ArrayList<BricksDataObjectSelected> condenseSelectedBricks(HttpServletRequest request)
	{
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrate.allBricksForSelection");
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		for(int j = 0; j < allBricksForSelection.size(); j++)
		{
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			if(bdos.getSelected())
			{
				selectedBricks.add(bdos);
			}
		}
			
    	request.setAttribute("brickssensorlistselected", selectedBricks);
		return selectedBricks;
	}
	
	/**
	 * On "3SelectionToDisplayINputConfig", fills the input form from the session calibration
	 * object. The "" + prefix turns a null field into the text "null" in the form.
	 */
	private String showStep3SelectionToDisplayINputConfig(HttpServletRequest request) 
	{
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
		String step =  request.getParameter("processStep");
    	
		if(step == null || step.isEmpty())
		{
			//INITIAL PAGE LOAD - SHOW THE 1ST STEP
			request.setAttribute("userFlowStep1", "1");
    		request.setAttribute("userFlowStep2", "0");
		}
    	else if (step.equals("3SelectionToDisplayINputConfig"))
    	{
    		request.setAttribute("userFlowStep1", "0");
    		request.setAttribute("userFlowStep2", "0");
    		request.setAttribute("userFlowStep3", "1");
    		//REWRITE THE SELECTED ONES, JUST TO BE SURE
    		condenseSelectedBricks(request);
    		//WRITE ALREADY SET VALUES
    		request.setAttribute("selectRefValueType", "" + cdo.getReference());
    		request.setAttribute("userdescriptionCalibration", "" + cdo.getUserdescription());
    		request.setAttribute("picturename", "" + cdo.getPicturename());
    		// calculateValidCalibrationID queries the database once per candidate ID, up to 90
    		// times per request.
    		request.setAttribute("calibrationIDSelected", "" + calculateValidCalibrationID());
    		// Side effect: the first call stamps the session calibration object with the current
    		// time, so later steps show the same timestamp until gotoStep4 replaces it.
    		request.setAttribute("timestampUsed", "" + calculateUsedTimeStamp(cdo));
    	}
    	return "";
	}
	
	/**
	 * Returns the lowest status in 10..98 for which findCalibrationWithStatus finds nothing.
	 * Example: if 10 and 11 are taken and 12 is free, the loop breaks at 12. The starting 9 is
	 * never returned because the loop body always runs at least once.
	 */
	private int calculateValidCalibrationID()
    {
    	int retval = 9;
		CalibrationFacade cf = new CalibrationFacade();
		//FIND A NUMBER FROM 10 to 99 that is not taken as status by a Calibration - if there is no such calibration this is a valid ID that can be shown to the USER but NOT SAVED YET!!!!!!!!!!!!!!!!!!!!!!
		for(int i = 10; i < 100; i++)
		{
			retval = i;
			ArrayList<CalibrationDataObject> ret = cf.findCalibrationWithStatus(retval);
			if(ret.isEmpty())
			{
				break;
			}
		}
		// If 99 is the first free value, or every value up to 99 is taken (retval ends at 99), the
		// limit check throws, so 99 is never handed out.
		if(retval > 98)
		{
			throw new RuntimeException("ERROR: MORE THAN [" + retval + "] INSTANCES OF CALIBRATION ARE RUNNING RIGHT NOW AT THE MOMENT!! THIS IS NOT POSSIBLE");
		}
		return retval;
    }
	
	private String calculateUsedTimeStamp(CalibrationDataObject cdo)
	{
		//TODO - MAYBE RETURN THE cdo.getCreatedtimestamp() for EVER!!!!???????????????????
		
		//calculate the timestamp of this calibration
		Timestamp thistimestamp = cdo.getCreatedtimestamp();
		// Lazily assigns the creation time when it is missing, which mutates the session object.
		if(thistimestamp == null)
		{
			cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
			thistimestamp = cdo.getCreatedtimestamp();
		}
		// A new formatter is built per call and formats with millisecond precision in the JVM's
		// default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return formatter.format(thistimestamp);
	}
	
	/**
	 * On "4DisplaySelectionToStartConfirm", shows the review of everything gathered by gotoStep4.
	 * The calibration ID shown is the value gotoStep4 stored as the status.
	 */
	private String showStep4ReviewReadyForStartProcess(HttpServletRequest request) 
	{
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrate.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
		//ADD MORE VALIDATION IF NEEDED OR EVEN ASK THE PAGE WITH AJAX CALL IF EVERYTHONG IS OK
    	String step =  request.getParameter("processStep");
    	if(step == null || step.isEmpty())
    	{
			//INITIAL PAGE LOAD - SHOW THE 1ST STEP
			request.setAttribute("userFlowStep1", "1");
    		request.setAttribute("userFlowStep2", "0");
		}
    	else if (step.equals("4DisplaySelectionToStartConfirm"))
    	{
    		request.setAttribute("userFlowStep1", "0");
    		request.setAttribute("userFlowStep2", "0");
    		request.setAttribute("userFlowStep3", "0");
    		request.setAttribute("userFlowStep4", "1");
    		//REWRITE THE SELECTED ONES, JUST TO BE SURE
    		request.setAttribute("timestampUsed", "" + calculateUsedTimeStamp(cdo));
    		request.setAttribute("calibrationReferenceUsed", "" + cdo.getReference());
    		request.setAttribute("descriptionUsed", "" + cdo.getUserdescription());
    		request.setAttribute("calibrationIDUsed", "" + cdo.getStatus());
    		request.setAttribute("picturename", "" + cdo.getPicturename());
    		condenseSelectedBricks(request);
    		request.setAttribute("hasCalibrationStarted", "0");
    		request.setAttribute("calibrationIDToStop", cdo.getUniqueId());
    		
    		// Requires the reference to have been set, which gotoStep4 does or throws. For
    		// "average" or "median" the explanation counts the selected bricks, e.g. three
    		// selected gives "of the 3 Sensors".
    		if(cdo.getReference().equals("average") || cdo.getReference().equals("median"))
    		{
    			request.setAttribute("calibrationReferenceUsedExpl", "of the " + condenseSelectedBricks(allBricksForSelection).size() + " Sensors");
    		}
    		else
    		{
    			// Any other reference is treated as the brick unique id of a selected brick. The
    			// lookup throws if that brick is no longer selected.
    			request.setAttribute("calibrationReferenceUsedExpl", "" +findWithinSelectedBricks(cdo.getReference(), allBricksForSelection).getUserdescription());
    		}
    	}
    	return "";
	}
	
	/**
	 * Only called from doPost after gotoStep5, so the calibration object read here is the one
	 * returned by the database. On "5StartCalibration" it marks the calibration as started and
	 * prepares the chart scripts.
	 */
	private String showStep5Calibrate(HttpServletRequest request) 
	{
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrate.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
		//ADD MORE VALIDATION IF NEEDED OR EVEN ASK THE PAGE WITH AJAX CALL IF EVERYTHONG IS OK
    	String step =  request.getParameter("processStep");
    	if(step == null || step.isEmpty())
    	{
			//INITIAL PAGE LOAD - SHOW THE 1ST STEP
			request.setAttribute("userFlowStep1", "1");
    		request.setAttribute("userFlowStep2", "0");
		}
    	else if (step.equals("5StartCalibration"))
    	{
    		request.setAttribute("userFlowStep1", "0");
    		request.setAttribute("userFlowStep2", "0");
    		request.setAttribute("userFlowStep3", "0");
    		// Both step 4 and step 5 flags are "1", so the review section stays visible alongside
    		// the running calibration.
    		request.setAttribute("userFlowStep4", "1");
    		request.setAttribute("userFlowStep5", "1");
    		//REWRITE THE SELECTED ONES, JUST TO BE SURE
    		request.setAttribute("timestampUsed", "" + calculateUsedTimeStamp(cdo));
    		request.setAttribute("calibrationReferenceUsed", "" + cdo.getReference());
    		request.setAttribute("descriptionUsed", "" + cdo.getUserdescription());
    		request.setAttribute("calibrationIDUsed", "" + cdo.getStatus());
    		request.setAttribute("picturename", "" + cdo.getPicturename());
    		condenseSelectedBricks(request);
    		request.setAttribute("hasCalibrationStarted", "1");
    		request.setAttribute("calibrationIDToStop", cdo.getUniqueId());
    		
    		//START THE CALIBRATION HERE
    		PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
    		// Generates per-calibration JavaScript files from the zoom chart template, and the
    		// page loads the returned file names.
    		ArrayList<String> jsfiles = pcv.prepareJSFiles(allBricksForSelection, "custom_calibration_template_zoom.js");
    		request.setAttribute("jsfilenames", jsfiles);
    		request.setAttribute("currentCalibrationProgressMeasuredValuesToReference", returnSelectedBricksAsBricks(allBricksForSelection));
    		
    		if(cdo.getReference().equals("average") || cdo.getReference().equals("median"))
    		{
    			request.setAttribute("calibrationReferenceUsedExpl", "of the " + condenseSelectedBricks(allBricksForSelection).size() + " Sensors");
    		}
    		else
    		{
    			// Uses the lookup with the technical-id fallback, so a reference that matches
    			// either id of a selected brick is accepted here.
    			request.setAttribute("calibrationReferenceUsedExpl", ""+findWithinSelectedBricksForIDTHenBricksUniqueId(cdo.getReference(), allBricksForSelection).getUserdescription());
    		}
    	}
    	return "";
	}
	
	/**
	 * Logs several request parameters, but the result depends only on processStep being non-empty.
	 */
	private boolean hasInUserInput(HttpServletRequest request) 
    {
    	boolean retval = false;
    	
    	String formId = request.getParameter("formid");
        logger.info("formId " + formId); 
        String tempdisplayNumberOfTopValue =  request.getParameter("displayNumberOfTop");
	    logger.info("tempdisplayNumberOfTopValue " + tempdisplayNumberOfTopValue); 
	    
	    String processStep =  request.getParameter("processStep");
	    logger.info("processStep " + processStep); 
	   
	    String step1SelectBricks =  request.getParameter("step1SelectBricks");
	    logger.info("step1SelectBricks " + step1SelectBricks); 
    	
    	String processStepInput =  request.getParameter("processStep");
    	// retval is still false at this point, so this branch always runs.
    	if(!retval)
    	{
	    	if(processStepInput != null && !processStepInput.isEmpty())
	    	{
		    	//THEN WE HAVE COME TO THE SECOND PAGE - WITH..
	    		retval = true;
	    	}
		    else
		    {
		    	//THEN WE HAVE COME TO THE FIRST PAGE - WITH..
		    	retval = false;
		    }
    	}
	    
	    
	    return retval;
    }
	
	/**
	 * Hides both error message blocks on the page through their inline display style.
	 */
	private void resetErrorMsgs(HttpServletRequest request) 
	{
		request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		request.setAttribute("error_message_internal_error", "display: none;");
	}
	
	/**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    @SuppressWarnings({ "unused", "resource" })
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	logger.info("======>> @ CALIBRATE PAGE doPost");
    	
    	long start = System.currentTimeMillis();
    	
    	super.doPost(request, response);
    	
    	// Initializes the session exactly as doGet does, so a POST arriving first still finds both
    	// attributes.
    	HttpSession session = request.getSession(true);
    	if(session.getAttribute("JSPCalibrate.allBricksForSelection") == null)
    	{
    		session.setAttribute("JSPCalibrate.allBricksForSelection", new ArrayList<BricksDataObjectSelected>());
    		session.setAttribute("JSPCalibrate.cdo", new CalibrationDataObject());
    	}
    	boolean hasInput = hasInUserInput(request);
    	if(hasInput)
    	{
    		for (int i = 0; i < 5; i++) 
    		{
    			System.out.println("JSPCalibrate HAS INPUT ");
			}
    	}
		
		// Every POST must name a command. A missing or empty command aborts before any forward.
		String command =  request.getParameter("command");
		if(command == null || command.isEmpty())
		{
			throw new BadDataInputRuntimeException("ERROR: PARAMETER command in the doPost RQEUEST IS EITHER NULL OR EMPTY - CHECK calibrate.jsp JS ");
		}
		
		//HERE COME THE TOUCHES FROM THE JS AJAX ON THE PAGE
		if(command.equals("sendSelectedSensorsValue"))
		{
			// sensorAddress is expected as the brick unique id followed by "Checked", e.g.
			// "ab_12Checked..." yields "ab_12". The id part must contain an underscore.
			String sensorAddress = request.getParameter("sensorAddress");
			String valueChangedTo = request.getParameter("valueChangedTo");
			System.out.println("ADDRESS: " + sensorAddress + "\t" + "VALUE: " + valueChangedTo);
			if(valueChangedTo == null || valueChangedTo.isEmpty())
			{
				throw new BadDataInputRuntimeException("ERROR: PARAMETER valueChangedTo MUST BE 0 or 1 - BUT IS EMPTY OR NULL ");
			}
			// Only the literal values "0" and "1" are accepted for the checkbox state.
			if(valueChangedTo.equals("0") || valueChangedTo.equals("1"))
			{
				//OK
			}
			else
			{
				throw new BadDataInputRuntimeException("ERROR: PARAMETER valueChangedTo MUST BE 0 or 1 - BUT IS [" + valueChangedTo + "] ");
			}
			
			int pos = sensorAddress.indexOf("Checked");
			if(pos < 0)
			{
				throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress DOES NOT CONTAIN CHECK KEYWORD - CHECK calibrate.jsp and snippet_calibrate_all_your_sensor_tablerow_select.jsp ");
			}
			String realSensorAddress = sensorAddress.substring(0, pos);
			if(realSensorAddress.indexOf("_") < 0)
			{
				throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress DOES NOT CONTAIN CHARACTER _ - CHECK JSPCalibrate PROPERTY allBricksForSelection");
			}
			
			ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPCalibrate.allBricksForSelection");
			Iterator<BricksDataObjectSelected> bdos_it = allBricksForSelection.iterator();
			boolean found = false;
			// Sets the flag on the first session entry with a matching brick unique id. The
			// session list is mutated in place, so the selection persists for later steps.
			while(bdos_it.hasNext())
			{
				BricksDataObjectSelected bdos = bdos_it.next();
				if(bdos.getBrickuniqueid().equals(realSensorAddress))
				{
					found = true;
					if(valueChangedTo.equals("0"))
					{
						bdos.setSelected(false);
					}
					else
					{
						bdos.setSelected(true);
					} 
					break;
				}
			}
			
			if(!found)
			{
				throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress [" + realSensorAddress + "] WAS NOT FOUND IN THE LIST");
			}
		}
		else if (command.equals("GoToReViewAndStart"))
		{
			//GO TO STEP4 in the FORM IDS
			gotoStep4(request);
			showStep4ReviewReadyForStartProcess(request);
			resetErrorMsgs(request);
		}
		else if(command.equals("5StartCalibration"))
		{
			//START THE CALIBRATION HERE!
			//GO TO STEP5 in the FORM IDS
			gotoStep5(request);
			showStep5Calibrate(request);
			resetErrorMsgs(request);
		}
		else if(command.equals("sendUpdateCalibrationWorkinProgressCharts"))
		{
			sendUpdateCalibrationWorkinProgressCharts(request);
		}
		else if (command.equals("stopCalibration"))
		{
			//STOP THE CALIBRATION HERE
			String calibrationIDFromPage =  request.getParameter("calibrationIDToStop");
			// A missing calibrationIDToStop parameter reaches sendStopCalibration as null, which
			// throws there.
			sendStopCalibration(calibrationIDFromPage, request);
		}
		
			
        // Every recognized command, including the checkbox toggle, ends in the same forward. An
        // unrecognized command does nothing and just forwards.
        request.getRequestDispatcher("calibrate.jsp").forward(request, response);
        
        long end = System.currentTimeMillis();
		long time = end-start;
		logger.info("<<====== @ CALIBRATE PAGE doPost time=" + time);
		
    }

    /**
     * Regenerates the progress chart JSON files for the session calibration and brick list.
     * Nothing is written to the request.
     */
    private void sendUpdateCalibrationWorkinProgressCharts(HttpServletRequest request)
	{
    	ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrate.allBricksForSelection");
    	CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
    	logger.info("----> sendUpdateCalibrationWorkinProgressCharts");
    	PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
    	pcv.createJSONFiles(allBricksForSelection);
    	logger.info("<---- sendUpdateCalibrationWorkinProgressCharts");
	}
    
	/**
	 * Finishes the calibration whose unique id the page sends. The JSON files are refreshed before
	 * the id is checked, so they are written even when the request is then rejected.
	 */
	private void sendStopCalibration(String caliID, HttpServletRequest request)
	{
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrate.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
		//TODO - DELETE THE CALIBRATION FROM THE SYSTEM - ITS SVALUES CHARTS CHARTS
		logger.info("----> sendStopCalibration");
		
		PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
    	pcv.createJSONFiles(allBricksForSelection);
		
		if(caliID == null)
		{
			throw new RuntimeException("ERROR: THE PARAMETER calibrationIDToStop is not VALID - CHECK THE JS function sendStopCalibration(caliID)");
		}
		else
		{
			// The page id must match the session calibration, which ties a stop to the browser
			// session that started it.
			if(caliID.equals(cdo.getUniqueId()))
			{
				//SET THE STATUS TO ZERO MEANING DONE!
				cdo.setStatus(0);
				CalibrationFacade cf = new CalibrationFacade();
				// The updated object returned by the facade replaces the session copy, so later
				// requests see the stored state.
				cdo = cf.updateCalibration(new CalibrationUpdateObject(cdo));
				request.getSession().setAttribute("JSPCalibrate.cdo", cdo);
				
				//TODO CREATE FINAL VALUE CHART AND JSON FILE - WHICH CAN BE VIEWED ON THE GRAPH AND REPLAYED - AND DOWNLOADED AS CSV
				//CALCULATE FINAL VALUES
				CalibrationDataBag aBag = cf.findCalibrationByUniqueIdReturnBag(cdo.getUniqueId());
				// Final values are computed only when the calibration is found again by unique id.
				// The bag and the value list are grouped per brick by manipulateDataBags before
				// being processed in chronological order.
				if(aBag != null)
				{
					ArrayList<CalibrationValueDataObject> calibValuesList = cf.findAllCalibrationValuesWithCalibrationValueNull();
					ArrayList<CalibrationValueDataBagByBrick> valuesByBrick = cf.manipulateDataBags(aBag, calibValuesList);
					pcv.parseAndCalculateValuesINChronologicalOrder(valuesByBrick, aBag.getCalibration());
				}
				logger.info("<---- sendStopCalibration");
			}
			else
			{
				throw new RuntimeException("ERROR: THE PARAMETER calibrationIDToStop is [" + caliID + "] BUT THE CALIBRATION IN THIS OBJ IS [" + cdo.getUniqueId() + "]- IT MUSt BE TTHE SAME!!! CHECK THE JS function sendStopCalibration(caliID)");
			}
		}
	}	
    
    /**
     * Copies the user's form entries into the session calibration object. The calibration ID
     * chosen by the user is stored as the status.
     */
    private void gotoStep4(HttpServletRequest request) 
    {
    	CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
		//READ THE VALUES ENTERED BY THE USER (not validated) - THE ID IS USED AS STATUS
		String calibrationIDSelected =  request.getParameter("calibrationIDSelected");
		String userdescriptionCalibration =  request.getParameter("userdescriptionCalibration");
		String selectRefValueType =  request.getParameter("selectRefValueType");
		String selectRefSensor =  request.getParameter("selectRefSensor");
		String picturename =  request.getParameter("picturename");
		
		System.out.println(calibrationIDSelected + "\t" + selectRefValueType + "\t" + userdescriptionCalibration + "\t" + selectRefSensor + "\tPIC " + picturename);
		//SET THE cdo - THE BAG FOR FURTHER REFERENCE
		cdo.setUserdescription(userdescriptionCalibration);
		// Always overwrites the creation time, replacing the timestamp shown during step 3.
		cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		cdo.setStatus(calibrationIDSelected);
		// These fields are written before the reference is validated, so when a validation
		// exception is thrown the object already holds the new description, timestamp, status and
		// picture.
		cdo.setPicturename(picturename);
		
		if(selectRefValueType == null || selectRefValueType.isEmpty())
		{
			throw new BadDataInputRuntimeException("ERROR: Field selectRefValueType cannot be EMPTY!!! - ITS A DROPDOWN");
		}
		else
		{
			// "otherSensor" stores the chosen sensor id as the reference, while "average" and
			// "median" store their own keyword. Any other value is rejected.
			if(selectRefValueType.equals("otherSensor"))
			{
				if(selectRefSensor == null || selectRefSensor.isEmpty())
				{
					throw new BadDataInputRuntimeException("ERROR: Field selectRefSensor cannot be EMPTY!!! - ITS A DROPDOWN");
				}
				else
				{
					cdo.setReference(selectRefSensor);
				}
			}
			else if(selectRefValueType.equals("average"))
			{
				cdo.setReference("average");
			}
			else if(selectRefValueType.equals("median"))
			{
				cdo.setReference("median");
			}
			else
			{
				throw new BadDataInputRuntimeException("ERROR: Field selectRefSensor MUST BE average, median sensor ID but cannot be [" + selectRefValueType + "]");
			}
		}
		
	}
    
    /**
     * Persists the calibration together with the session brick list and swaps in the stored
     * calibration object. Its unique id is what later stop requests must match.
     */
    private void gotoStep5(HttpServletRequest request)
	{
    	ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrate.allBricksForSelection");
    	CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrate.cdo");
    	//STORE THE CALIBRATION WITH ALL BRICKS
    	CalibrationFacade cf = new CalibrationFacade();
    	
    	// The calibration count before and after creation is only printed to stdout.
    	ArrayList<CalibrationDataBag> cdBagFound = cf.findAllCalibrations();
    	System.out.println("1. cdBagFound: " + cdBagFound.size());
    	
    	CalibrationDataBag cdb = new CalibrationDataBag(cdo);
    	// Every entry of the session list is passed to addSelectedBrick, regardless of its
    	// selected flag.
    	for(int i = 0; i < allBricksForSelection.size(); i++)
    	{
    		BricksDataObjectSelected bs = allBricksForSelection.get(i);
    		cdb.addSelectedBrick(bs);
    	}
    	CalibrationUpdateBag cuBag = new CalibrationUpdateBag(cdb);
    	
    	cdb = cf.createCalibration(cuBag);
    	cdo = cdb.getCalibration();
    	// Replacing the session object matters: showStep5Calibrate and sendStopCalibration read
    	// this stored instance, including its unique id.
    	request.getSession().setAttribute("JSPCalibrate.cdo", cdo);
    	
    	ArrayList<CalibrationDataBag> cdBagFoundAfter = cf.findAllCalibrations();
    	System.out.println("1. cdBagFoundAfter: " + cdBagFoundAfter.size());
    	
		
	}
}
