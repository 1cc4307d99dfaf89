/*
 * Serves the brick direct rule page and reads the command files queued for the bricks. doGet may
 * first copy the values of one stored direct rule onto the rule with a chosen number of the same
 * brick, and may delete a named file. It then puts the facade's list of direct rules and the
 * parsed command files of the to-brick folder into the session and forwards to
 * brickdirectrule.jsp. Each command file is read line by line through processLine, which maps
 * tab-separated fields to a data object by field count and command keyword. RDOW lines also search
 * the processed folder for the file with the same correlation id to read its one-wire address, and
 * doPost starts a data download for AJAX calls.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BrickDirectRuleFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.exceptions.FileSystemInconsistentRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareDataDownload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.comperator.JSPToBrickFileContentDataObjectComperator;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BrickDirectRuleUpdateObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSPToBrickFileContentDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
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
 * Servlet implementation class JSPBrickDirectRule
 */
public class JSPBrickDirectRule extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSPBrickDirectRule.class); 
    private static Logger loggerTiming = Logger.getLogger("timingLogger");
       
	    
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
    	logger.info("======>> @ BRICKDIRECTRULE PAGE doGet");
    	long start = System.currentTimeMillis();
    	// One time is taken at the start and stamped on every parsed command file below, so all
    	// entries of one page view share the same "now".
    	Timestamp tsn = new Timestamp(System.currentTimeMillis());

		super.doGet(request, response);
		
		String ruleToCopy = request.getParameter("CopyDirectRuleID");
		// The copy runs only when both the source rule id and a target rule number are present; if
		// the target number is null or empty, the copy is skipped without any message.
		if ((ruleToCopy!=null) && !ruleToCopy.isEmpty()) {
			String targetRuleStr = request.getParameter("new_ruleIDTarget");
			int targetRule = -1;
			if ((targetRuleStr!=null) && !targetRuleStr.isEmpty()) {
				try {
					targetRule = new Integer(targetRuleStr);
					// Target numbers must lie in 0..15, so "16" and "-1" are rejected and "15" is
					// accepted; text that is not a number fails in the Integer parse and is
					// reported by the catch below.
					if (targetRule<= -1 || targetRule>=16) {
						throw new BadDataInputRuntimeException("ERROR: TARGET RULE MUST BE BETWEEN 0 and 15 (included) BUT WE RECEIVED ["+targetRuleStr+"] - CHECK INPUT AND TRY AGAIN");
					}
				}
				catch(java.lang.NumberFormatException es) { 
					throw new BadDataInputRuntimeException("ERROR: TARGET RULE IS SUPPOSEd TO BE A NUMBER BUT WE RECEIVED ["+targetRuleStr+"] - CHECK INPUT AND TRY AGAIN");
				}
				BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
				BrickDirectRuleDataObject makeACopyOfTHisOne = bdrf.findBrickDirectRuleByUniqueId(ruleToCopy);
				if (makeACopyOfTHisOne==null) {
					throw new BadDataInputRuntimeException("ERROR: CANT COPY RULE WITH ID ["+ruleToCopy+"] BECAUSE NO SUCH RULE FOUND IN DB!!!");
				}
				// The target is searched only among the rules of the source rule's own brick, so a
				// copy never crosses bricks; the cast needs the facade to return an ArrayList.
				ArrayList<BrickDirectRuleDataObject> allRulesOfBrick = (ArrayList<BrickDirectRuleDataObject>)bdrf.findBrickDirectRulesByBrickUniqueId(makeACopyOfTHisOne.getBricksuniqueId());
				ArrayList<BrickDirectRuleDataObject> targetRuleList = new ArrayList<BrickDirectRuleDataObject>();
				for (int i=0;i<allRulesOfBrick.size(); i++) {
					BrickDirectRuleDataObject ele = allRulesOfBrick.get(i);
					if (ele.getRuleId()==targetRule) {
						targetRuleList.add(ele);
					}
				}
				// Exactly one rule with the target number must exist: two or more end here, and
				// none ends in the else branch below, both with DataInconsistentRuntimeException.
				if (targetRuleList.size()>1) {
					throw new DataInconsistentRuntimeException("ERROR: WE FOUND ["+targetRuleList.size()+"] DIRECT RULES WITH ID ["+targetRule+"] FOR BRICK ["+makeACopyOfTHisOne.getBricksuniqueId()+"] BUT WE EXPECTED ONLY 1 RULE. CHECK DB ENTRIES!!!");
				}
				if (targetRuleList.size()==1) {
					BrickDirectRuleDataObject ele = targetRuleList.get(0);
					// The found target row takes over the rule values of the source and is then
					// stored through an update object; for example, copying rule 3 of a brick onto
					// number 7 rewrites that brick's rule 7. If the target number equals the
					// source's own number, the source row is updated from itself.
					ele.copyRuleValuesFrom(makeACopyOfTHisOne);
					BrickDirectRuleUpdateObject bdruo = new BrickDirectRuleUpdateObject(ele);
					bdrf.updateBrickDirectRule(bdruo);
				}
				else {
					logger.error("should not come in here!!! check consistency of brick direct rule table ");
					throw new DataInconsistentRuntimeException("ERROR: WE FOUND ["+targetRuleList.size()+"] DIRECT RULES WITH ID ["+targetRule+"] FOR BRICK ["+makeACopyOfTHisOne.getBricksuniqueId()+"] BUT WE EXPECTED ONLY 1 RULE. CHECK DB ENTRIES!!!");
				}
				
				
			}
				
		}
		
		
		
		
		// The delete runs whenever the deleteFileWithName parameter exists, even with an empty
		// value.
		if (this.isThisFileDeleteCOmmand(request)) {
			PrepareDataDownload pre = new PrepareDataDownload();
			String filetodel = request.getParameter("deleteFileWithName");
			pre.deleteFile(filetodel);
		}
	
		BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
		List<BrickDirectRuleDataObject> alldirectules = bdrf.findAllBrickDirectRules();
		HttpSession session=request.getSession(true);
		// The rule list is put in the session rather than the request, so it is kept for the
		// session and not only for this page view.
		session.setAttribute("directrulesindb_list",alldirectules);
		
				
		
		ArrayList <JSPToBrickFileContentDataObject > latestdataToBrick = createDataListFromToBrickFolder(tsn.getTime());
		ArrayList <JSPToBrickFileContentDataObject > latestdataToBrickOrg = new ArrayList <JSPToBrickFileContentDataObject >();
		for (int i=0;i<latestdataToBrick.size(); i++) { // deep copy of each entry before sorting
			JSPToBrickFileContentDataObject oob = latestdataToBrick.get(i);
			latestdataToBrickOrg.add(new JSPToBrickFileContentDataObject(oob));
		}
		
		Collections.sort(latestdataToBrick, new JSPToBrickFileContentDataObjectComperator()); 
		
		session.setAttribute("latestdataPendingOrFailed",latestdataToBrick);
		// The pending-or-failed count is the number of parsed command files, while
		// successfulEventsSize holds the number of stored direct rules.
		session.setAttribute("pendingFailedEventsSize", latestdataToBrick.size());
		session.setAttribute("successfulEventsSize", alldirectules.size());
				
		String message = "Brick Direct Rules";
		request.setAttribute("message", message);
		request.getRequestDispatcher("brickdirectrule.jsp").forward(request, response);
		// The end time is taken after the forward, so the logged duration includes rendering the
		// JSP.
		long end = System.currentTimeMillis();
		long time = end-start;
		loggerTiming.info("TIMING\tJSPBrickDirectRule.doGet()\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end);
		logger.info("<<====== @ BRICKDIRECTRULE PAGE doGet");
	}

	/**
	 * Logs the name of every plain file under folder, descending into subfolders recursively;
	 * folder must be an existing directory, because listFiles returns null for anything else.
	 */
	public void listFilesForFolder(final File folder) {
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
            	logger.info(fileEntry.getName());
            }
        }
    }
	
	/**
	 * Parses each plain file directly inside folder; subfolders are only logged through
	 * listFilesForFolder and never parsed. A file whose parse yields null, such as an empty file
	 * or a four-field line other than ND, is also left out of the result.
	 */
	public ArrayList <BricksValueDataObject> listFilesForFolderAndParse(final File folder) {
		logger.info("---> listFilesForFolderAndParse("+folder+")");
		ArrayList <BricksValueDataObject> retval = new ArrayList <BricksValueDataObject>();
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                System.out.println(fileEntry.getName());
                BricksValueDataObject data = this.readFileAndReturnDataObject(folder.getPath()+System.getProperty("file.separator")+fileEntry.getName() ); 
                if (data!=null) retval.add(data); // a file gone before it was read is left out
            }
        }
        logger.info("<--- listFilesForFolderAndParse("+folder+") length= "+retval.size());
        return retval;
    }

	
	/**
	 * Reads the folder named by the property filetrigger.dir.tobrick and keeps only files whose
	 * last line parses to a JSPToBrickFileContentDataObject, which are the sendSPTA/sendSPTB,
	 * heartbeat, sendPING, RDOP, readPLIST, readOW, readADC, readDRULE and writeDRULE forms; other
	 * commands are dropped. Each kept entry gets timestampNow.
	 */
	public ArrayList <JSPToBrickFileContentDataObject > createDataListFromToBrickFolder(long timestampNow) {
		logger.info("---> createDataListFromToBrickFolder("+timestampNow+")");
		File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
		ArrayList <JSPToBrickFileContentDataObject > retval = new ArrayList <JSPToBrickFileContentDataObject >();
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                System.out.println(fileEntry.getName());
                BricksValueDataObject data = this.readFileAndReturnDataObject(folder.getPath()+System.getProperty("file.separator")+fileEntry.getName() ); 
                if (data instanceof JSPToBrickFileContentDataObject) {
                	((JSPToBrickFileContentDataObject)data).setTimestampNowLong(timestampNow);
	                retval.add((JSPToBrickFileContentDataObject)data);
                }
                
            }
        }
        logger.info("<--- createDataListFromToBrickFolder("+timestampNow+") length= "+retval.size());
        return retval;
    }

	
	/**
	 * A name matches when it contains "__CORR_" + id + "__", so id 42 matches a name holding
	 * __CORR_42__ but not one holding __CORR_420__. One match yields a list with the one-wire
	 * address read from that file, several matches yield an empty list, and none throws
	 * FileSystemInconsistentRuntimeException carrying the folder and the id.
	 */
	private ArrayList<String> searchForFileWithCorrelIDInFolder(String correlID, String listentodir) {
		logger.info("----> searchForFileWithCorrelIDInFolder("+correlID+","+listentodir+")");
		File folder = new File(listentodir);
		int counterFoundFiles = 0;
		String filename = "";
		ArrayList<String> retval = new ArrayList<String>();
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
            	if (fileEntry.getName().contains("__CORR_"+correlID+"__")) { // the id as it stands in the command file name
            		counterFoundFiles++;
            		filename = fileEntry.getName();
            	}
            }
        }
        if (counterFoundFiles>1){
        	// more than one matching file: nothing is returned
        }
        else if (counterFoundFiles==1){
        	// Only the last matching name was kept, which is enough because this branch runs only
        	// for exactly one match.
        	String owAddress = this.readOWaddress(folder.getPath()+System.getProperty("file.separator")+filename); 
        	retval.add(owAddress);	
        }
        else {
        	FileSystemInconsistentRuntimeException fiex = new FileSystemInconsistentRuntimeException("ERROR: NO FILE WITH CORRELID ["+correlID+"] FOUND IN DIRECTORY ["+listentodir+"] - DID SOMEWONE DELETE THIS FILE?");
        	fiex.setFilename(listentodir);
        	fiex.setCorrelId(correlID);
        	throw fiex;
        }
        logger.info("<---- searchForFileWithCorrelIDInFolder("+correlID+","+listentodir+") Length= "+retval.size());
		return retval;
	}

	
	/**
	 * Every line is parsed but only the last line's result is returned, so an unsupported line
	 * anywhere in the file still throws from processLine. An empty file, or one that cannot be
	 * opened, gives null, and an IOException is only printed while whatever was parsed before it
	 * is returned.
	 */
	private BricksValueDataObject readFileAndReturnDataObject(String filename) {
		logger.info("----> readFileAndReturnDataObject("+filename+")");
		BufferedReader br = null;
		BricksValueDataObject retVal = null;
		try {
			String sCurrentLine;
			br = new BufferedReader(new FileReader(filename));
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = processLine(sCurrentLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		logger.info("<---- readFileAndReturnDataObject("+filename+") DATA OBJECT= "+retVal);
		return retVal;
	}
		
	private BricksValueDataObject processLine(String currentLine) {
		// Fields are split at each tab together with the spaces around it, so "0x13A2 \t RULE"
		// gives ["0x13A2", "RULE"]; split drops trailing empty fields, which lowers the count used
		// to pick a branch below.
		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		BricksValueDataObject o = null;
		// Seven fields must carry the RULE command, and any other seven-field command throws;
		// field 2 is the correlation id, field 3 the reading port, and fields 4 and 5 go to the
		// constructor.
		if (items.size()==7) {
			if (items.get(1).equals("RULE")) {
				o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), "UNKNOWN", items.get(4).trim(), items.get(5).trim());
			}
			else {
				throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+items.size()+"] ELEMENTS - BUT THE COMMAND ["+items.get(1)+"] FROM ["+currentLine+"] IS NOT SUPPORTED!");
			}
			o.setXbeeCorrelID(items.get(2).trim());
			o.setReadingport(items.get(3).trim());
			o.setCommand(items.get(1).trim());
		} // end if size==7
		else if (items.size()==6) {
			if (items.get(1).trim().equals("RDOW")) { // we image the 1 wire address into the readport field
				try {
					// If the constructor rejects fields 4 and 5 with IllegalArgumentException, the
					// object is built again from fields 3 and 4.
					o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), items.get(4).trim(), items.get(5).trim());
				}
				catch(java.lang.IllegalArgumentException ill) {
					o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), items.get(3).trim(), items.get(4).trim());
				}
				// now go find again the correct ow address - as we can only search the folder we need to find ow address with same correlID
				String correelId = items.get(2).trim();
				String port = "";
				try {
					// The reading port becomes the one-wire address from the processed-folder file
					// with the same correlation id. A missing or unreadable file sets "?", while
					// several matching files give an empty list and the RuntimeException below,
					// which this catch does not take.
					ArrayList<String> listA = this.searchForFileWithCorrelIDInFolder(correelId, PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
					if (listA.size()==1) {
						port=listA.get(0);
					} else {
						throw new RuntimeException("SOME CRAZY STUFF - EXPECTED TO GET SOME REsuLT - BUT NO DATA PARSED FOR CORRELID ["+correelId+"]");
					}
				}
				catch (FileSystemInconsistentRuntimeException fiex) {
					// we cover up if file is missing
					logger.error("ERROR: WE COVER UP THIS ERROR AS NOT CRITICAL - THOUGH WE LOG IT: "+fiex);
					port = "?";
				}
				o.setXbeeCorrelID(correelId);
				o.setReadingport(port);
				o.setCommand(items.get(1).trim());
				
			}
			else { // go here for all commands without if statement
				try {
					o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), items.get(4).trim(), items.get(5).trim());
				}
				catch(java.lang.IllegalArgumentException ill) {
					o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), items.get(3).trim(), items.get(4).trim());
				}
				// In this branch field 3 stays the reading port, unlike the RDOW branch.
				o.setXbeeCorrelID(items.get(2).trim());
				o.setReadingport(items.get(3).trim());
				o.setCommand(items.get(1).trim());
			}
			
		} // end if size==6
		else if (items.size()==5 && (items.get(1).startsWith("sendSPTA") || items.get(1).startsWith("sendSPTB"))) {
			JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
			ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
			ele.setCommand(items.get(1));
			ele.setValue(items.get(2));
			// Only a command exactly one character longer than sendSPTA sets a subaddress, so a
			// bare sendSPTA leaves it unset; fields 1 to 4 are taken without trimming.
			if (items.get(1).length()==("sendSPTA".length()+1)) {
				ele.setSubaddress(items.get(1).substring(8, 9)); // the subaddress is always the 9th char in String sendSPTA1
			}
			ele.setCorrelid(items.get(3));	
			ele.setTimestamp(items.get(4));
			o = ele;
		} // end if size==5
		else if (items.size()==5 && (items.get(1).equals("heartbeat") || items.get(1).equals("sendPING") || items.get(1).equals("RDOP") || items.get(1).equals("readPLIST"))) {
			// For these commands field 2 is ignored, and value and subaddress are set to empty
			// strings.
			JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
			ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
			ele.setCommand(items.get(1));
			ele.setValue("");
			ele.setSubaddress("");
			ele.setCorrelid(items.get(3));	
			ele.setTimestamp(items.get(4));
			o = ele;
		} // end if size==5
		else if (items.size()==5 && (items.get(1).equals("readOW"))) {
			JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
			ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
			ele.setCommand(items.get(1));
			ele.setValue("");
			// For readOW, field 2 is stored as the subaddress; processLineGetOWAddress reads the
			// same field as the one-wire address.
			ele.setSubaddress(items.get(2));
			ele.setCorrelid(items.get(3));	
			ele.setTimestamp(items.get(4));
			o = ele;
		} // end if size==5
		else if (items.size()==5 && (items.get(1).equals("readADC"))) {
			JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
			ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
			ele.setCommand(items.get(1));
			ele.setValue(items.get(2));
			ele.setCorrelid(items.get(3));	
			ele.setTimestamp(items.get(4));
			o = ele;
		} // end if size==5
		else if (items.size()==5 && (items.get(1).equals("sendSLIST") || items.get(1).equals("sendPLIST"))) {
				// Only fields 0, 1 and 4 are used; fields 2 and 3 are not read, and the same holds
				// for ND and findall below.
				o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), items.get(4).trim());
			}
		else if (items.size()==5 && (items.get(1).equals("ND") || (items.get(1).equals("findall")))) {
				o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), items.get(4).trim());
		}
		else if (items.size()==5 && (items.get(1).equals("PING"))) {
			// The EXECUTIONTIME= prefix is stripped from field 4, so "EXECUTIONTIME=120" becomes
			// "120"; field 3 is passed as the fourth constructor argument.
			o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), "TIMEDURATION", items.get(4).trim().replace("EXECUTIONTIME=", ""), items.get(3).trim());
			o.setCommand(items.get(1).trim());
			o.setXbeeCorrelID(items.get(2).trim());
		}
		else if (items.size()==5 && (items.get(1).equals("readVERSION"))) {
			o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(), "9.9", items.get(4).trim());
			o.setCommand(items.get(1).trim());
			o.setXbeeCorrelID(items.get(2).trim());
		}
		else if (items.size()==5 && (items.get(1).equals("RDRL"))) {
			// RDRL builds its object field by field: field 3 becomes the created timestamp and
			// field 4 is not read.
			o = new BricksValueDataObject();  
			o.setCommand(items.get(1).trim());
			o.setXbeeCorrelID(items.get(2).trim());
			o.setBrickstuniqueId(formatBricksUniqueID(items.get(0).trim()));
			o.setCreatedtimestamp(items.get(3).trim());

			
		}
		else if (items.size()==5 && (items.get(1).equals("readDRULE"))) {
			// Field 2 fills both value and reading port, and the correlation id comes from field 3
			// here, not from field 2 as in the six- and seven-field forms.
			JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
			ele.setCommand(items.get(1).trim());
			ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
			ele.setValue(items.get(2).trim());
			ele.setReadingport(items.get(2).trim());
			ele.setXbeeCorrelID(items.get(3).trim());
			ele.setBrickstuniqueId(formatBricksUniqueID(items.get(0).trim()));
			ele.setTimestamp(items.get(4));
			o = ele;
			
		} 
		else if (items.size()==12 && (items.get(1).equals("writeDRULE"))) {
			// writeDRULE needs exactly twelve fields; only fields 0, 1, 2, 10 and 11 are copied,
			// and fields 3 to 9 are not read here.
			JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
			ele.setCommand(items.get(1).trim());
			ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
			ele.setValue(items.get(2).trim());
			ele.setReadingport(items.get(2).trim());
			ele.setXbeeCorrelID(items.get(10).trim());
			ele.setBrickstuniqueId(formatBricksUniqueID(items.get(0).trim()));
			ele.setTimestamp(items.get(11));
			o = ele;
			
		}
		else if (items.size()==4){
			// A four-field line other than ND returns null without an error, so its file is left
			// out by the list builders.
			if (items.get(1).trim().equalsIgnoreCase("ND")) {
				o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()), items.get(1).trim(),items.get(3).trim());
			}
		}
		else {
			// Reached by any field count other than 4, 5, 6, 7 and 12, and also by five- or
			// twelve-field lines whose command matches none of the branches above.
			logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
			for (int i=0;i<items.size(); i++) {
				String token = items.get(i);
				logger.error(token);
			}
			throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+items.size()+"] ELEMENTS - COMMAND ["+(items.size()>1 ? items.get(1) : "")+"] FROM ["+currentLine+"] IS NOT SUPPORTED FOR THE MAPPING TO A JSPToBrickFileContentDataObject OBJ!!! - NEED TO EXTEND IT");
		}
		
		return o;
	}

	
	   /**
	    * Creates a download only when the ajax parameter is non-empty; without it, the answer is
	    * still "success" and nothing is done. Any exception from the download is printed and turns
	    * the answer into "failure".
	    */
	   private String processCreateDownloadAJAXRequest(HttpServletRequest request) {
			String retval = "success";
	    	String ajaxtxt = request.getParameter("ajax");
	    	if (ajaxtxt!=null && !ajaxtxt.isEmpty()) {
	    	    try{
					PrepareDataDownload pdd = new PrepareDataDownload();
					pdd.createDownload();
					
			    }catch(Exception e)
			    {
			    	e.printStackTrace();
			    	retval = "failure";
			    }
	    	}
	    	return retval;
		}
	   
	private String formatBricksUniqueID(String xbeeAddress) {
		// Removes every "0x" and every comma, so "0x13,A2" becomes "13A2".
		String retval = xbeeAddress.replace("0x", "").replace(",", "").trim();
		return retval;
	}
	
    @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
    	long start = System.currentTimeMillis();
		String resonse = processCreateDownloadAJAXRequest(request);
		response.setContentType("text/plain");  // Set content type of the response.
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(resonse);    // Write response body.
		// The session is fetched, and created if absent, only so its id can go into the timing
		// line.
		HttpSession session=request.getSession(true);
    	long end = System.currentTimeMillis();
    	long time = end-start;
    	loggerTiming.info("TIMING\tJSPEventLog.doPost()\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end);
	}

    private boolean isThisFileDeleteCOmmand(HttpServletRequest request) {
    	// True whenever the parameter is present, even with an empty value; only a missing
    	// parameter gives false.
    	boolean retval = true;
		String filetodel = request.getParameter("deleteFileWithName");
		if (filetodel==null) {
			retval = false;
		}
    	return retval;
    }

	/**
	 * Keeps only the last line's result; any IOException becomes a
	 * FileSystemInconsistentRuntimeException, which processLine catches for RDOW lines and turns
	 * into "?".
	 */
	private String readOWaddress(String filename) {
		BufferedReader br = null;
		String retVal = null;
		try {
			String sCurrentLine;
			br = new BufferedReader(new FileReader(filename));
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = this.processLineGetOWAddress(sCurrentLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileSystemInconsistentRuntimeException("ERROR: CAN NOT READ FILE ["+filename+"]");
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return retVal;
	}


	/**
	 * Accepts only five-field lines: readOW gives field 2, PING gives the text NO OW ADDRESS, and
	 * any other five-field command gives null, while a line of any other length throws.
	 */
	private String processLineGetOWAddress(String currentLine) {
		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
		String retVal=null;
		if (items.size()==5) {
			if (items.get(1).trim().equals("readOW")) {
				retVal=items.get(2).trim();
			}
			else if (items.get(1).trim().equalsIgnoreCase("PING")) {
				retVal="NO OW ADDRESS";
			}
		}
		else {
			logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
			for (int i=0;i<items.size(); i++) {
				String token = items.get(i);
				logger.error(token);
			}
			throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+items.size()+"] ELEMENTS - 5 OR 6 ARE EXPECTED");
		}
		return retVal;
	}

	

	
}
