/*
 * Drives a management page for FTP server entries and the links between those servers and bricks.
 * doGet first runs the parent class handling, then applies whichever actions the request
 * parameters ask for: deleting a server, linking a brick, editing a link's colour and schedule,
 * removing links, checking a rule copy or deleting a file. It then puts the server lists, the
 * bricks with status 1 and the parsed contents of the "to brick" folder into the session and
 * forwards to ftpserverlist.jsp. Folder files are read line by line; each line is split on tabs
 * and mapped by its column count and command into a value object, and the last line of a file
 * decides the result. doPost answers an AJAX call by creating a download and writing "success" or
 * "failure" as plain text, and both handlers send a timing record to a separate logger.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.FTPServerFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.FileSystemInconsistentRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareDataDownload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.FTPServerBrickListDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.JSPToBrickFileContentDataObject;
import com.jalmefen.util.global.dto.NmBricksFTPServerDataObject;
import com.jalmefen.util.global.dto.NmBricksFTPServerUpdateObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class for Servlet: ftpserver
 */
public class JSPFtpserver  extends JSPAbstractTMOR{
   private static final long serialVersionUID = 1L;

   
	private static Logger logger = Logger.getLogger(JSPFtpserver.class);
	/**
	 * Receives one tab-separated record per request: method name, elapsed milliseconds, session
	 * id, start and end in epoch milliseconds.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger"); 

	/* 
	 *  (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */	
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	logger.info("======>> @ JSPFtpServer PAGE doGet");
    	// Serves twice: as the base for the elapsed time logged at the end, and as the "now" value
    	// stamped onto every parsed to-brick entry.
    	long start = System.currentTimeMillis();
    	Timestamp st_timestamp = new Timestamp(System.currentTimeMillis());
    	// The parent class handling runs before any action below is looked at.
    	super.doGet(request, response);
    	
    	// One facade instance serves every action and the final listing in this request.
    	FTPServerFacade ftpsf  = new FTPServerFacade();
        //delete an ftpserver
        String action = request.getParameter("action");
        // Actions are matched case-insensitively after trimming. A delete only happens when ftpuid
        // is exactly 22 characters, which is the shape of a unique id throughout this method; any
        // other length is ignored without an error.
        if (action != null &&  "delete".equalsIgnoreCase(action.trim())){
        	String id = request.getParameter("ftpuid");
        	if( id != null && id.trim().length() == 22){
        		ftpsf.deleteFTPServerByUniqueID(id);
        	}       	
        }
        
        // connectNM links a brick to a server. The server id must be 22 characters long and must
        // exist in the database, otherwise the request fails with BadDataInputRuntimeException.
        if (action != null &&  "connectNM".equalsIgnoreCase(action.trim())){
        	String ftpId = request.getParameter("hFTPServerSelected").trim();
        	FTPServerDataObject ftpServer = null;
        	if( ftpId != null && ftpId.trim().length() == 22){
        		 ftpServer = ftpsf.findFTPServerByUniqueId(ftpId);       		 
        		 if(ftpServer == null){
            		throw new BadDataInputRuntimeException("ERROR: THE FTPServer UID [" + ftpId + "] IS NOT VALID");
            	 }
        	}else{
        		throw new BadDataInputRuntimeException("ERROR: THE FTPServer UID [" + ftpId + "] IS NOT VALID");
        	}
        	// After the check above, ftpServer is non-null here. A brick id of any length other
        	// than 22 creates no link and raises no error.
        	String bUid = request.getParameter("pickBrickForFTP").trim();
        	if( bUid != null && bUid.length() == 22){
        		//first read from DB that brick ... 
        		BricksFacade bf  = new BricksFacade();
        		BricksDataObject foundB = bf.findBrickByUniqueId(bUid);
        		// The brick must exist. The new link record carries only the two unique ids and no
        		// colour or schedule.
        		if(foundB != null){
        			NmBricksFTPServerUpdateObject newEntry = new NmBricksFTPServerUpdateObject();
        			newEntry.setBricksuniqueId(foundB.getUniqueId());
        			newEntry.setFtpserveruniqueId(ftpServer.getUniqueId());
        			ftpsf.createNMBrickFTPServer(newEntry);
        		}else{
        			throw new BadDataInputRuntimeException("ERROR: THE BRICK SELECTED WITH BRICK UID [" + bUid + "] TO PUBLISH DTP DATA IS NOT VALID AS THE DATA BASE TABLE brickst REUTRNS null ELEMENTS");
        		}	        		
        	}
        }
        
