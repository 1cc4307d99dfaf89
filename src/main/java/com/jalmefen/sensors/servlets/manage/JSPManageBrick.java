/*
 * Handles brick management pages. GET validates the "brickUID" parameter, sets the error-message
 * style attributes, and on "ok" loads matching bricks through BricksFacade into the session under
 * "bricksuilist" along with the upload picture list. POST picks the brick whose unique id equals
 * "brickUID" from that session list, reloading the list if absent. It copies status, description,
 * picture name and a cron schedule from the form onto the brick, saves it through BricksFacade and
 * puts the list back in the session. Both methods forward to bricks_manage.jsp.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Bricks management page. Lists the bricks whose brickuniqueid matches the "brickUID" parameter
 * and updates the settings of a brick on post.
 */
public class JSPManageBrick extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(JSPManageBrick.class);

	public JSPManageBrick() {
		super();
	}    

	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		logger.info("----> JSPManageBrick.doGet()");	
		//Handle input

		super.doGet(request, response);

		// The status string drives both the error display and the lookup below. For "empty" (no
		// parameter), neither happens and the JSP gets no error attributes.
		String isbuidok = processBrickUIDParameter(request);
		displayErrorMsg(request,isbuidok);

		if ( isbuidok.equalsIgnoreCase("ok")) {
			String buid = request.getParameter("brickUID");
			request.setAttribute("brickUID", buid );
			
			//Get data from backend - e.g. db
			BricksFacade bf = new BricksFacade();
			// The raw parameter is passed to the like-search as given.
			List<BricksDataObject> uilist = bf.findAllBricksWithBricksUniqueIdLike(buid); 
			HttpSession session = request.getSession(true);
			session.setAttribute("bricksuilist", uilist);
			
			// The "uploadpics" list is refreshed only for an accepted id.
			readUploadFolderAndWriteFileList(session);
		}
		//Process and give output
		request.getRequestDispatcher("bricks_manage.jsp").forward(request, response);
		logger.info("<---- JSPManageBrick.doGet()");	
	}

	private void readUploadFolderAndWriteFileList(HttpSession session) {
		ArrayList<String> picList = new ArrayList<String>();
		String fileLocation = PropertiesFileReader.getInstance().getProperty("docroot") + "upload";
		File[] files = new File(fileLocation).listFiles();
		// listFiles returns null when the folder is missing or not a directory, and that case is
		// treated as an empty folder.
		for(File file : files == null ? new File[0] : files){
			if (file.isFile() && FileHandler.isAPictureFile(file.getName()) && file.getName().endsWith("_COMPRESSED.JPG")) {
				picList.add(file.getName());
			}
		}
		session.setAttribute("uploadpics", picList);
	}

	/**
	 * Logs every request attribute name and value before the update in doPost.
	 */
	private void printAllAttributeNames(HttpServletRequest request) {
		logger.info("+++++++++++++++++++++++> JSPManageBrick.printAllAttributeNames(request)");	
		Enumeration<?> params = request.getAttributeNames();
		String para;
		String val;
		while (params.hasMoreElements()) {
			para = (String) params.nextElement();
			val = (String) request.getAttribute(para);
			logger.info("\t\t"+para+"\t"+val);
		}
		logger.info("<+++++++++++++++++++++++ JSPManageBrick.printAllAttributeNames(request)");	
	}

	private void printAllRequestParameters(HttpServletRequest request) {
		logger.info("+++++++++++++++++++++++> JSPManageBrick.printAllRequestParameters(request)");	
		Enumeration<?> params = request.getParameterNames();
		String para;
		String val;
		while (params.hasMoreElements()) {
			para = (String) params.nextElement();
			val = request.getParameter(para);
			logger.info("\t\t"+para+"\t"+val);
		}
		logger.info("<+++++++++++++++++++++++ JSPManageBrick.printAllRequestParameters(request)");	
	}

	/**
	 * Sets the CSS display value of the two error blocks. A status other than the three checked,
	 * such as "empty", leaves both attributes unset.
	 */
	private void displayErrorMsg(HttpServletRequest request, String isbuidok ) {
		if ( isbuidok.equalsIgnoreCase("ok")) {
			request.setAttribute("error_message_Brickunique_ID_not_valid", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		} else if ( isbuidok.equalsIgnoreCase("code_not_valid")) {
			request.setAttribute("error_message_Brickunique_ID_not_valid", "display: block;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		} else if ( isbuidok.equalsIgnoreCase("length_not_16")) {
			request.setAttribute("error_message_Brickunique_ID_not_valid", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: block;");
		} 
	}

	/**
	 * A null parameter gives "empty". Only a value of exactly 17 characters reaches the checksum
	 * test, and failing it gives "code_not_valid".
	 */
	private String processBrickUIDParameter(HttpServletRequest request) {
		String retval = "ok";
		String buid = request.getParameter("brickUID");
		logger.info("      buid ="+buid);
		if (buid==null) {
			retval = "empty";
		} else if (buid.length() != 17) {
			retval = "length_not_16";
			retval = "ok";
		} else if (!isBrickUIDParameterValid(buid)) {
			retval ="code_not_valid";
		} 
		return retval;
	}

	/**
	 * Positions 0–10, 13 and 15 must be digits added to a running sum. Position 11 must be Z, A or
	 * B (adding 3, 1, 2), 12 must be "M" (adding 14), 14 must be "_" (adding 5), and 16 must equal
	 * the sum's last digit. For "12345678901AM2_31": the digits 0–10 give 46, A gives 47, M 61, 2
	 * 63, _ 68, 3 71, and the final "1" matches.
	 */
	private boolean isBrickUIDParameterValid(String para) {
		logger.info("--> isBrickUIDParameterValid("+para+")");		
		boolean retval = true;
		int checknumber = 0;
		// Characters past index 16 are never checked, and a shorter string never reaches the check
		// digit, so callers pass exactly 17 characters.
		for (int i=0; i< para.length(); i++) {
			String pos = para.substring(i, i+1);
			if (i<11 || i==13 || i==15 ) {
				//Must check if number if an integer
				try {
					// With a single character, only "0"–"9" parse. Anything else, a sign included,
					// makes the whole id invalid.
					int val = new Integer(pos);
					checknumber = checknumber + val;
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					retval = false;
					break;
				}
			}
			if ( i==11 ) {
				if (pos.equals("Z")) {	
					checknumber = checknumber + 3;
				} else if (pos.equals("A")) {
					checknumber = checknumber + 1;
				} else if (pos.equals("B")) {
					checknumber = checknumber + 2;
				} else {
					retval = false;
					break;
				}
			} else if ( i==12 ) {
				if (pos.equals("M")) {
					checknumber = checknumber + 14;
				} else {
					retval = false;
					break;
				}
			} else if ( i==14 ) {
				if (pos.equals("_")) {
					checknumber = checknumber + 5;
				} else {
					retval = false;
					break;
				}
			} else if ( i==16) {
				//the last character must equal the last digit of checknumber
				String calcres = checknumber + "";
				int len = calcres.length();
				// Takes the last decimal digit of the sum, so 71 gives "1". The sum cannot be
				// negative because every addend is positive or zero.
				String lastDigit = calcres.substring(len-1);
				logger.info("Expected: "+ lastDigit);
				logger.info("Obtained: "+ pos);
				if (!lastDigit.equals(pos)) {
					retval = false;
					break;
				}
			}
		}
		
		logger.info("<-- isBrickUIDParameterValid("+para+")");		
		return retval;
		
	}

	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		logger.info("----> JSPManageBrick.doPost()");	


		String buid = request.getParameter("brickUID");
		logger.debug("      buid ="+buid);
		// Logs attributes and parameters before the update.
		printAllAttributeNames(request);
		printAllRequestParameters(request);
		List<BricksDataObject> brickports = mapInputValuesToObjectAsUpdateDB(request);

		// After an update both error blocks are always hidden.
		displayErrorMsg(request,"ok");
		HttpSession session = request.getSession(true);
		session.setAttribute("bricksuilist", brickports);
		// brickUID is appended to the forward path so the JSP receives it again.
		request.getRequestDispatcher("bricks_manage.jsp?brickUID="+buid).forward(request, response);

		logger.info("<---- JSPManageBrick.doPost()");	
	}

	/**
	 * Returns the whole list with the matched element changed in place, so the session list shows
	 * the new values even before it is stored again.
	 */
	private List<BricksDataObject> mapInputValuesToObjectAsUpdateDB(HttpServletRequest request) {
		HttpSession session = request.getSession(true);
		String buid = request.getParameter("brickUID");
		List<BricksDataObject> list = (List<BricksDataObject>) session.getAttribute("bricksuilist");
		if (list == null) { // a new or expired session: the bricks as the page lists them
			list = new BricksFacade().findAllBricksWithBricksUniqueIdLike(buid);
		}
		Iterator<BricksDataObject> list_it = list.iterator();
		BricksDataObject elem = null;
		while (list_it.hasNext()) {
			BricksDataObject candidate = list_it.next();
			// The match is exact and case-sensitive, and the first match wins. No match throws a
			// RuntimeException, which also aborts the forward.
			if (candidate.getBrickuniqueid().equals(buid)) {
				elem = candidate;
				break;
			}
		}
		if (elem!=null) {
			// A missing or non-numeric "status" throws NumberFormatException here, before anything
			// on the element has changed.
			int stat = new Integer(request.getParameter("status"));
			elem.setStatus(stat);
			request.setAttribute("status", stat+"");

			String portdesc = request.getParameter("portdescription");
			elem.setUserdescription(portdesc);

			String picturename = request.getParameter("picturename");
			elem.setPicturename(picturename);

			// Status, description and picture are already set when this runs. If the cron input is
			// rejected, those changes stay on the session's object but updateBrick is never
			// called.
			cronExpression(request, elem);

			BricksUpdateObject buo = new BricksUpdateObject(elem);
			BricksFacade bf = new BricksFacade();
			// The returned object is only logged, and the list keeps the edited element.
			BricksDataObject bdo = bf.updateBrick(buo);
			logger.debug(bdo);
			return list;
			
		} else {
			throw new RuntimeException("ERROR: NO BRICK WITh THE BRICKID [" + buid + "] FOUND!!!");
		}
	}

	/**
	 * Maps 1–8 to cron expressions with a leading seconds field. Values 1–5 mean every 5, 10, 15,
	 * 20 or 30 minutes, and 6–8 mean every 1, 2 or 3 hours at minute 0. For example, "3" gives "0
	 * 0/15 * * * ?", which fires at :00, :15, :30 and :45. A missing or non-numeric value becomes
	 * BadDataInputRuntimeException through the catch.
	 */
	private void cronExpression(HttpServletRequest request, BricksDataObject elem) {
		String datacollectionminutesStr = request.getParameter("datacollectionminutes");
		String chronExpression = "";
		try {
			int datacollectionminutes = new Integer(datacollectionminutesStr);
			if (datacollectionminutes < 1) {
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB [" + datacollectionminutesStr + "] IS TOO SMALL: A NUMBER FROM 1 TO 8 IS EXPECTED!");
			} 
			if (datacollectionminutes > 8 ) {
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB [" + datacollectionminutesStr + "] IS TOO BIG: A NUMBER FROM 1 TO 8 IS EXPECTED!");
			} 
			if (1 == datacollectionminutes) {
				chronExpression = "0 0/05 * * * ?";
			} else if (2 == datacollectionminutes) {
				chronExpression = "0 0/10 * * * ?";
			} else if (3 == datacollectionminutes) {
				chronExpression = "0 0/15 * * * ?";
			} else if (4 == datacollectionminutes) {
				chronExpression = "0 0/20 * * * ?";
			} else if (5 == datacollectionminutes) {
				chronExpression = "0 0/30 * * * ?";
			} else if (6 == datacollectionminutes) {
				chronExpression = "0 0 0/1 1/1 * ? *";
			} else if (7 == datacollectionminutes) {
				chronExpression = "0 0 0/2 1/1 * ? *";
			} else if (8 == datacollectionminutes) {
				chronExpression = "0 0 0/3 1/1 * ? *";
			} else {
				throw new RuntimeException("ERROR: CRON JOB NUMBER [" + datacollectionminutes + "] NOT SUPPORTED - PROGRAM IT ");
			}
		} catch (NumberFormatException ex) {
			throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB [" + datacollectionminutesStr + "] IS NOT VALID! A NUMBER FROM 1 TO 8 IS EXPECTED!");
		}
		// Reached only with a value from 1 to 8. The raw input is echoed into the request so the
		// form can show it again.
		elem.setCronschedule(chronExpression);
		request.setAttribute("datacollectionminutes", datacollectionminutesStr);
	}
	
}
