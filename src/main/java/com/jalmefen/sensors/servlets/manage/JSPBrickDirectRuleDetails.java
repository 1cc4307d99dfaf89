/*
 * Serves the brick direct rule details page. doGet loads every rule from the database and keeps
 * the rule named by EditDirectRuleID in the session as db_directruleobj. It then asks that rule's
 * brick to report the rule under a fresh correlation id, lists the parsed command files from the
 * to-brick folder, and forwards to brickdirectrule_details.jsp. doPost either writes an edited
 * rule (database update, range checks and encoding, then writeDRULE to the brick) or polls the
 * brick config folder for the answer file carrying a correlation id and prints its parsed RDRL
 * line. The session rule links both methods: edits are compared against it, and it is replaced
 * after an update.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BrickDirectRuleFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.BadDirectRuleDataRuntimeException;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.util.global.comperator.FileCreatedTimeStampComperator;
import com.jalmefen.util.global.comperator.JSPToBrickFileContentDataObjectComperator;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BrickDirectRuleUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSPToBrickFileContentDataObject;
import com.jalmefen.util.global.dto.JSPValuesForRDRLDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Extends JSPAbstractTMOR. Its doGet runs before this page's own work, and its sleepSomeTime is
 * called between each request to a brick and the search for that brick's answer file.
 */