        // editNM changes the colour code and cron schedule of an existing brick-to-server link,
        // identified by hNMUniqueID.
        if (action != null &&  "editNM".equalsIgnoreCase(action.trim())){
        	String nmId = request.getParameter("hNMUniqueID").trim();
        	String brickId = request.getParameter("hBrickUniqueID").trim();
        	String ftpId = request.getParameter("hFTPServerSelectedNMedit").trim();
        	if( nmId != null && nmId.trim().length() == 22){
        		 //OK input valid
        	}else{
        		throw new BadDataInputRuntimeException("ERROR: TTHE NM BRICKFTPServer UID [" + nmId + "] IS NOT VALID");
        	}
        	// The link must already exist. Only its colour and schedule are changed before it is
        	// written back.
        	NmBricksFTPServerDataObject nmBFTPobj = ftpsf.findNmBricksFTPServerByUniqueId(nmId);
        	if(nmBFTPobj == null){
        		throw new BadDataInputRuntimeException("ERROR: THE NM BRICKFTPServer UID [" + nmId + "] IS NOT VALID - NOTHING FOUND IN DB TABLE nmbricksftpservert");
        	}
        	//OK check 
        	if(brickId != null && brickId.length() == 22){
        		// A brick id that is not 22 characters skips the update without an error. A
        		// 22-character id that differs from the brick stored on the link throws, so a form
        		// cannot move a link to another brick.
        		if( (nmBFTPobj.getBricksuniqueId() != null) &&  nmBFTPobj.getBricksuniqueId().equals(brickId) ){
         			//OK just in case the user has changed the flow of this form, lets sanity check the 2
        			//read out color code and schedule
        			String color = request.getParameter("colorcode").trim();
        			String schedule = request.getParameter("ftpschedule").trim();
        			if( color ==null || color.isEmpty()){
        				throw new BadDataInputRuntimeException("ERROR: THE PROVIDED COLOR CODE IS EMPTY OR NULL!!!");
        			}
        			// Normalised before matching: "A1B2C3" becomes "#A1B2C3" here and "#a1b2c3"
        			// after the lowercasing below.
        			if (!color.startsWith("#")){
        				color = "#" + color;
        			}
        			//to be sure this is good
        			color = color.toLowerCase();
        			//pattern to define if color code is present
        			final Pattern colorPattern = Pattern.compile("#([0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8})");
          	        // The pattern accepts 3, 6 or 8 hex digits after the '#'. For example "#fff",
          	        // "#a1b2c3" and "#a1b2c3ff" match, while "#a1b2" or "#ggg" end up in the
          	        // exception below.
          	        Matcher m = colorPattern.matcher(color);
        	        boolean isColor = m.matches();
        			if(isColor){
        				//ok we got a pattern that matches the color code
        				//store it without the leading #
        				if(color.startsWith("#")){
        					// Stored without the '#', so "#a1b2c3" goes to the database as
        					// "a1b2c3".
        					String colorcodeToDB= color.substring( 1 , color.length());
        					nmBFTPobj.setColorcode(colorcodeToDB);
        				}else {
        					nmBFTPobj.setColorcode(color);
        				}
        				
        				if (schedule!=null && !schedule.isEmpty()){
        					nmBFTPobj.setCronschedule(schedule);
        				}
        				//and the update is done lets transform this into UpdateObject for push (an empty schedule keeps the one stored)
       		                NmBricksFTPServerUpdateObject nmUDO = new 	NmBricksFTPServerUpdateObject(nmBFTPobj);
       		                //now lets push it and see what we got
       		                ftpsf.updateNMBrickFTPServer(nmUDO);
        			}else {
        				throw new BadDataInputRuntimeException("ERROR: THE PROVIDED COLOR CODE [" + color + "] IS NOT VALID - EXPECT A 6 DIGIT HEX VALUE !!!");
        			}
        			
        		} else{
        			//nothing to do - fail over error message 
        			throw new BadDataInputRuntimeException("ERROR: THE NM BRICKFTPServer OBJ WITH ID [" + nmId + "] DOES NOT POINT TO THE PROVIDED BRICK ID [" + brickId + "] BUT TO [" + nmBFTPobj.getBricksuniqueId() + "] - THIs IS A DATA INCONSISTENCY!!!");  
        		}
        		
        	}
        }
        
        
        