public class JSPBrickDirectRuleDetails extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
	/**
	 * Class-wide log for request flow, folder scans, parsed objects and the field dump written
	 * before an unsupported command line is rejected.
	 */
	private static Logger logger = Logger.getLogger(JSPBrickDirectRuleDetails.class);
	/**
	 * Named logger that receives one tab-separated TIMING line per doGet and per doPost: method
	 * name, elapsed milliseconds, session id, start and end.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
    public JSPBrickDirectRuleDetails() {
        super();
    }   
    /**
     * Runs four steps in order: pick the rule to show, check a writeRule input, ask the brick for
     * its copy of the rule, then fill the page attributes. Step 3 depends on the rule found in
     * step 1, so the order must stay.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		logger.info(
				"======>> @ BRICKDIRECTRULE DETAILS PAGE doGet");
		// Taken before super.doGet, so the logged duration also covers the base class work, the
		// brick request with its wait, the folder scan and the JSP forward.
		long start = System.currentTimeMillis(); 
		// Reference time for this page. Every parsed to-brick entry gets the same value through
		// setTimestampNowLong, so all entries of one page are measured against one instant.
		Timestamp tsn = new Timestamp(System.currentTimeMillis()); // right now
		// Passing true creates a session when none exists, so the session attributes set below
		// always have a place to go.
		HttpSession session = request.getSession(true);
		super.doGet(request, response);
		
		BrickDirectRuleDataObject theoneFromDB = null;
		BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
		// All rules are loaded on every request. They are published as directrulesindb_list, and
		// their count as successfulEventsSize.
		List<BrickDirectRuleDataObject> alldirectules  = bdrf.findAllBrickDirectRules();
		// 1. step - do we show a single entry  -- because the parameter "EditDirectRuleID" is here (click on button)
		String ruleToEditID = request.getParameter("EditDirectRuleID");
		// A missing or empty id means no single rule. theoneFromDB then stays null, and step 3
		// sends nothing to a brick.
		if (ruleToEditID == null || ruleToEditID.isEmpty()) {
			// do nothing, we need no single entry - because the parameter "EditDirectRuleID" is not here
		} else {
			theoneFromDB = bdrf.findBrickDirectRuleByUniqueId(ruleToEditID);
			// Unknown id: only the error flag is set. db_directruleobj is written only on success,
			// so any rule stored by an earlier request stays in the session.
			if (theoneFromDB == null) {
				// OOPS SEARCHED DIRECT RULE NOT FOUND !
				request.setAttribute("error_msg_rulenotfound", "show");
				request.setAttribute("error_msg_rulenotidetical", "hide");
			} else {
				request.setAttribute("error_msg_rulenotfound", "hide");
				request.setAttribute("error_msg_rulenotidetical", "hide");
				// doPost reads this attribute back to check and apply edits. After an update it is
				// overwritten with the stored version.
				session.setAttribute("db_directruleobj", theoneFromDB);
			}
		} 
		// 2. we check if we have a data input action to call "writeRule"
		String action = request.getParameter("actionPara");
		if (action == null || action.isEmpty()) {
			// do nothing, no action from the user ui here
		}else{
			// writeRule is the only value accepted here. Any other non-empty value aborts the
			// request with BadDataInputRuntimeException.
			if (!action.equals("writeRule")){
				throw new BadDataInputRuntimeException("ERROR: THE VALUE [" + action+ "] FOR URL PARAMETER IS NOT SUPPORTED!");
			} 
			// Any malformed number in the form throws inside readUserInputNewRuleValues, before
			// the ids are compared.
			BrickDirectRuleDataObject newObj = readUserInputNewRuleValues(request);
			// now compare the brick id and the rule id -- otherwise the data mapping is broken or we have a manipulation of the URL
			// action rule change by the user
			boolean sameRule = true;
			// The input may only change the rule it was opened for. If the brick id or the rule id
			// differs from the selected rule, the JSP is told to show error_msg_rulenotidetical.
			if (!newObj.getBricksuniqueId().equals(theoneFromDB.getBricksuniqueId())){
				sameRule=false;
			}
			if (newObj.getRuleId() != theoneFromDB.getRuleId()){
				sameRule=false;
			}
			if (sameRule){
				// now get the UNIQUE ID OBJECT ID for mapping
				newObj.setUniqueId(theoneFromDB.getUniqueId());
				BrickDirectRuleUpdateObject bdru = new BrickDirectRuleUpdateObject(newObj);
				for (int g = 0; g<30; g++){
					logger.info(bdru);
				}
				
			}else{
				request.setAttribute("error_msg_rulenotidetical", "show");
			}
		}
		// 3. if we have a directrule we read the corresponding informations
		if (theoneFromDB != null){
			// A new correlation id for each page load, exposed as CORRELID_READDIRECTRULE.
			// doPost's pollBrickValues takes a correlID parameter and searches for answer files
			// named with __CORR_ plus that id.
			String correlID = new IDGenerator().createCorrelationID();
			request.setAttribute("CORRELID_READDIRECTRULE", correlID);
			XBeeFileFacade xbff = new XBeeFileFacade();
			// Asks the brick that owns the rule to report rule number getRuleId, tagged with the
			// correlation id just made.
			xbff.readDRULE(theoneFromDB.getBricksuniqueId(),correlID,theoneFromDB.getRuleId());
			// Gives the brick time to answer before the page is assembled. The 5000 is passed to
			// the inherited sleepSomeTime.
			sleepSomeTime(5000);
		}
		
		//4. set all data for the JSP Page
		session.setAttribute("directrulesindb_list",alldirectules); 
		// Parses each file in filetrigger.dir.tobrick. Every entry carries tsn's millisecond value
		// as its "now".
		ArrayList<JSPToBrickFileContentDataObject> latestdataToBrick = createDataListFromToBrickFolder(tsn.getTime());
		ArrayList<JSPToBrickFileContentDataObject> latestdataToBrickOrg =new ArrayList<JSPToBrickFileContentDataObject>();
		for(int i=0;i<latestdataToBrick.size();i++){
			JSPToBrickFileContentDataObject oob = latestdataToBrick.get(i);  
			latestdataToBrickOrg.add(new JSPToBrickFileContentDataObject(oob));
		}
		// Sorted with JSPToBrickFileContentDataObjectComperator, whose order is defined in that
		// class. The sorted list, not the copy above, goes to the session.
		java.util.Collections.sort(latestdataToBrick, new JSPToBrickFileContentDataObjectComperator());
		session.setAttribute("latestdataPendingOrFailed",latestdataToBrick); 
		// Counts every entry kept from the to-brick folder.
		session.setAttribute("pendingFailedEventsSize",  latestdataToBrick.size());
		// Holds the number of rules in the database, taken from the list loaded at the start.
		session.setAttribute("successfulEventsSize",  alldirectules.size());	
		String message = "Brick Direct Rules";
		request.setAttribute("message", message);

		// The timing below is taken after the forward returns, so it includes the JSP rendering.
		request.getRequestDispatcher("brickdirectrule_details.jsp").forward(request,
				response);	
		/// TIME MEASUREMENT
		long end = System.currentTimeMillis();
		long time = end - start;
		// Tab-separated so the timing log can be split into columns: name, duration in
		// milliseconds, session id, start and end in epoch milliseconds.
		loggerTiming.info("TIMING\tJSPBrickDirectRuleDetails.doGet()\t"+time+"\t" + session.getId() + "\t" + start +"\t"+ end); 
		logger.info(
				"<<====== @ BRICKDIRECTRULE PAGE doGet");
		
	}
    
	/**
	 * Reads the user input for a direct rule into a new data object.
	 * @param request - to get the user input and take it over to the new version of the data
	 * @return BrickDirectRuleDataObject - the new version of the data
	 */
	private BrickDirectRuleDataObject readUserInputNewRuleValues(HttpServletRequest request) {
		// Builds an unsaved rule from the form fields. The unique id and created timestamp are
		// left for the caller to set. Each numeric field that fails to parse throws
		// BadDataInputRuntimeException naming that field.
		BrickDirectRuleDataObject newData = new BrickDirectRuleDataObject();
		
		String brickID = request.getParameter("brickID");
		String ruleID = request.getParameter("ruleID");
		String stautus =  request.getParameter("new_status");
		try{
			// new Integer parses like Integer.parseInt, so a missing parameter (null) or text such
			// as "on" raises NumberFormatException and is reported as invalid status input.
			int status =  new Integer(stautus);
			newData.setStatus(status);
		}catch(NumberFormatException ex){
			throw new BadDataInputRuntimeException("ERROR: THE INPUT VALUE FOR [STAUTS] IS NOT VALID");
		}
		String new_tempvalueoperationStr =  request.getParameter("new_tempvalueoperation");
		try{
			// Same parsing for the OW operation; range checks on it happen later in
			// mapDirectRuleDataForBrick.
			int new_tempvalueoperation =  new Integer(new_tempvalueoperationStr);
			newData.setOperation(new_tempvalueoperation);
		}catch(NumberFormatException ex){
			throw new BadDataInputRuntimeException("ERROR: THE INPUT VALUE FOR [OW OPERATION] IS NOT VALID");
		}
		String new_ruledescription = request.getParameter("new_ruledescription");
		String new_eventsource = request.getParameter("new_eventsource");
		String new_compvaluea =  "";
		// The comparison value A comes from one of three form fields, chosen by the event source.
		// With no event source it stays "" and is rejected at the integer parse below.
		if (new_eventsource == null || new_eventsource.isEmpty()){
			// do nothing, value remains empty
		}else{
			// Example: event source "110" reads new_compvaluea110, "120" reads new_compvaluea120,
			// and any other value such as "D0" reads new_compvalueaio.
			if (new_eventsource.equals("110")){
				new_compvaluea = request.getParameter("new_compvaluea110");
			}else{
				if (new_eventsource.equals("120")){
					new_compvaluea = request.getParameter("new_compvaluea120");
				}else{
					new_compvaluea = request.getParameter("new_compvalueaio");
				}
			}
		}

		String new_action =  request.getParameter("new_action");
		String new_action_value =  request.getParameter("new_action_value");
		// Placeholder. It is either overwritten by a value in range or the method throws before it
		// is used.
		int compvalueaInt = -1;
		String new_tcv =  request.getParameter("new_tcv");  
		try{
			// The threshold is kept as a BigDecimal, so input like "21.5" keeps its decimal
			// places.
			BigDecimal tcv = new BigDecimal(new_tcv);
			newData.setCompvalueow(tcv);
			
		}catch(NumberFormatException ex){
			throw new BadDataInputRuntimeException("ERROR: THE INPUT VALUE FOR [TCV] IS NOT VALID");
		}
		try{
			// A value of "" or null from the selected field fails here, so a rule cannot be saved
			// without a valid event value.
			compvalueaInt =  new Integer(new_compvaluea);
			// Only 0 to 255 passes. For example, "255" is stored and "256" or "-1" throws
			// BadDataInputRuntimeException with the value in the message.
			if (compvalueaInt > -1 && compvalueaInt<256){
				newData.setCompvaluea(compvalueaInt);
			}else{
				throw new BadDataInputRuntimeException("ERROR: EVENT VALUE ["+compvalueaInt+"] (comp value a is not valid - expect 0 - 255) IS NOT VALID");
			}
		}catch(NumberFormatException ex){
			throw new BadDataInputRuntimeException("ERROR: THE INPUT VALUE FOR EVENT VALUE (compValA) IS NOT VALID");
		}
		
		// Brick and rule id are taken as sent. Callers compare them with the selected database
		// rule before any update.
		newData.setBricksuniqueId(brickID);
		newData.setRuleId(ruleID);
		newData.setRuledescription(new_ruledescription);
		// The event stays in its text form, such as "ST" or "D0". mapDirectRuleDataForBrick turns
		// it into the brick's number.
		newData.setEvent(new_eventsource);
		
		
		// Action and action value are also stored as text here and encoded later by
		// mapDirectRuleDataForBrick.
		newData.setAction(new_action);
		newData.setActionvalue(new_action_value);
		return newData;
	}
    
    
    
    /**
     * Walks subfolders recursively and only logs file names. The scanners below call it for any
     * directory they meet, so files in subfolders are logged but never parsed.
     */
    public void listFilesForFolder(final File folder)  {
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				logger.info(fileEntry.getName());
			}
		}
	}
	/**
	 * For each plain file in the folder, passes the file's full path to the one-argument
	 * readFromBrickRuleAnswerWithCorrelID and adds the result, which may be null, to the returned
	 * list.
	 */
	public ArrayList<JSPValuesForRDRLDataObject> listFilesForFolderAndParse(final File folder)  {
		logger.info("---> listFilesForFolderAndParse("+ folder +")");
		ArrayList<JSPValuesForRDRLDataObject> retval = new ArrayList<JSPValuesForRDRLDataObject>();
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				System.out.println(fileEntry.getName());
				JSPValuesForRDRLDataObject data = readFromBrickRuleAnswerWithCorrelID(folder.getPath()
				+ System.getProperty("file.separator") + fileEntry.getName());
				retval.add(data);
			}
		}
		logger.info("<--- listFilesForFolderAndParse("+ folder +") length= "+retval.size());
		return retval;
	}
	/**
	 * Builds the pending command list for the page from the folder named by the
	 * filetrigger.dir.tobrick property. Each file yields at most one entry, and every entry gets
	 * the same timestampNow.
	 */
	public ArrayList<JSPToBrickFileContentDataObject> createDataListFromToBrickFolder(final long timestampNow)  {
		logger.info("---> createDataListFromToBrickFolder("+ timestampNow +")");
		File folder = new File(
				PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		ArrayList<JSPToBrickFileContentDataObject> retval = new ArrayList<JSPToBrickFileContentDataObject>(); 
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				System.out.println(fileEntry.getName());
				// readFileAndReturnDataObject keeps the object from the file's last line. For a
				// multi-line file, only that line counts.
				BricksValueDataObject data = 
					readFileAndReturnDataObject(folder.getPath()
							+ System.getProperty("file.separator") + fileEntry.getName());
				// instanceof also filters out null. Only lines that processLine maps to
				// JSPToBrickFileContentDataObject are kept: sendSPTA/B, heartbeat, sendPING, RDOP,
				// readPLIST, readOW, readADC, readDRULE and writeDRULE. Other results are dropped.
				if (data instanceof JSPToBrickFileContentDataObject){
					((JSPToBrickFileContentDataObject)data).setTimestampNowLong(timestampNow);
					retval.add((JSPToBrickFileContentDataObject)data);
				}
			}
		}
		logger.info("<--- createDataListFromToBrickFolder("+timestampNow+") length= "+retval.size());
		return retval;

	}
	/**
	 * Returns the names of all plain files in listentodir tagged with the full correlation id, in
	 * listFiles order. Callers accept an answer only when exactly one name comes back.
	 */
	private ArrayList<String> searchForFileWithCorrelIDInFolder(
			String correlID, String listentodir) {
		logger.info("----> searchForFileWithCorrelIDInFolder("+correlID+","+listentodir+")");
		File folder = new File(listentodir);
		int counterFoundFiles=0;
		String filename="";
		ArrayList<String> retval = new ArrayList<String>();
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				// Matching uses the __CORR_ prefix and __ suffix around the id, so id "ab12"
				// matches "x__CORR_ab12__y" but not a name that contains "ab12" without the
				// markers.
				if (fileEntry.getName().contains("__CORR_"+correlID+"__")){ // the id as it stands in the answer file name
					counterFoundFiles++;
					filename = fileEntry.getName();
					retval.add(filename);
				}
			}
		}
		logger.info("<---- searchForFileWithCorrelIDInFolder("+correlID+","+listentodir+") Length= "+retval.size());
		return retval;
	}
	/**
	 * Searches by the first seven characters of the id instead of the whole id. Returns the first
	 * matching file in the order of FileCreatedTimeStampComperator, or null when nothing matches.
	 */
	private String searchForFileWithNibbleCorrelIDInFolder(
			String correlID, String listentodir) {
		logger.info("----> searchForFileWithNibbleCorrelIDInFolder("+correlID+","+listentodir+")");
		File folder = new File(listentodir);
		int counterFoundFiles=0;
		// An id shorter than seven characters makes substring throw
		// StringIndexOutOfBoundsException.
		String nibbledCorrelID = correlID.substring(0,7);
		String filename="";
		ArrayList<String> retvalPre = new ArrayList<String>();
		String retval="";
		File[] fileList = folder.listFiles();
		List<File> fileListA = Arrays.asList(fileList);
		// Arrays.asList is a view of the array, so the sort reorders the listing in place. Index 0
		// of the matches is therefore whichever file the comparator ranks first.
		java.util.Collections.sort(fileListA, new FileCreatedTimeStampComperator()); // sorting by creation time
		for (final File fileEntry : fileListA) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				if (fileEntry.getName().contains(nibbledCorrelID)){
					counterFoundFiles++;
					filename = fileEntry.getName();
					retvalPre.add(filename);
				}
			}
		}
		// One or several matches both return the first ranked name. Only zero matches returns
		// null.
		if (counterFoundFiles > 1){
			retval = retvalPre.get(0);
		}else{
			if (counterFoundFiles == 1){
				retval = retvalPre.get(0);
			}else{
				retval = null;
			}
		}
		logger.info("<---- searchForFileWithNibbleCorrelIDInFolder("+correlID+","+listentodir+")");
		return retval;
	}
	/**
	 * Reads the brick's answer to a rule request. With no answer file yet, it requests the rule
	 * twice more from the brick, each time under a further nibbled correlation id. drlID is needed
	 * only for those repeats, to look up the brick and rule number.
	 */
	private JSPValuesForRDRLDataObject readFromBrickRuleAnswerWithCorrelID(String correlID, String drlID) {
		logger.info("----> readBrickRuleAnswerWithCorrelID("+correlID+")");
		BufferedReader br = null;
		String sCurrentLine;
		JSPValuesForRDRLDataObject retVal = null;
		ArrayList<String> fileList = searchForFileWithCorrelIDInFolder(correlID,PropertiesFileReader
	    		.getInstance().getProperty("filetrigger.dir.brickconfig"));
		// Every line is parsed, and the object from the last line is returned. A line that is not
		// a 12-field RDRL line throws from processLineRDRL.
		if (fileList.size() == 1){ // we found something
			try {
				br = new BufferedReader(new FileReader(
						PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig")
						+File.separator + fileList.get(0)));
				while ((sCurrentLine = br.readLine()) != null) {
					retVal = processLineRDRL(sCurrentLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}else{
			// Several files carry the same full id. None is read, and null is returned.
			if (fileList.size() > 1){
				// more than one answer file - nothing is read
			}else{
				if (fileList.size() == 0){
					// no answer yet - ask the brick again with a nibbled correlation id
					BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
					BrickDirectRuleDataObject theRule =  bdrf.findBrickDirectRuleByUniqueId(drlID);
					if (theRule == null){
						throw new RuntimeException("ERROR: THE DIRECT RULE PARAMETER ["+ drlID +"] IS NOT VALID - NO VALID RULE FOUND IN DB!");
					}
					XBeeFileFacade xff = new XBeeFileFacade();
					// The repeat is tagged with a derived id, and after a 2000 ms pause the folder
					// is searched by that id's seven-character prefix rather than by the __CORR_
					// marker.
					String nibbledCorrelationId = IDGenerator.nibbleCorrelID(correlID);
					xff.readDRULE(theRule.getBricksuniqueId(), nibbledCorrelationId, theRule.getRuleId());
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String yougestFile = searchForFileWithNibbleCorrelIDInFolder(nibbledCorrelationId,PropertiesFileReader
				    		.getInstance().getProperty("filetrigger.dir.brickconfig"));
					// When the first repeat has no answer either, the id is nibbled once more, the
					// request is sent again, and the folder is searched after 1500 ms.
					if (yougestFile == null){
						// still no answer - nibble the correlation id once more and retry
						nibbledCorrelationId = IDGenerator.nibbleCorrelID(nibbledCorrelationId);
						xff.readDRULE(theRule.getBricksuniqueId(), nibbledCorrelationId, theRule.getRuleId());
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						yougestFile = searchForFileWithNibbleCorrelIDInFolder(nibbledCorrelationId,PropertiesFileReader
					    		.getInstance().getProperty("filetrigger.dir.brickconfig"));
						if (yougestFile == null){
							// the retry got no answer either
						}else{
								try {
									br = new BufferedReader(new FileReader(
											PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig")
											+File.separator + yougestFile));
									while ((sCurrentLine = br.readLine()) != null) {
										retVal = processLineRDRL(sCurrentLine);
									}
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									try {
										if (br != null)
											br.close();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
								}
							
						}
						
					}
					// Reads, line by line, the file name the last prefix search returned. When the
					// second repeat already read that file above, it is read again here and the
					// result comes from this read's last line.
					try {
						br = new BufferedReader(new FileReader(
								PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig")
								+File.separator + yougestFile));
						while ((sCurrentLine = br.readLine()) != null) {
							retVal = processLineRDRL(sCurrentLine);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (br != null)
								br.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
			    }else{
					throw new RuntimeException("ERROR: SHOULD NEVER COME IN HERE - CHECK CODE FOR DIRECT RULE READ BRICK READ DIRECT RULE ANSWER!");
			    }
			}
		}
		logger.info("<---- readBrickRuleAnswerWithCorrelID("+correlID+") DATA OBJECT= "+retVal);
		return retVal;
	}

	/**
	 * Same lookup as the two-argument version, but it never sends a new request to the brick.
	 * doPost's retry loop uses this version, so its ten polls add no traffic to the brick. Zero or
	 * several matching files give null.
	 */
	private JSPValuesForRDRLDataObject readFromBrickRuleAnswerWithCorrelID(String correlID) {
		logger.info("----> readBrickRuleAnswerWithCorrelID("+correlID+")");
		BufferedReader br = null;
		String sCurrentLine;
		JSPValuesForRDRLDataObject retVal = null;
		ArrayList<String> fileList = searchForFileWithCorrelIDInFolder(correlID,PropertiesFileReader
	    		.getInstance().getProperty("filetrigger.dir.brickconfig"));
		if (fileList.size() == 1){
			try {
				br = new BufferedReader(new FileReader(
						PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig")
						+File.separator + fileList.get(0)));
				while ((sCurrentLine = br.readLine()) != null) {
					retVal = processLineRDRL(sCurrentLine);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}else{
			if (fileList.size() > 1){
				// more than one answer file - nothing is read
			}else{
				if (fileList.size() == 0){
					// no answer yet
			    }else{
					throw new RuntimeException("ERROR: SHOULD NEVER COME IN HERE - CHECK CODE FOR DIRECT RULE READ BRICK READ DIRECT RULE ANSWER!");
			    }
			}
		}
		logger.info("<---- readBrickRuleAnswerWithCorrelID("+correlID+") DATA OBJECT= "+retVal);
		return retVal;
	}
	/**
	 * Maps one tab-separated command line to a value object. The field count is checked first,
	 * then the command in field 1. An unsupported command throws, except for four-field lines; of
	 * those, only ND is mapped and the rest return null. Addresses are normalised by
	 * formatBricksUniqueID.
	 */
	private BricksValueDataObject processLine(String currentLine) {
		// Splits on tabs, with the surrounding whitespace removed. For example, "0x1 \t RULE\tab"
		// gives ["0x1", "RULE", "ab"]. String.split drops trailing empty fields, so a line ending
		// in tabs counts fewer fields.
		List<String> elements = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		BricksValueDataObject o = null;
		// Seven fields: address, RULE, correlation id, port, time, value, description. The
		// description is not stored.
		if (elements.size() == 7){
		   if (elements.get(1).equals("RULE")){
			    //address    RULE  	correlID  	port    time    value   rule-description
			   o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
							"UNKNOWN", // COMMAND NAME
							elements.get(4).trim(), // TIME
							elements.get(5).trim()); // VALUE
			   o.setXbeeCorrelID(elements.get(2).trim());
			   o.setReadingport(elements.get(3).trim());
			   o.setCommand(elements.get(1).trim());
			   // the rule description (position 6) is not taken over
		   }else{
			// A seven-field line with any command other than RULE stops the file read with a
			// RuntimeException.
			throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+elements.size()+"] ELEMENTS - BUT THE COMMAND ["+elements.get(1)+"] FROM ["+currentLine+"] IS NOT SUPPORTED!");
		   }
		}else{
			// Six fields: address, command, correlation id, then time and value, with or without a
			// port between them.
			if (elements.size() == 6){
				
				if (elements.get(1).trim().equals("RDOW")){
					// First tries time and value at positions 4 and 5. If the constructor rejects
					// them with IllegalArgumentException, positions 3 and 4 are used instead.
					try {
						o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
								elements.get(1).trim(),
								elements.get(4).trim(),
									elements.get(5).trim());
					} catch (IllegalArgumentException ill) {
						o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
								elements.get(1).trim(),
								elements.get(3).trim(),
									elements.get(4).trim());
					}
					String correelId = elements.get(2).trim();
					// RDOW lines carry no port, so the reading port is set to the empty string.
					String port = "";
					o.setXbeeCorrelID(correelId);
					o.setReadingport(port);
					o.setCommand(elements.get(1).trim());
					
				}else{
				try {
					// Same time/value fallback as RDOW, but here position 3 is also stored as the
					// reading port.
					o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
							elements.get(1).trim(),
							elements.get(4).trim(),
								elements.get(5).trim());
				} catch (IllegalArgumentException ill) {
					o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
							elements.get(1).trim(),
							elements.get(3).trim(),
								elements.get(4).trim());
				}
					o.setXbeeCorrelID(elements.get(2).trim());
					o.setReadingport(elements.get(3).trim());
					o.setCommand(elements.get(1).trim());
				}
			}else{
				// Five-field set-point lines: address, command, value, correlation id, timestamp.
				// startsWith also accepts suffixed commands such as sendSPTA4.
				if (elements.size() == 5 && 
					(elements.get(1).startsWith("sendSPTA") ||
					   	 elements.get(1).startsWith("sendSPTB")) ){
					// address, command, value, corellID, timestamp 
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setAddress(formatBricksUniqueID(elements.get(0).trim()));
					ele.setCommand(elements.get(1));
					ele.setValue(elements.get(2));
					// A command exactly one character longer than "sendSPTA" (nine characters) has
					// its ninth character taken as the subaddress. For example, "sendSPTB7" gives
					// "7". A bare "sendSPTA" leaves the subaddress unset.
					if (elements.get(1).length() == "sendSPTA".length()+1){
						ele.setSubaddress(elements.get(1).substring(8,9)); // sendSPTA4 --> cut the 4 out of it
					}
					ele.setCorrelid(elements.get(3));
					ele.setTimestamp(elements.get(4));
					o= ele;
				}else{
					// Commands without a payload: value and subaddress are set to empty strings,
					// so the page shows blanks instead of nulls.
					if (elements.size() == 5 && 
								(elements.get(1).equals("heartbeat") ||
									elements.get(1).equals("sendPING") ||
									elements.get(1).equals("RDOP") || 
									elements.get(1).equals("readPLIST") )){
						 // address, command, value, corellID, timestamp 
						JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
						ele.setAddress(formatBricksUniqueID(elements.get(0).trim()));
						ele.setCommand(elements.get(1));
						ele.setValue("");
						ele.setSubaddress("");
						ele.setCorrelid(elements.get(3));
						ele.setTimestamp(elements.get(4));
						o= ele;
					} else {
						// readOW keeps field 2, for example "OW8", as the subaddress, not as the
						// value.
						if (elements.size() == 5 && elements.get(1).equals("readOW")){
							// address, command, value, corellID, timestamp 
							JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
							ele.setAddress(formatBricksUniqueID(elements.get(0).trim()));
							ele.setCommand(elements.get(1));
							ele.setValue("");
							ele.setSubaddress(elements.get(2)); //  e.g. OW8
							ele.setCorrelid(elements.get(3)); // corellID
							ele.setTimestamp(elements.get(4)); // eventTs
							o= ele;
						} else{
							// readADC keeps field 2 as the value and sets no subaddress.
							if (elements.size() == 5 && elements.get(1).equals("readADC")){
								// address, command, value, corellID, timestamp 
								JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
								ele.setAddress(formatBricksUniqueID(elements.get(0).trim()));
								ele.setCommand(elements.get(1));
								ele.setValue(elements.get(2)); //  value
								ele.setCorrelid(elements.get(3)); // corellID
								ele.setTimestamp(elements.get(4)); // eventTs
								o= ele;
					}else{
							// List commands use the three-argument BricksValueDataObject
							// constructor with only address, command and the field-4 timestamp;
							// the correlation id is not stored.
							if (elements.size() == 5 && 
									(elements.get(1).equals("sendSLIST") ||
									 elements.get(1).equals("sendPLIST")
											)){
								o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
										elements.get(1).trim(),
								elements.get(4).trim()); 
							} else{
								// ND and findall are mapped like the list commands. Four-field ND
								// lines are handled after this chain.
								if (elements.size() == 5 && (
										elements.get(1).equals("ND") || 
										elements.get(1).equals("findall"))){
									o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
											elements.get(1).trim(),
									elements.get(4).trim()); 
								}else{
									// PING answers are stored under the name TIMEDURATION. For
									// example, the field "EXECUTIONTIME=0" becomes value "0", and
									// field 3 is passed as the fourth constructor argument. The
									// command name is set back to PING right after.
									if (elements.size() == 5  &&
											elements.get(1).equals("PING") ){
										//PING	correlID	EXECUTIONTIME=0	__FREEMEMORY=395	__EVENTLISTENERLEVEL=0
										o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
												"TIMEDURATION",
										elements.get(4).trim().replace("EXECUTIONTIME=","")
										,elements.get(3).trim());
										o.setCommand(elements.get(1).trim()); // ---> WRITE THE COMMAND 
										o.setXbeeCorrelID(elements.get(2).trim());
									}else{
										if (elements.size() == 5  &&
												elements.get(1).equals("readVERSION") ){
											// Version requests are stored with the fixed value
											// "9.9". Field 4 is passed as the fourth constructor
											// argument, and field 2 becomes the correlation id.
											o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
													elements.get(1).trim(),
											"9.9" //  hard coded value 9.9 accepted
											,elements.get(4).trim());
											o.setCommand(elements.get(1).trim()); // ---> WRITE THE COMMAND 
											o.setXbeeCorrelID(elements.get(2).trim());
										}else {
											if (elements.size() == 5  &&
													elements.get(1).equals("RDRL") ){
													// A five-field RDRL line is only a record of a
													// request: command, correlation id, brick id and the
													// created timestamp from field 3. The 12-field RDRL
													// answers are parsed by processLineRDRL.
													o = new BricksValueDataObject();
													o.setCommand(elements.get(1).trim()); // ---> WRITE THE COMMAND 
													o.setXbeeCorrelID(elements.get(2).trim());
													o.setBrickstuniqueId(formatBricksUniqueID(elements.get(0).trim())); //brickid
													o.setCreatedtimestamp(elements.get(3).trim()); //createdTimestamp
													
												}else{
													if (elements.size() == 5  &&
															elements.get(1).equals("readDRULE") ){
														// address, command, rule, corellID, timestamp
														JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
														// readDRULE requests keep the rule number from field
														// 2 as both value and reading port, and the
														// correlation id from field 3 in both id fields.
														ele.setCommand(elements.get(1).trim());
														ele.setAddress(formatBricksUniqueID(elements.get(0).trim())); // sender
														ele.setValue(elements.get(2).trim()); // rule
														ele.setReadingport(elements.get(2).trim()); 
														ele.setXbeeCorrelID(elements.get(3).trim()); // correl ID
														ele.setCorrelid(elements.get(3).trim()); // correl ID
														ele.setBrickstuniqueId(formatBricksUniqueID(elements.get(0).trim())); // sender again
														ele.setTimestamp(elements.get(4)); // timestamp
														o= ele;
													}else{
														// A twelve-field writeDRULE line holds the rule
														// fields in between. Only the address, the rule
														// number (field 2), the correlation id (field 10)
														// and the timestamp (field 11) are kept.
														if (elements.size() == 12  &&
																elements.get(1).equals("writeDRULE") ){
															JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
															ele.setCommand(elements.get(1).trim());
															ele.setAddress(formatBricksUniqueID(elements.get(0).trim())); // sender
															ele.setValue(elements.get(2).trim()); // rule
															ele.setReadingport(elements.get(2).trim()); 
															ele.setXbeeCorrelID(elements.get(10).trim()); // correl ID
															ele.setBrickstuniqueId(formatBricksUniqueID(elements.get(0).trim())); // sender again
															ele.setTimestamp(elements.get(11)); // timestamp
															o= ele;
														}else{
															// lines with 4 elements are handled below
															if (elements.size() != 4){
																// Reached for any other field count except four.
																// Each field is logged on its own line before the
																// RuntimeException, so the rejected file content can
																// be seen in the log.
																logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
																for (int i = 0; i < elements.size(); i++) {
																	// log each token on its own line
																	String token = elements.get(i);
																	logger.error(token);
																}
																throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["
																		+elements.size()+"] ELEMENTS - COMMAND ["+elements.get(1)+"] FROM ["+
																		currentLine +"] IS NOT SUPPORTED FOR THE MAPPING TO A JSPToBrickFileContentDataObject OBJ!!! - NEED TO EXTEND IT");
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// A four-field line maps only when field 1 is ND, in any letter case, giving address,
		// command and field 3. Any other four-field line returns null.
		if (elements.size() == 4) {
			if (elements.get(1).trim().equalsIgnoreCase("ND")){
			o = new BricksValueDataObject(formatBricksUniqueID(elements.get(0).trim()),
					elements.get(1).trim(),
					elements.get(3).trim()); 
			}
		}
		
		return o;
	}
	/**
	 * Strips the "0x" prefix and all commas. For example, "0x1" becomes "1" and "0x0013,A200"
	 * becomes "0013A200", so file addresses can be compared with the brick ids stored in the
	 * database.
	 */
	private String formatBricksUniqueID(String xbeeAddress) {
		// SO CONVERT "0x1" TO "1"
		String retval = xbeeAddress.replace("0x", "").replace(",", "").trim();
		return retval;
	}
	/**
	 * Handles the two form actions. writeRule saves and propagates an edit, then forwards back to
	 * the details JSP. pollBrickValues writes the brick's RDRL answer as plain text. Without an
	 * action nothing happens except the timing line.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		long start = System.currentTimeMillis();
		// Plain text UTF-8 is what pollBrickValues writes. The writeRule branch forwards to the
		// JSP instead.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		HttpSession session = request.getSession(true);
		BrickDirectRuleDataObject theoneFromDB = (BrickDirectRuleDataObject) session.getAttribute("db_directruleobj");
		// In a new or expired session, the rule is fetched again using the EditDirectRuleID from
		// the form, so the comparison in actionWriteNewRuleValues has a rule to compare against.
		if (theoneFromDB == null) { // a new or expired session: the rule the form names
			theoneFromDB = new BrickDirectRuleFacade().findBrickDirectRuleByUniqueId(request.getParameter("EditDirectRuleID"));
		}
		// 2. we check if we have a data input action to call "writeRule"
		String action = request.getParameter("actionPara");
		if (action == null || action.isEmpty()) {
			// do nothing, no action from the user ui here
		}else{
			if (action.equals("writeRule")) {
				// true only when the rule was stored and sent to the brick. An identical or
				// mismatched rule gives false.
				boolean wroteRule = actionWriteNewRuleValues(request,session,theoneFromDB);
				if (wroteRule) {
					request.setAttribute("ruleSucessfullyWritten", "yes");
				} else {
					request.setAttribute("ruleSucessfullyWritten", "no");
				}
				String editDirectRuleID =request.getParameter("EditDirectRuleID");
				// The rule id is appended to the JSP path so the page opens on the same rule after
				// saving.
				request
						.getRequestDispatcher("brickdirectrule_details.jsp"+"?EditDirectRuleID="+editDirectRuleID)
						.forward(request, response);
			} else {
				if (action.equals("pollBrickValues")){
					logger.info("USER REQUEST: pollBrickValues");
					String correlID =request.getParameter("correlID");
					String directRuleID =request.getParameter("EditDirectRuleID");
					
					// The rule id is required here. It selects the brick and rule number for any
					// request sent during the poll.
					if (directRuleID == null || directRuleID.isEmpty()){
						throw new BadDataInputRuntimeException("ERROR: READ BRICK RULE DIRECTRULEID ID IS EMPTY - EXPECTED IS DIRECTRULEID");
					}
					// Without a correlation id from the client, a new request is sent to the brick
					// under a fresh id, followed by a 5000 ms wait before the first search.
					if (correlID == null || correlID.isEmpty()){
						correlID =new IDGenerator().createCorrelationID();
						XBeeFileFacade  xff = new XBeeFileFacade();
						BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
						BrickDirectRuleDataObject theRule = bdrf.findBrickDirectRuleByUniqueId(directRuleID);
						xff.readDRULE(theRule.getBricksuniqueId(), correlID, theRule.getRuleId());
						sleepSomeTime(5000);
					}
					// The first search may itself send up to two more requests with nibbled ids
					// when no answer file exists yet.
					JSPValuesForRDRLDataObject brickRule = readFromBrickRuleAnswerWithCorrelID(correlID,directRuleID);
					// still not found - look for the answer up to 10 more times
					if (brickRule == null){
						// Up to ten further searches, each after sleepSomeTime(1000), using the
						// version that sends nothing to the brick. The loop ends at the first
						// answer found.
						for (int i =0; i <10; i++){
							sleepSomeTime(1000);
							brickRule = readFromBrickRuleAnswerWithCorrelID(correlID);
							if (brickRule != null) {break;}
						}
						
					}
					// The client receives the toString form of the parsed RDRL values.
					response.getWriter().print(brickRule.toString());
				}else{
					// Any action other than writeRule and pollBrickValues aborts the request.
					throw new BadDataInputRuntimeException("ERROR: THE VALUE ["
						+ action+ "] FOR URL PARAMETER IS NOT SUPPORTED!");
						}	
			}
		}	
		/// TIME MEASUREMENT
		long end = System.currentTimeMillis();
		long time = end - start;
		// Same TIMING format as doGet, so both methods can be compared in one log.
		loggerTiming.info("TIMING\tJSPBrickDirectRuleDetails.doPost()\t"+time+"\t" + session.getId() + "\t" + start +"\t"+ end); 
	}
	/**
	 * @param request - user input
	 * @param session -just set
	 * @param theoneFromDB  - the old version of the rule
	 * @return true if the rule was written into the DB, false otherwise
	 */
	protected boolean actionWriteNewRuleValues(HttpServletRequest request,
			HttpSession session, BrickDirectRuleDataObject theoneFromDB)  {
		//1. retrieve data from JSP
		BrickDirectRuleDataObject newObj = readUserInputNewRuleValues(request);
		// Stays false unless the update and the brick write below both complete.
		boolean retval = false;
		//2.  now compare the brick id and the rule id
		boolean sameRule = true;
		// Brick id and rule id must match the stored rule. Otherwise error_msg_rulenotidetical is
		// set and nothing is written.
		if (!newObj.getBricksuniqueId().equals(theoneFromDB.getBricksuniqueId())){
			sameRule=false;
		}
		if (newObj.getRuleId() != theoneFromDB.getRuleId()){
			sameRule=false;
		}
		if (!sameRule){
			// action rule change by the user - error - we display and do nothing
			request.setAttribute("error_msg_rulenotidetical", "show");
		}else{
			// 4. if we are here the user hopefully wants to update - lets check
			if (theoneFromDB.isSimilar(newObj)){
				// nothing changed
				logger.info("NO CHANGE ON THE DIRECT RULE DETAIL DATA PERFORMED - WE DO NOT PROPAGATE VALUES");
				// isSimilar, defined on the data object, decides whether anything changed. When it
				// does, neither the database nor the brick is touched and false is returned.
				retval =  false;
			}else{
				// write the changes to the DB
				logger.info("THE DIRECT RULE DETAIL DATA CHANGES - WRITE IT TO DB");
				BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
				// Reuses the existing unique id so the update replaces the stored row instead of
				// adding one. The created timestamp is reset to the time of this save.
				newObj.setUniqueId(theoneFromDB.getUniqueId());
				newObj.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
				BrickDirectRuleUpdateObject bdru = new BrickDirectRuleUpdateObject(newObj);
				// The object returned by the update, not the form input, is what goes into the
				// session and to the brick.
				BrickDirectRuleDataObject bdrdo = bdrf.updateBrickDirectRule(bdru);
				session.setAttribute("db_directruleobj",bdrdo);
				// propagate the rule to the brick
				String correlID = request.getParameter("correlID");
				request.setAttribute("CORRELID_READDIRECTRULE", correlID);
				XBeeFileFacade xff = new XBeeFileFacade();
				BrickDirectRuleDataObject brickCompatible = 
					mapDirectRuleDataForBrick(bdrdo);
				xff.writeDRULE(bdrdo.getBricksuniqueId(),correlID,brickCompatible);
				retval =  true;
			}
		}
		return retval;
	}
	
	
	/**
	 * Opens the file, parses each line with processLine and returns the object from the last line.
	 * An IOException is printed and returns whatever was parsed before it, possibly null. Parse
	 * exceptions are not caught here.
	 */
	private BricksValueDataObject readFileAndReturnDataObject(
			String filename) {
		logger.info("----> readFileAndReturnDataObject("+filename+")");
		BufferedReader br = null;
		String sCurrentLine;
		BricksValueDataObject retVal = null;
		try {
			br = new BufferedReader(new FileReader(filename));
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = processLine(sCurrentLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		logger.info("<---- readFileAndReturnDataObject("+filename+") DATA OBJECT= "+retVal);
		return retVal;
	}
	
	/**
	 * Parses one 12-field RDRL answer line into a value list. Positions stay the same, except that
	 * position 6 is rewritten for OW operators above 9. Any other field count, or a command other
	 * than RDRL, throws a RuntimeException.
	 */
	private JSPValuesForRDRLDataObject processLineRDRL(String currentLine) {
		List<String> elements = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		ArrayList<String> retVal= new ArrayList<String>();
		
		if (elements.size() == 12) {
			if (!elements.get(1).equals("RDRL")) {
				throw new RuntimeException(
						"ERROR: THE FILE SHOULD HAVE RDRL AS COMMAND BUT CONTAINS ["
								+ elements.get(1)
								+ "] - CHECK FILE WITH CORREL ID ["
								+ elements.get(2) + "]");
			}
			
			// All twelve fields are copied in order, so callers can index the list exactly as the
			// line is laid out.
			retVal.add(elements.get(0));
			retVal.add(elements.get(1));
			retVal.add(elements.get(2));
			retVal.add(elements.get(3));
			retVal.add(elements.get(4));
			retVal.add(elements.get(5));
			retVal.add(elements.get(6));
			retVal.add(elements.get(7));
			retVal.add(elements.get(8));
			retVal.add(elements.get(9));
			retVal.add(elements.get(10));
			retVal.add(elements.get(11));

			int owOperator =0;
			try{
				// the OW operator at position 7 is hex; above 9 the value at position 6 is taken without sign and scaled by 10
				owOperator = Integer.parseInt(retVal.get(7), 16);
				// Operators 0 to 9 leave position 6 untouched. From 10 up, position 6 is rewritten
				// as a whole number.
				if (owOperator > 9){ 
					String owopValue = retVal.get(6).replace("+","");
					owopValue = owopValue.replace("-","");
					try {
						BigDecimal bd = new BigDecimal(owopValue);
						// The signs are removed first, then the value is multiplied by ten with
						// DECIMAL32 and rounded half-up to scale 0. For example, "-2.35" becomes
						// "2.35", then 23.50, then "24".
						bd = bd.multiply(new BigDecimal("10"), MathContext.DECIMAL32);
						bd = bd.setScale(0, RoundingMode.HALF_UP);
						retVal.set(6, bd.toString());
					} catch (NumberFormatException nfe2) {
						if (owopValue == null || owopValue.isEmpty()){
							throw new BadDataInputRuntimeException("ERROR: READING RDRL FILE WITh CORREDL ID ["
										+ retVal.get(2)	+ "] EXPECTED IN POS 6 A NUMBER FOR OW OPERATOR VALUE (SECOND CRITERIA) BUT THIS PARAMETER IS EMPTY OR NULL");
						}else{
							// OFFOFF is the only non-numeric value accepted. It is shown as
							// "OFFOFF (4096)"; any other text throws.
							if (owopValue.compareTo("OFFOFF") == 0){
								retVal.set(6, "OFFOFF (4096)");
							}else{
								throw new BadDataInputRuntimeException("ERROR: READING RDRL FILE WITh CORREDL ID ["
								+ retVal.get(2)	+ "] EXPECTED IN POS 6 A NUMBER FOR OW OPERATOR VALUE (SECOND CRITERIA) BUT RECEIVED ["
								+ retVal.get(6)
								);
							}
						}
					}
				}
				
			}catch(NumberFormatException nfe){
				throw new BadDataInputRuntimeException("ERROR: READING RDRL FILE WITh CORREDL ID ["
							+ retVal.get(2)	+ "] EXPECTED IN POS 5 A NUMBER FOR OW OPERATOR (SECOND CRITERIA) BUT RECEIVED ["
							+ retVal.get(5)
						);
			}

		} else {
			
				// Each line in an answer file must be a 12-field RDRL line. The first line that is
				// not stops the read with this exception.
				throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["
						+ elements.size() + "] ELEMENTS - BUT THE COMMAND ["
						+ elements.get(1) + "] FROM [" + currentLine
						+ "] IS NOT SUPPORTED!");

			
		}
		// Wraps the possibly rewritten list in the object the page and the poll response use.
		JSPValuesForRDRLDataObject retValObj = new JSPValuesForRDRLDataObject();
		retValObj.setValues(retVal);
		return retValObj;
	}
	
	/**
	 * Checks each rule field against the brick's ranges and encodes event and action names as
	 * numbers, returning a new object for writeDRULE. The first value out of range throws
	 * BadDirectRuleDataRuntimeException.
	 */
	private BrickDirectRuleDataObject mapDirectRuleDataForBrick(final BrickDirectRuleDataObject toTransform) {
		BrickDirectRuleDataObject validDataObj = new BrickDirectRuleDataObject();

		// RULE ID
		int ruleID = toTransform.getRuleId();
		// Rule numbers 0 to 16 inclusive pass, which is 17 values. For example, 16 passes and 17
		// throws.
		if (ruleID  >=0 && ruleID  <=16){
			validDataObj.setRuleId(ruleID);
		}else{
			throw new BadDirectRuleDataRuntimeException("ERROR: RULE ID VALUE IS FROM 0 TO 16 - BUt IS ["+ruleID+"]");
		}
		// status 
		int status = toTransform.getStatus();
		// Status must fit one byte, 0 to 255.
		if (status  >=0 && status  <=255){
			validDataObj.setStatus(status);
		}else{
			throw new BadDirectRuleDataRuntimeException("ERROR: STATUS IS FROM 0 TO 255 - BUt IS ["+status+"]");
		}
		
		// The unique id and created timestamp are copied as they are, without checks.
		validDataObj.setUniqueId(toTransform.getUniqueId());
		validDataObj.setCreatedtimestamp(toTransform.getCreatedtimestamp());
	

		// field 5 event in text - but sent as intger
		String event = toTransform.getEvent();
		int eventasint =-1 ;
		// A null or empty event throws before any name is compared.
		if (event  == null || event.isEmpty()){
			throw new BadDirectRuleDataRuntimeException("ERROR: EVENT IS D0, D1, E6, E7, 110, 120 fuer s und m timer --> 0 TO 255 - BUt IS EMPTY OR NULL");
		}
		// D0, D1, E6, E7, 110, 120 fuer s und m timer
		if ("D0".compareToIgnoreCase(event) == 0){
			// Names are compared without regard to case: D0 gives 25, D1 gives 26, E6 gives 8, E7
			// gives 9, MT gives 120 and ST gives 110. For example, "e7" is sent as "9".
			eventasint = 25;
		}else{
			if ("D1".compareToIgnoreCase(event) == 0){
				eventasint = 26;
			}else{
				if ("E6".compareToIgnoreCase(event) == 0){
					eventasint = 8;
				}else{
					if ("E7".compareToIgnoreCase(event) == 0){
						eventasint = 9;
					}else{
						if ("MT".compareToIgnoreCase(event) == 0){
							eventasint = 120;
						}else{
							if ("ST".compareToIgnoreCase(event) == 0){
								eventasint = 110;
							}else{
								// otherwise the event is given as a number
								try{
									// Any other event must be a decimal number from 0 to 255. For
									// example, "42" passes, while "300" or "D2" throws.
									eventasint = new Integer(event);
									if (eventasint < 0 || eventasint > 255){
										throw new BadDirectRuleDataRuntimeException("ERROR: EVENT IS FROM 0 TO 255 - BUt IS ["+event+"]");
									}
								}catch(NumberFormatException ex){
									throw new BadDirectRuleDataRuntimeException("ERROR: EVENT MUST BE A NUMBER FROM 0 TO 255 - BUt IS ["+event+"]",ex);
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
		}
		// The event is stored as the decimal string of its number.
		validDataObj.setEvent(eventasint+"");

		// field event comp a (timer positive --> the time in the "value" is e.g. "10" for 10 minutes or seconds --> "m or s - get this from event code / case"
		// comp value a
		int eventvalue = toTransform.getCompvaluea();
		// The comparison value A must fit one byte, 0 to 255.
		if (eventvalue  >=0 && eventvalue  <=255){
			validDataObj.setCompvaluea(eventvalue);
		}else{
			throw new BadDirectRuleDataRuntimeException("ERROR: EVENT VALUE (aka COMP VALUE A) IS FROM 0 TO 255 - BUt IS ["+eventvalue+"]");
		}


		// operation
		int owoperation = toTransform.getOperation();
		// The OW operation must also fit one byte, 0 to 255.
		if (owoperation  >=0 && owoperation  <=255){
			validDataObj.setOperation(owoperation);
		}else{
			throw new BadDirectRuleDataRuntimeException("ERROR: OW OPERATION IS FROM 0 TO 255 - BUt IS ["+owoperation+"]");
		}

		// OW comp value (comp value b) must be set
		BigDecimal owcomVal = toTransform.getCompvalueow(); 
		// The threshold is only checked for null. Its size and scale are passed on unchanged.
		if (owcomVal  == null){
			throw new BadDirectRuleDataRuntimeException("ERROR: OW COMP VALuE (aka COMP VALUE B) IS null");
		}
		validDataObj.setCompvalueow(owcomVal);


		// ACTION:  Uart 1 (decimal 28) 
		//can be b0 b1 b2 b3 b4 b5 b6 b7
        //  10 b0
        //  11  b1
        //  12 b2   1100
        //  13 b3   1101
        //  14  b4
        //  15   b5
        //  16  b6
        //  17  b7
		String action = toTransform.getAction();
		int actionasint =-1 ;
		if (action  == null || action.isEmpty()){
			throw new BadDirectRuleDataRuntimeException("ERROR: ACTION IS B), B1, UART1 ETC. FROM 0 TO 255 - BUt IS EMPTY OR NULL");
		}

		// Names are compared without regard to case: UART1 gives 28 and B0 to B7 give 10 to 17.
		// For example, "b3" is sent as "13".
		if ("UART1".compareToIgnoreCase(action) == 0){
			actionasint = 28;
		}else{
			if ("B0".compareToIgnoreCase(action) == 0){
				actionasint = 10;
			}else{
				if ("B1".compareToIgnoreCase(action) == 0){
					actionasint = 11;
				}else{
					if ("B2".compareToIgnoreCase(action) == 0){
						actionasint = 12;
					}else{
						if ("B3".compareToIgnoreCase(action) == 0){
							actionasint = 13;
						}else{
							if ("B4".compareToIgnoreCase(action) == 0){
								actionasint = 14;
							}else{
								if ("B5".compareToIgnoreCase(action) == 0){
									actionasint = 15;
								}else{
									if ("B6".compareToIgnoreCase(action) == 0){
										actionasint = 16;
									}else{
										if ("B7".compareToIgnoreCase(action) == 0){
											actionasint = 17;
										}else{
											// otherwise the action is given as a number
											try{
												// Any other action must be a decimal number from 0
												// to 255. Both a non-number and an out-of-range
												// number throw with the action in the message.
												actionasint = new Integer(action);
												if (actionasint < 0 || actionasint > 255){
													throw new BadDirectRuleDataRuntimeException("ERROR: ACTION B0, B1, UART1 ETC. OR NUMBER FROM 0 TO 255 - BUt IS ["+action+"]");
												}
											}catch(NumberFormatException ex){
												throw new BadDirectRuleDataRuntimeException("ERROR: ACTION B0, B1, UART1 ETC. OR NUMBER FROM 0 TO 255 - BUt IS ["+action+"]");
											} 
											
										}
										
									}
									
								}
								
							}
							
						}
						
					}
						
				}
					
			}
				
		}
		// Stored as the decimal string, like the event.
		validDataObj.setAction(actionasint+"");


		// ACTION VALUE (b0, b1 ... OR UAR1 - just go forward
        ////////////// IS 1 or 0 or decimal action.value
		int actionvalue = toTransform.getActionvalue();
		// The action value must fit one byte, 0 to 255.
		if (actionvalue  >=0 && actionvalue  <=255){
			validDataObj.setActionvalue(actionvalue);
		}else{
			throw new BadDirectRuleDataRuntimeException("ERROR: ACTION VALUE IS FROM 0 TO 255 - BUt IS ["+actionvalue+"]");
		}

		// BRICKID - must have 16 characters
		String brickid = toTransform.getBricksuniqueId();
		if (brickid  == null || brickid.isEmpty()){
			throw new BadDirectRuleDataRuntimeException("ERROR: BRICKID IS EMPTY OR NULL");
		}
		// The brick id must be exactly 16 characters after the empty check. For example, a
		// 15-character id throws and reports both its length and its value.
		if (brickid.length() != 16){
			throw new BadDirectRuleDataRuntimeException("ERROR: BRICKID LENGTH MUST BE 16 but is ["+brickid.length()+"] CHECK ["+brickid+"] ");
		}
		validDataObj.setBricksuniqueId(brickid);
	
		
		
		// Only the checked fields plus unique id and created timestamp are set. The rule
		// description is not copied into the brick object.
		return validDataObj;
	}
	
	
}