        //remove command
        //the user clicked on the remove button for one edge in the UI
        //so we have to remove the MN also for it
    	String action2 = request.getParameter("action");
        // Removes every link between one brick and one server. Both ids must be exactly 22
        // characters, otherwise the request fails.
        if (action2 != null &&  "remove".equalsIgnoreCase(action2.trim())){
        	String id = request.getParameter("ftpuid");
        	if( id == null || id.trim().length() != 22 ){
        		throw new BadDataInputRuntimeException("ERROR: Bad Data input. ftpuid needs to be a valid Id but is [" +id +"]" );
        	}
        	String brickId = request.getParameter("brickUid");
        	if( brickId == null || brickId.trim().length() != 22 ){
        		throw new BadDataInputRuntimeException("ERROR: Bad Data input. brickUid needs to be a valid Id but is [" +brickId +"]" );
        	}
        	// An empty result throws. So removing a pair a second time, after its links are
        	// already gone, is reported as bad input.
        	ArrayList<NmBricksFTPServerDataObject> mnList = ftpsf.findNmBricksFTPServerByBricksAndFTPServerUniqueId(brickId, id);
        	if(mnList.size() > 0){
        		 logger.info("Going to delete ["+ mnList.size() +"] Elements from nmbricksftpservert with brickId ["+ brickId +"]");
        		 Iterator<NmBricksFTPServerDataObject> nm_it = mnList.iterator();
                 while (nm_it.hasNext()) {
    				NmBricksFTPServerDataObject mn = nm_it.next();
    				// Each matching link is deleted separately by its own unique id.
    				ftpsf.deleteNMBricksFTPServerByUniqueID(mn.getUniqueId());
    			 }
        	}else{
        		throw new BadDataInputRuntimeException("ERROR: Bad Data input. Cant find any data in DB with brickUid ["+ brickId +"] " +
        				"and FTPServer ID ["+ id +"]- check whether is the good Bricks Id!");
        	}
        }
        
        //get dummy param to check if user wants to copy a rule
        String ruleToCopy = request.getParameter("CopyDirectRuleID");
        // CopyDirectRuleID holds the unique id of the server entry to copy. If the target rule is
        // missing or empty, nothing more happens.
        if (ruleToCopy != null && !ruleToCopy.isEmpty()){
        	//lets read target rule to copy
        	String targetRuleStr = request.getParameter("new_ruleIDTarget");
        	int targetRule = -1 ;
        	if( targetRuleStr == null || targetRuleStr.isEmpty() ){
        		//nothing to do
        	}else{
        		//maybe its a valid number?
        		try{
        			// The target must parse as an integer from 0 to 15 inclusive: "15" passes,
        			// "16" and "-1" throw. The range exception is not a NumberFormatException, so
        			// it passes the catch below unchanged; "abc" is turned into its own
        			// BadDataInputRuntimeException.
        			targetRule = new Integer (targetRuleStr);
        			if(targetRule > -1 && targetRule < 16){
        				//rule ID valid
        			}else{
        				throw new BadDataInputRuntimeException("ERROR: TARGET RULE MUST BE BETWEEN 0 and 15 (included) BUT WE RECEIVED [" + targetRuleStr +"] - CHECK INPUT AND TRY AGAIN"  );
        			}
        			
        		}catch (NumberFormatException es){
        			throw new BadDataInputRuntimeException("ERROR: TARGET RULE IS SUPPOSEd TO BE A NUMBER BUT WE RECEIVED [" + targetRuleStr +"] - CHECK INPUT AND TRY AGAIN"  );
        		}
        		//rule available from UI
        		FTPServerDataObject makeACopyOfTHisOne = ftpsf.findFTPServerByUniqueId(ruleToCopy);
        		// The source entry must exist in the database.
        		if(makeACopyOfTHisOne == null){
        			throw new BadDataInputRuntimeException("ERROR: CANT COPY RULE WITH ID [" + ruleToCopy +"] BECAUSE NO SUCH RULE FOUND IN DB!!!"  );
        		}else{
        			FTPServerDataObject sourceFTPServer = ftpsf.findFTPServerByUniqueId(makeACopyOfTHisOne.getUniqueId());
        		    ArrayList<NmBricksFTPServerDataObject> copyTheseRelations = new ArrayList<NmBricksFTPServerDataObject>();	
        		}
        		
        	}
        } //end of copy logic
        
        
        	// Runs whenever the deleteFileWithName parameter is present, even if it is empty. The
        	// name is passed unchanged to PrepareDataDownload.deleteFile.
        	if(isThisFileDeleteCOmmand(request)){
        		PrepareDataDownload pre = new PrepareDataDownload();
        		String filetodel = request.getParameter("deleteFileWithName");
        		pre.deleteFile(filetodel);
        	}
        	
        	//finally lets provide the user some content
        	List<FTPServerDataObject> allftpservers = ftpsf.findAllFTPServers();
        	// Loaded after every action above, so the page reflects the deletions, links and edits
        	// of this same request.
        	ArrayList<FTPServerBrickListDataObject> allftpserversAndTheirBricks = ftpsf.findAllFTPServersWihtTheirBricks();
        	
        	BricksFacade bf = new BricksFacade();
        	// Only bricks with status value 1 are offered to the page.
        	List<BricksDataObject> activeBricksList = bf.findAllBricksWithStatus(1);
            //get the session
            HttpSession session = request.getSession(true);
            //set the ftp servers as attributes
            session.setAttribute("directrulesindb_list", allftpservers  );
            //assign the data and call the jspprint out details UI
            session.setAttribute("allFTPwithbrick_list", allftpserversAndTheirBricks  );
            session.setAttribute("allActiveBrick_list", activeBricksList  );
            // Parsed from the to-brick folder, with each entry stamped with this request's start
            // time. The count is also stored separately for the page.
            ArrayList<JSPToBrickFileContentDataObject> latestdataToBrick = createDataListFromToBrickFolder(start);
            session.setAttribute("latestdataPendingOrFailed", latestdataToBrick);
            session.setAttribute("pendingFailedEventsSize", latestdataToBrick.size());
            
            
            String message = "FTP Servers";
            //lets add a message to the request 
            request.setAttribute("message",message);
            //and make the JSP read the data 
            request.getRequestDispatcher("ftpserverlist.jsp").forward(request, response);

    	// Taken after forward returns, so the logged time includes rendering the JSP.
    	long end = System.currentTimeMillis();
        long time = end - start;
        loggerTiming.info("TIMING\t"
        		+ "JSPFtpServer.doGet()\t"
        		+ time + "\t"
        		+ session.getId() +"\t"
        		+ start +"\t"
        		+ end);
    	logger.info("<<====== @ JSPFtpServer PAGE doGet");
    	
    }  	
    
    
    /**
     * Logs the name of every file in the folder and, recursively, in all its subfolders. The
     * folder must be an existing directory, because listFiles returns null otherwise.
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
     * Parses each regular file directly inside the folder into one value object. Subdirectories
     * are only logged through listFilesForFolder and are not parsed.
     */
    public ArrayList<BricksValueDataObject> listFilesForFolderAndParse(final File folder) {
    	logger.info("---> listFilesForFolderAndParse("+ folder +")");
    	ArrayList<BricksValueDataObject> retval = new ArrayList<BricksValueDataObject>();
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                 System.out.println(fileEntry.getName());
                 //get the data object
                 BricksValueDataObject data = readFileAndReturnDataObject(folder.getPath() + System.getProperty("file.separator") + fileEntry.getName());
                 if(data != null){ //a file gone before it was read is left out
                	 retval.add(data);
                 }
            }
        }
        logger.info("<--- listFilesForFolderAndParse("+ folder +") length= " + retval.size());
        return retval;
    }
    
    
    
    /**
     * Reads the directory named by the property filetrigger.dir.tobrick. A file is kept only if
     * its parsed object is a JSPToBrickFileContentDataObject. That holds for lines with
     * sendSPTA/B, heartbeat, sendPING, RDOP, readPLIST, readOW, readADC, readDRULE and writeDRULE.
     * Null results and plain BricksValueDataObject results fail the instanceof test and are
     * dropped.
     */
    public ArrayList<JSPToBrickFileContentDataObject> createDataListFromToBrickFolder(long timestampNow) {
    	logger.info("---> createDataListFromToBrickFolder("+ timestampNow +")");
    	final File folder = new File(PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick"));
    	ArrayList<JSPToBrickFileContentDataObject> retval = new ArrayList<JSPToBrickFileContentDataObject>();
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
                 System.out.println(fileEntry.getName());
                 //get the data object
                 BricksValueDataObject data = readFileAndReturnDataObject(folder.getPath() + System.getProperty("file.separator") + fileEntry.getName());
                 if(data instanceof JSPToBrickFileContentDataObject){
                	 ((JSPToBrickFileContentDataObject)data).setTimestampNowLong(timestampNow);
                	 retval.add((JSPToBrickFileContentDataObject)data);
                 }
            }
        }
        logger.info("<--- createDataListFromToBrickFolder("+ timestampNow +") length= " + retval.size());
        return retval;
    }
    
    /**
     * Looks for file names containing "__CORR_<id>__". For id "42", "a__CORR_42__b" matches but
     * "a__CORR_421__b" does not, because of the trailing underscores. With exactly one match, the
     * one-wire address read from that file is returned as a single element. With none, an
     * exception is thrown. With two or more, the list is returned empty.
     */
    private ArrayList<String> searchForFileWithCorrelIDInFolder(final String correlID, final String listentodir) {
    	logger.info("----> searchForFileWithCorrelIDInFolder("+ correlID +"," + listentodir + ")"); 
    	final File folder = new File(listentodir);
    	int counterFoundFiles = 0;
    	String filename = "";
    	ArrayList<String> retval = new ArrayList<String>();
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
            	if(fileEntry.getName().contains("__CORR_" + correlID + "__")){ //the id as it stands in the command file name
            		counterFoundFiles++;
            		filename = fileEntry.getName();
            	}
            }
        }
        //ok thats it lets analyze
        //more than one matching file leaves the result empty
        if(counterFoundFiles==1){
          //let find out which is the OW address the brick has read when doing the OW scan
          String owAddress = readOWaddress(folder.getPath() + System.getProperty("file.separator") + filename);
          retval.add(owAddress);
        }else{
        	if(counterFoundFiles < 1){
        		// The directory and correlation id travel on the exception. processLine catches
        		// this type and substitutes "?" as the reading port.
        		FileSystemInconsistentRuntimeException fiex = new FileSystemInconsistentRuntimeException("ERROR: NO FILE WITH CORRELID [" + correlID +"] FOUND IN DIRECTORY [" + listentodir + "] - DID SOMEWONE DELETE THIS FILE?"); 
        		fiex.setFilename(listentodir);
        		fiex.setCorrelId(correlID);
        		throw fiex;
        	}
        }
        logger.info("<---- searchForFileWithCorrelIDInFolder("+ correlID +"," + listentodir + ") Length= "+ retval.size() + ""); 
        return retval;
    }   
    
    /**
     * Every line is parsed, but each result overwrites the previous one, so only the last line of
     * the file counts. An IOException is printed and whatever was parsed before it, possibly null,
     * is returned. Exceptions thrown by processLine are not caught here.
     */
    private BricksValueDataObject readFileAndReturnDataObject (String filename){
    	logger.info("----> readFileAndReturnDataObject("+ filename +")"); 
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
		logger.info("<---- readFileAndReturnDataObject("+ filename +") DATA OBJECT= " +retVal);
		return retVal;
    }
    
    private BricksValueDataObject processLine(String currentLine){
    	
    		// Splits on tabs and absorbs whitespace around them, so "a \t b" gives ["a","b"].
    		// String.split drops trailing empty strings, so a line ending in a tab counts fewer
    		// columns.
    		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
    		BricksValueDataObject o = null;
        // Seven columns are accepted only for RULE. The columns are brick, command, correlation
        // id, port, value and timestamp; the seventh column is not read.
        if(items.size() == 7){
       	 	
       		 if(items.get(1).equals("RULE")){ 
       			 //ok thats good
       			 o     = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())				        ,//Unique-ID/brickID
       						                  "UNKNOWN"                                                    			,//command- unknown at the time of sending out the bricks the msg is UNKNOWN
       						                  items.get(4).trim()  		                                   			,//val
       						                  items.get(5).trim());                                                 //timestamp
       			
       			 o.setXbeeCorrelID(items.get(2).trim()); //correlID
       			 o.setReadingport(items.get(3).trim());  //reading port
       			 // Replaces the "UNKNOWN" passed to the constructor, so the stored command is
       			 // "RULE".
       			 o.setCommand(items.get(1).trim());   	 //command
       			  
       		 }else{ //end of items 1 is rule command
       			 throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+items.size()+"] ELEMENTS - BUT THE COMMAND ["+items.get(1)+"] FROM ["+ currentLine +"] IS NOT SUPPORTED!");
       		 }
        	
        }else if(items.size() == 6){
        	// For six-column lines the value and timestamp are first taken from columns 4 and 5.
        	// If the constructor rejects them with IllegalArgumentException, columns 3 and 4 are
        	// used instead.
        	if(items.get(1).trim().equals("RDOW")){
           	 	//falls back to the shifted columns if the first layout fails
           	 	try{
               	 	o     = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())				           ,//Unique-ID/brickID
	                              items.get(1).trim()                                                 					  ,//command
	                              items.get(4).trim()  		                                  						  ,//val
	                              items.get(5).trim());                                                 					   //timestamp
           	 	}catch (IllegalArgumentException ill){
           	 		o     = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())				  		 ,//Unique-ID/brickID
                              items.get(1).trim()                                                 				     ,//command
                              items.get(3).trim()  		                                  						 ,//val
                              items.get(4).trim());                                                 				 //timestamp
           	 		
           	 	}
     			
       			String correelId = items.get(2).trim(); //correlID
       			String port = "";
       			try{
             			 // The reading port is not in an RDOW line. It is looked up from the
             			 // command file with the same correlation id in the
             			 // filetrigger.dir.tobrickprocessed folder.
             			 ArrayList<String> listA = searchForFileWithCorrelIDInFolder(items.get(2).trim(), PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrickprocessed"));
           			 // An empty list here means several files matched the correlation id, which
           			 // fails the whole line.
           			 if(listA.size() != 1){
           				throw new RuntimeException("SOME CRAZY STUFF - EXPECTED TO GET SOME REsuLT - BUT NO DATA PARSED FOR CORRELID ["+ correelId +"]");
           			}else{
           				port = listA.get(0);
           			}
       			}catch (FileSystemInconsistentRuntimeException fiex){
       				// When no file matched, or the file could not be read, the port becomes "?"
       				// and parsing goes on.
       				port = "?";
       				logger.error("ERROR: WE COVER UP THIS ERROR AS NOT CRITICAL - THOUGH WE LOG IT: " + fiex);
       			}
       			o.setXbeeCorrelID(correelId); //correlID
       			o.setReadingport(port);       //looked up reading port from this correl id
       			o.setCommand(items.get(1).trim());   	 //command
       			  
       		
           } else{
           	 	//falls back to the shifted columns if the first layout fails
           	 	try{
               	 	o     = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())				           ,//Unique-ID/brickID
	                              items.get(1).trim()                                                 					  ,//command
	                              items.get(4).trim()  		                                  						  ,//val
	                              items.get(5).trim());                                                 					   //timestamp
           	 	}catch (IllegalArgumentException ill){
           	 		o     = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())				  		 ,//Unique-ID/brickID
                              items.get(1).trim()                                                 				     ,//command
                              items.get(3).trim()  		                                  						 ,//val
                              items.get(4).trim());                                                 				 //timestamp
           	 		
           	 	}
              // Other six-column commands carry the reading port directly in column 3.
              o.setXbeeCorrelID(items.get(2).trim()); //correlID
      		  o.setReadingport(items.get(3).trim());  //reading port
      		  o.setCommand(items.get(1).trim());   	 //command
           }
        } else if (items.size() == 5 && (items.get(1).startsWith("sendSPTA") || items.get(1).startsWith("sendSPTB"))) {
        	// sendSPTA/sendSPTB lines are matched by prefix. Column 2 is the value, column 3 the
        	// correlation id and column 4 the timestamp.
        	JSPToBrickFileContentDataObject ele        = new JSPToBrickFileContentDataObject();
        	ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
        	ele.setCommand(items.get(1));
        	ele.setValue(items.get(2));
        	//now only if we have more than just the sendSPTA in the command here is more
        	if(items.get(1).length()== ("sendSPTA".length() + 1)){
        		//a single char after sendSPT[A|B] is the subaddress
        		ele.setSubaddress(items.get(1).substring(8,9) );
        	}
        	ele.setCorrelid(items.get(3));
        	ele.setTimestamp(items.get(4));
        	o    = ele ;
		}else if (items.size() == 5 && (  items.get(1).equals("heartbeat") 
				                        ||items.get(1).equals("sendPING")  
				                        ||items.get(1).equals("RDOP") 
				                        ||items.get(1).equals("readPLIST")    					)   ) {
      	
        	// For these status commands column 2 is ignored, and value and subaddress start out as
        	// empty strings.
        	JSPToBrickFileContentDataObject ele        = new JSPToBrickFileContentDataObject();
        	ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
        	ele.setCommand(items.get(1));
        	ele.setValue(""); // values yet to be filled up by other methods
        	ele.setSubaddress(""); // values yet to be filled up by other methods
        	ele.setCorrelid(items.get(3));
        	ele.setTimestamp(items.get(4));
        	o    = ele ;
        	
		} else if (items.size() == 5 && (items.get(1).equals("readOW") ) ){
			// For readOW, column 2 holds the one-wire address and goes into the subaddress, not
			// the value.
			JSPToBrickFileContentDataObject ele        = new JSPToBrickFileContentDataObject();
        	ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
        	ele.setCommand(items.get(1));
        	ele.setValue(""); // set up later
        	ele.setSubaddress(items.get(2)); //only 1 wire address we have to set here
        	ele.setCorrelid(items.get(3));
        	ele.setTimestamp(items.get(4));
        	o    = ele ;
		} else if (items.size() == 5 && (items.get(1).equals("readADC") ) ){
			JSPToBrickFileContentDataObject ele        = new JSPToBrickFileContentDataObject();
        	ele.setAddress(formatBricksUniqueID(items.get(0).trim()));
        	ele.setCommand(items.get(1));
        	ele.setValue(items.get(2)); //the read value
        	ele.setCorrelid(items.get(3));
        	ele.setTimestamp(items.get(4));
        	o    = ele ;
		
		  //XBEE  - case sendSLIST("") || XBEE - case sendPLIST("") || XBEE - case ND("") 
	    }else if (items.size() == 5 && (items.get(1).equals("sendSLIST") 
	    		                        ||items.get(1).equals("sendPLIST") ) ){
	    	
                // Built with the three-argument constructor, so no timestamp or correlation id is
                // set. The value comes from column 4, and columns 2 and 3 are ignored.
                o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())		,//Unique-ID     // brickID
	                              items.get(1).trim()  	         									,//command
	                              items.get(4).trim()                                     		 );//val
	    }else if (items.size() == 5 && (items.get(1).equals("ND") ||items.get(1).equals("findall")) ){
	    	    // Same mapping as sendSLIST/sendPLIST above: the value comes from column 4.
	    	    o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())		,//Unique-ID     // brickID
                        items.get(1).trim()  	         									,//command
                        items.get(4).trim());                                     		 	  //val
	    }else if (items.size() == 5 && items.get(1).equals("PING")){
	    	//the value is taken from the EXECUTIONTIME= element, the timestamp from the fourth element
	    	o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())		,//Unique-ID     // brickID
                    "TIMEDURATION",
                    items.get(4).trim().replace("EXECUTIONTIME=", ""),
                    items.get(3).trim());   //timestamp
	    	// Replaces the "TIMEDURATION" given to the constructor, so the stored command is
	    	// "PING".
	    	o.setCommand(items.get(1).trim());
	    	o.setXbeeCorrelID(items.get(2).trim()); //correlID
	    } else if (items.size() == 5 && items.get(1).equals("readVERSION") ){
	    	//a dummy version value is set here - to be shown in the UI later-on
	    		o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim())		,//Unique-ID     // brickID
                items.get(1).trim()  	         									,//command= "readVERSION"
                "9.9",
                items.get(4).trim());                                     		 	     //timestamp
	    	    o.setCommand(items.get(1).trim());    	  //command
		    	o.setXbeeCorrelID(items.get(2).trim());   //correlID
		    	
	    } else if (items.size() == 5 && items.get(1).equals("RDRL") ){
	    		// Filled field by field: column 3 becomes the creation timestamp, and column 4 is
	    		// not read.
	    		o = new BricksValueDataObject();
	    	    o.setCommand(items.get(1).trim());    	  //command
		    	o.setXbeeCorrelID(items.get(2).trim());   //correlID
		    	o.setBrickstuniqueId(formatBricksUniqueID(items.get(0).trim()));
		    	o.setCreatedtimestamp(items.get(3).trim());
	    } else if (items.size() == 5 && items.get(1).equals("readDRULE")){
	    	JSPToBrickFileContentDataObject DrulElement = new JSPToBrickFileContentDataObject();
	    	DrulElement.setCommand(items.get(1).trim());   //command
	    	DrulElement.setAddress(formatBricksUniqueID(items.get(0).trim()));
	    	// Column 2 is stored both as the value and as the reading port. Column 3 is the
	    	// correlation id.
	    	DrulElement.setValue(items.get(2).trim());//val
	    	DrulElement.setReadingport(items.get(2).trim());//val
	    	DrulElement.setXbeeCorrelID(items.get(3).trim()); //correlID
	    	DrulElement.setBrickstuniqueId(formatBricksUniqueID(items.get(0).trim()));//brickID
	    	DrulElement.setTimestamp(items.get(4));  //timestamp
	    	o = DrulElement;
	    } else if (items.size() == 12 && items.get(1).equals("writeDRULE")){
	    	// writeDRULE has twelve columns. Only column 2 (value and port), column 10
	    	// (correlation id) and column 11 (timestamp) are read; columns 3 to 9 are not used
	    	// here.
	    	JSPToBrickFileContentDataObject DrulElement = new JSPToBrickFileContentDataObject();
	    	DrulElement.setCommand(items.get(1).trim());   //command
	    	DrulElement.setAddress(formatBricksUniqueID(items.get(0).trim()));
	    	DrulElement.setValue(items.get(2).trim());//val
	    	DrulElement.setReadingport(items.get(2).trim());//val
	    	DrulElement.setXbeeCorrelID(items.get(10).trim()); //correlID
	    	DrulElement.setBrickstuniqueId(formatBricksUniqueID(items.get(0).trim()));//brickID
	    	DrulElement.setTimestamp(items.get(11));  //timestamp
	    	o = DrulElement;
	    } else if(items.size() == 4){
	    	// Among four-column lines only ND, in any letter case, yields an object, with its
	    	// value taken from column 3. Any other four-column command returns null without an
	    	// error, and the callers then skip that file.
	    	if(items.get(1).trim().equalsIgnoreCase("ND")){
	    		o = new BricksValueDataObject(formatBricksUniqueID(items.get(0).trim()),//Unique-ID/brickID
					items.get(1).trim(),//command
					  items.get(3).trim()		//val
					);
	    	}
	    } else{
           	// Every column count not handled above, including five-column lines with an unknown
           	// command, is logged token by token and then rejected.
           	logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
           for (int i =0 ; i < items.size() ; i++){
           	String token = items.get(i);
           	logger.error(token);
           }
        	// The command is only read when a second column exists, so a single-column line still
        	// produces this message.
        	throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+items.size()+"] ELEMENTS - COMMAND ["+(items.size() > 1 ? items.get(1) : "")+"] FROM ["+ currentLine +"] IS NOT SUPPORTED FOR THE MAPPING TO A JSPToBrickFileContentDataObject OBJ!!! - NEED TO EXTEND IT");
        }
    	
        // May be null, either for an unhandled four-column line or for an empty line read as part
        // of a file.
        return o;
    }

    
    /**
     * Does work only when the "ajax" parameter is non-empty. Without it the method reports
     * "success" without creating anything, and any exception from createDownload turns the result
     * into "failure".
     */
    private String processCreateDownloadAJAXRequest(HttpServletRequest request){
    	String retval = "success";
    	String ajaxtxt = request.getParameter("ajax");
    	if (ajaxtxt != null && !ajaxtxt.isEmpty()){
    		try {
    			//lets prepare this data to be sent-out 
    			PrepareDataDownload pdd = new PrepareDataDownload();
				pdd.createDownload();
			} catch (Exception e) {
				e.printStackTrace();
				retval = "failure";
			}
    	}
    	return retval;
    }
    
    
    /**
     * Removes every "0x" and every comma, then trims. For example "0x0013A200,0x40B5" becomes
     * "0013A20040B5". The match is case-sensitive, so "0X" is kept.
     */
    private String formatBricksUniqueID (String xbeeAddress){
        String retval = xbeeAddress.replace("0x", "").replace(",", "").trim();
    	return retval;
    }

	/* 
	 *  (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	long start = System.currentTimeMillis();
    	
    	//lets process the ajax request
    	String resonse = processCreateDownloadAJAXRequest(request);
       	// The body is the bare word "success" or "failure", with no JSON or HTML around it.
       	response.setContentType("text/plain");  // Set content type of the response so that jQuery knows what it can expect.
       	response.setCharacterEncoding("UTF-8");
       	response.getWriter().write(resonse); 
       	
        // A session is created if none exists, so its id is always available for the timing
        // record.
        HttpSession session = request.getSession(true);
    	long end = System.currentTimeMillis();
        long time = end - start;
        loggerTiming.info("TIMING\t"
        		+ "JSPFtpServer.doPost()\t"
        		+ time + "\t"
        		+ session.getId() +"\t"
        		+ start +"\t"
        		+ end);

	}
   	
	/**
	 * True whenever the parameter is present, including an empty value.
	 */
	private boolean isThisFileDeleteCOmmand(HttpServletRequest request){
		boolean retval = true;
		String filetodel = request.getParameter("deleteFileWithName");
		if(filetodel==null){
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Like readFileAndReturnDataObject, only the last line's result is returned. An IOException
	 * becomes a FileSystemInconsistentRuntimeException, which processLine catches, so an
	 * unreadable file also leads to port "?".
	 */
	private String readOWaddress(String filename){
		BufferedReader br = null;
		String retVal = null;
		try {
			String sCurrentLine;
			br = new BufferedReader(new FileReader(filename));
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = processLineGetOWAddress(sCurrentLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileSystemInconsistentRuntimeException("ERROR: CAN NOT READ FILE [" + filename + "]");
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return retVal;
	}
	

	/**
	 * A five-column readOW line yields column 2, and a five-column PING line yields "NO OW
	 * ADDRESS". Any other five-column line yields null. Every other column count throws a plain
	 * RuntimeException, which processLine does not catch.
	 */
	private String processLineGetOWAddress(String currentLine){
    		List<String> items = Arrays.asList(currentLine.split("\\s*\t\\s*"));
    		String retVal = null;
        if(items.size() == 5 && items.get(1).trim().equals("readOW")){
     	 //ok thats the value here... and we will take the third element
        	 retVal = items.get(2).trim();
     	 }else if (items.size() == 5){
        		//would be the PING command
        		if(items.get(1).trim().equalsIgnoreCase("PING")){
        			retVal = "NO OW ADDRESS";
        		}
     		
     	}else{
     		logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
            for (int i =0 ; i < items.size() ; i++){
            	String token = items.get(i);
            	logger.error(token);
            }
     		throw new RuntimeException("ERROR: THE FILE RECIVED HAS ["+items.size()+"] ELEMENTS - 5 OR 6 ARE EXPECTED");
     	}  	 	
    	
        return retVal;
    }
    
    
}
