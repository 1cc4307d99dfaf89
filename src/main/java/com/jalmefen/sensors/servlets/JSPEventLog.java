/*
 * Serves the event log page: doGet lists the answer files from the from-brick folder and the
 * command files waiting in the to-brick folder, then forwards to eventlog.jsp, and doPost starts
 * creating a data download for an AJAX call. Every file is read line by line; processLine splits
 * each line on tabs and picks a mapping from the field count and the command in the second field.
 * RULE answers get the operation of the stored brick rule that matches, and RDOW answers take
 * their OW address from the processed request file with the same correlation id. Results reach the
 * JSP only through session attributes, so doGet must finish filling them before the forward.
 */
package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.BrickDirectRuleFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.FileSystemInconsistentRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareDataDownload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.comperator.BricksValueDTOTimeStampComperator;
import com.jalmefen.util.global.comperator.JSPToBrickFileContentDataObjectComperator;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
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
 * The parent's doGet runs first in every GET; the methods here hold no per-request state in
 * fields.
 */
public class JSPEventLog extends JSPAbstractTMOR  {

	private static final long serialVersionUID = 1L;

	private static Logger  logger = Logger.getLogger(JSPEventLog.class);
	/**
	 * Writes one tab-separated line per request: method, elapsed milliseconds, session id, start
	 * and end in epoch milliseconds.
	 */
	private static Logger  loggerTiming = Logger.getLogger("timingLogger");
	
	/**
	 * A request that carries deleteFileWithName removes that file before the lists are built, so
	 * the page shown afterwards no longer lists it.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		logger.info("======>> @ EVENTLOG PAGE doGet");
		long start = System.currentTimeMillis();
		// Taken once at the start, so every pending or failed entry is compared against the same
		// "now".
		Timestamp tsn = new Timestamp( System.currentTimeMillis() ); 
		// Runs before the delete and the listing, so anything the parent sets up is already in
		// place for them.
		super.doGet(request, response);
		
		//check here if requested, then delete the selected file from directory
		if( this.isThisFileDeleteCOmmand(request) ){
			PrepareDataDownload pre = new PrepareDataDownload();
			String filetodel = request.getParameter("deleteFileWithName");
			// Only a bare file name reaches deleteFile; a name with a path part, "." or ".." is
			// logged and ignored.
			if( this.isPlainFileName( filetodel ) ){
				pre.deleteFile( filetodel );
			}else{
				logger.error("ERROR: FILE NAME [" + filetodel + "] IS NOT A PLAIN FILE NAME - NOT DELETED");
			}//endif
		}//endif
		
		//list latest data from Bricks
		String listentodir = PropertiesFileReader.getInstance().getProperty( "filetrigger.dir.frombrick");
		// The folder comes from the filetrigger.dir.frombrick property and must exist as a
		// directory when the page is requested.
		File folder = new File( listentodir );
		ArrayList<BricksValueDataObject> latestdata = this.listFilesForFolderAndParse(folder);
		
		//bring em into sequence
		Collections.sort( latestdata, new BricksValueDTOTimeStampComperator() );
		
		//before shoving to JSP - add rule info 
		latestdata = addRuleDetailsToList( latestdata );
		

		
		// Rule details are added after sorting; addRuleDetailsToList changes the entries in place
		// and keeps their order.
		HttpSession session = request.getSession(true);
		// The JSP reads the lists and the counts from the session, so they stay there after the
		// request ends and each GET replaces them.
		session.setAttribute("latestdata", latestdata);

		//list latest data to Bricks which has failed or is pending
		//get all files in folder - create appropriate data objects
		//loop - open file, read content and fill it into object
		//return as a list
		ArrayList<JSPToBrickFileContentDataObject> latestdataToBrick = this.createDataListFromToBrickFolder( tsn.getTime() );
		ArrayList<JSPToBrickFileContentDataObject> latestdataToBrickOrg = new ArrayList<JSPToBrickFileContentDataObject>();
 		
 		//create copy of it
 		for( int i=0 ; i< latestdataToBrick.size(); i++ ){
 			JSPToBrickFileContentDataObject oob = latestdataToBrick.get( i );
 			latestdataToBrickOrg.add( new JSPToBrickFileContentDataObject(oob) );
 		}
		
 		// Only the list stored in the session is sorted with this comparator.
 		Collections.sort( latestdataToBrick, new JSPToBrickFileContentDataObjectComperator());
 		session.setAttribute("latestdataPendingOrFailed", latestdataToBrick);
 		
 		int sizeofpendingfailedlist = latestdataToBrick.size();
 		session.setAttribute("pendingFailedEventsSize",  sizeofpendingfailedlist);
 		
 		// Counts every parsed answer, including the RDOW entries whose port is "?".
 		int sizeofsucessfuevents = latestdata.size();
 		session.setAttribute("successfulEventsSize",  sizeofsucessfuevents);
		
		String message="Event Log";
		request.setAttribute("message", message);
		// The timing line is written after the forward returns, so it includes the time spent
		// rendering the JSP.
		request.getRequestDispatcher("eventlog.jsp").forward(request, response);

		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING\tJSPEventLog.doGet()\t"+ time + "\t" +  session.getId() +"\t" + start + "\t" + end);
		logger.info("<<====== @ EVENTLOG PAGE doGet");
	}


	/**
	 * Fills in readingtype and uniqueId of every RULE entry from the stored brick rules and
	 * returns the same list object. Without any RULE entry the rule facade is never called.
	 */
	private ArrayList<BricksValueDataObject> addRuleDetailsToList(
			ArrayList<BricksValueDataObject> noRuleInfo) {
		
	
		//only call brickdirectrulefacade if there is a type of RULE in it
		boolean ruleExists = false;
		// Scans first so that pages without RULE answers skip the rule lookup entirely.
		for( int i =0 ;i < noRuleInfo.size() ; i++ ){
			BricksValueDataObject bvdo = noRuleInfo.get( i );
			if( "RULE".equalsIgnoreCase( bvdo.getCommand() ) ){
				ruleExists = true;
				break;
			}//endif
		}//endfor
		
		if( ruleExists  ){
			
		
				BrickDirectRuleFacade bdrf = new BrickDirectRuleFacade();
				// All rules are loaded once and then matched in memory for every RULE entry,
				// rather than querying per entry.
				List <BrickDirectRuleDataObject> allBDR = bdrf.findAllBrickDirectRules();

				//find and use details 
				for( int j=0; j < noRuleInfo.size() ; j++  ){
					BricksValueDataObject bvdo = noRuleInfo.get( j );
					if( "RULE".equalsIgnoreCase( bvdo.getCommand() ) ){
						for( int r=0; r< allBDR.size() ; r++ ){
							BrickDirectRuleDataObject dbrdo = allBDR.get( r );
							// A rule matches when its id equals the entry's reading port read as
							// an integer and its brick id equals the entry's brick id, ignoring
							// case. A port of "3" matches rule id 3. A port that is not a decimal
							// number throws NumberFormatException out of doGet.
							if( dbrdo.getRuleId() == new Integer(  bvdo.getReadingport() ).intValue()  ){
								if( dbrdo.getBricksuniqueId().compareToIgnoreCase(bvdo.getBrickstuniqueId()) == 0  ){
									int op = dbrdo.getOperation();
									// The operation number is stored as text in readingtype, so an
									// operation of 2 becomes "2". The first matching rule wins.
									bvdo.setReadingtype(""+ op );
									bvdo.setUniqueId( dbrdo.getUniqueId() );
									break;
									//HERE WE CAN STOP - just wanted to know OPERATION
								}//endif
							}//endif
						}//end inner for
					}//end if
				}//end outer for
		
		
				return noRuleInfo;
					
		
		}//endif ruleExists ==true
		else{
			return noRuleInfo;
		} 
		
	}


	//logs the names of all files in the folder and its subfolders
	public void listFilesForFolder(File folder) {
        // Recurses into every subdirectory and only logs file names; nothing is parsed or
        // returned.
        for (final File fileEntry : folder.listFiles()) {
            if (fileEntry.isDirectory()) {
                listFilesForFolder(fileEntry);
            } else {
            	logger.info(fileEntry.getName());
            }
        }
	}
	

	/**
	 * Entries come back in File.listFiles order, which is not sorted; doGet sorts them afterwards.
	 */
	public ArrayList<BricksValueDataObject> listFilesForFolderAndParse(File folder) {
		logger.info("---> listFilesForFolderAndParse(" + folder + ")" );
		ArrayList<BricksValueDataObject> retval = new ArrayList<BricksValueDataObject>();

		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				System.out.println(fileEntry.getName());
				// Subdirectories are only logged, never parsed. A file that yields null (empty,
				// unreadable or not a known answer) is left out. The folder must exist and be a
				// directory, since File.listFiles returns null otherwise.
				BricksValueDataObject data = this.readFileAndReturnDataObject( folder.getPath() + System.getProperty("file.separator") + fileEntry.getName()  );
				if( data != null ){
					retval.add( data );
				}
			}
		}
		logger.info("<--- listFilesForFolderAndParse(" + folder + ") length= " + retval.size()   );
		
		return retval;
	}
	

	/**
	 * Builds the pending or failed list from the filetrigger.dir.tobrick folder. Only files whose
	 * last line maps to a JSPToBrickFileContentDataObject are kept. Other answer types and null
	 * results are skipped.
	 */
	public ArrayList<JSPToBrickFileContentDataObject> createDataListFromToBrickFolder( long timestampNow ) {
		logger.info("---> createDataListFromToBrickFolder(" + timestampNow + ")" ); 

		File folder = new File( PropertiesFileReader.getInstance().getProperty( "filetrigger.dir.tobrick") );
		ArrayList<JSPToBrickFileContentDataObject> retval = new ArrayList<JSPToBrickFileContentDataObject>();

		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				System.out.println(fileEntry.getName());
				BricksValueDataObject data = this.readFileAndReturnDataObject( folder.getPath() + System.getProperty("file.separator")  + fileEntry.getName() );
				// instanceof is false for null, so empty or unreadable files are dropped here as
				// well.
				if( data instanceof JSPToBrickFileContentDataObject ){
					((JSPToBrickFileContentDataObject)data).setTimestampNowLong( timestampNow );
					retval.add(  (JSPToBrickFileContentDataObject)data );
				}//endif
			}//endif-else
		}//endfor
		logger.info("<--- createDataListFromToBrickFolder(" + timestampNow + ") length= " + retval.size() ); 
		
		return retval;
	}

	
	

	
	/**
	 * Returns the OW address read from the one file in listentodir whose name holds the
	 * correlation id. The list has one element on success, which may itself be null when the file
	 * has no readOW or PING line.
	 */
	private ArrayList<String> searchForFileWithCorrelIDInFolder( String correlID, String listentodir ){
		logger.info("----> searchForFileWithCorrelIDInFolder(" +  correlID + "," + listentodir + ")" ); 
		
		File folder = new File( listentodir );
		int counterFoundFiles=0 ;
		String filename = "";
		ArrayList<String> retval = new ArrayList<String>();
		
		// The id must stand whole in the file name, as "__CORR_<id>__" (the way the command files
		// are named), so a longer id that contains it does not match. Subdirectories are not
		// searched.
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				if( fileEntry.getName().contains( "__CORR_" + correlID + "__" ) ){
					counterFoundFiles++;
					filename = fileEntry.getName();
				}//endif - containsFName
			}//endif-else
		
		}//endfor
		
		// With two or more matches nothing is read and the returned list is empty; the caller
		// turns that into a RuntimeException.
		if( counterFoundFiles > 1 ){
			//table inconsistent
		}//endif
		else{
			if( counterFoundFiles != 1  ){
				// No match at all throws; the RDOW branch of processLine catches this type and
				// shows "?" as the port.
				FileSystemInconsistentRuntimeException fiex = new FileSystemInconsistentRuntimeException("ERROR: NO FILE WITH CORRELID [" +  correlID + "] FOUND IN DIRECTORY [" + listentodir + "] - DID SOMEWONE DELETE THIS FILE?" );
				// The directory path is stored as the file name here, since no single file was
				// found.
				fiex.setFilename( listentodir );
				fiex.setCorrelId( correlID  );
				throw fiex;
			}
			//now open other file and retrieve oWaddress 
			String owAddress = readOWaddress(  folder.getPath()  + System.getProperty("file.separator") +  filename  );
						
			retval.add( owAddress );
		}//end else

		logger.info("<---- searchForFileWithCorrelIDInFolder(" +  correlID + "," + listentodir + ") Length= " + retval.size() ); 
		
		return retval;
	}
	
	
	/**
	 * Only IOException is caught here; a RuntimeException from processLine passes through and ends
	 * the whole page request.
	 */
	private BricksValueDataObject readFileAndReturnDataObject(String filename) {
		logger.info("----> readFileAndReturnDataObject(" + filename + ")" ); 
		
		BufferedReader br = null;
		BricksValueDataObject retVal=null;
        try {
			br = new BufferedReader(new FileReader( filename ));

			String sCurrentLine;
			// Every line is parsed, so a malformed line anywhere throws, but only the object from
			// the last line is returned. An empty file gives null, as does an IOException.
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = this.processLine( sCurrentLine);
			}//endwhile
 
		} catch (IOException e) {
			e.printStackTrace();
			retVal = null;
		} finally {
			try {
				// Closing in finally releases the reader even when processLine throws partway
				// through the file.
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}//endfinally
        logger.info("<---- readFileAndReturnDataObject(" + filename + ") DATA OBJECT= " + retVal ); 
        return retVal;
	}
	
	
	/**
	 * Maps one tab-separated line to a data object. Seven fields are a RULE answer, six are a
	 * reading (RDOW or other), five are a command or short answer, twelve a writeDRULE command,
	 * four an ND answer. Unsupported shapes throw RuntimeException, except a four-field line that
	 * is not ND, which returns null.
	 */
	private BricksValueDataObject processLine(String currentLine) {
		
		// The pattern eats spaces around each tab, so "A \t PING\t 7" gives the fields "A", "PING"
		// and "7". Trailing empty fields are dropped by split, which lowers the count.
		List<String> items = Arrays.asList( currentLine.split("\\s*\t\\s*") );
		
		BricksValueDataObject o = null;
		// The command check is case-sensitive here, while addRuleDetailsToList accepts RULE in any
		// case.
		if( items.size() == 7){
			if ( !items.get( 1 ).equals( "RULE" ) ){
				throw new RuntimeException("ERROR: THE FILE RECIVED " + "HAS [" + items.size() + "] " +  "ELEMENTS" + " - " + "BUT THE COMMAND" + " [" + items.get(1) + "]" + " " + "FROM [" + currentLine + "]" + " " + "IS NOT SUPPORTED!");
			}//endif
		
			try{
				// The reading type is always "UNKNOWN" for RULE answers; addRuleDetailsToList
				// later replaces it with the rule's operation.
				o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), "UNKNOWN", items.get( 4 ).trim(),items.get( 5 ).trim() );
				o.setXbeeCorrelID( items.get( 2 ).trim() );
				o.setReadingport( items.get( 3 ).trim() );
				o.setCommand( items.get( 1 ).trim() );
				
			}catch( BadDataInputRuntimeException ex ){
				// When the value is rejected, it is read again as hexadecimal and passed as a
				// decimal string, so "1F" becomes "31". A value that is not hex either throws
				// NumberFormatException.
				o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), "UNKNOWN", Integer.parseInt( items.get( 4 ).trim() , 16) + "", items.get( 5 ).trim() );
				o.setXbeeCorrelID( items.get( 2 ).trim() );
				o.setReadingport( items.get( 3 ).trim() );
				o.setCommand( items.get( 1 ).trim() );
			}
			
		} //endif
		else if( items.size() == 6){
			//also check for RDOW
			if( items.get(1).trim().equals("RDOW") ){
				// RDOW: the OW address is read from the processed request file with the same correlation id
				try{
					// If the constructor rejects fields 4 and 5, fields 3 and 4 are tried instead,
					// so the value and timestamp may sit one place earlier.
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(), items.get( 4 ).trim(), items.get( 5 ).trim() );
				}catch( IllegalArgumentException ill ){
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(), items.get( 3 ).trim(), items.get( 4 ).trim() );
				}
				ArrayList<String> listA ;
				String correelId = items.get( 2 ).trim();				
				String port = "";
				// The port of an RDOW entry is the OW address from the one processed request file
				// whose name holds this correlation id. No matching or unreadable file gives "?". More than
				// one match gives an empty list and the RuntimeException below.
				try{
					listA = this.searchForFileWithCorrelIDInFolder( correelId  , PropertiesFileReader.getInstance().getProperty( "filetrigger.dir.tobrickprocessed")   );
					if( listA.size() == 1 ){
						port = listA.get( 0 );
					}else{
						throw new RuntimeException("SOME CRAZY STUFF - EXPECTED TO GET SOME REsuLT - BUT NO DATA PARSED FOR CORRELID ["+ correelId +"]" );
					}//endelse
				}catch( FileSystemInconsistentRuntimeException fiex ){
					logger.error("ERROR: WE COVER UP THIS ERROR AS NOT CRITICAL - THOUGH WE LOG IT: " + fiex );
					port = "?";	
				}//endcatch
				
				
				// The command and correlation id are set even when the port lookup failed, so the
				// entry still shows on the page.
				o.setXbeeCorrelID( correelId );
				o.setReadingport( port );
				o.setCommand( items.get( 1 ).trim() );				
				
			}//endif
					
			else{
			
				try{
					// Same fallback as RDOW, but here the port is taken directly from field 3.
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(), items.get( 4 ).trim(), items.get( 5 ).trim() );
				}catch( IllegalArgumentException ill ){
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(), items.get( 3 ).trim(), items.get( 4 ).trim() );
				}
				o.setXbeeCorrelID( items.get( 2 ).trim() );
				o.setReadingport( items.get( 3 ).trim() );
				o.setCommand( items.get( 1 ).trim() );
			}
		}//endelseif
		
		else if( items.size() == 5 ){
			
				//map the commands which come with five elements
			
				if( items.get( 1 ).startsWith( "sendSPTA" ) || items.get( 1 ).startsWith( "sendSPTB") ){
					// Field 2 is the setpoint value, field 3 the correlation id and field 4 the
					// timestamp.
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setAddress( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setCommand( items.get(1) );
					ele.setValue( items.get( 2) );
					// A command one character longer than "sendSPTA" carries a number at the end:
					// "sendSPTB2" gives subaddress "2". The bare "sendSPTA" leaves the subaddress
					// unset.
					if( items.get( 1 ).length() == "sendSPTA".length() + 1 ){ //THERE IS ALSO A NUMBER DEFINED
						ele.setSubaddress( items.get( 1 ).substring(8, 9)   );
					}
					ele.setCorrelid( items.get( 3 ) );
					ele.setTimestamp( items.get( 4 ) );
					o = ele;
				}//endif
				else if( items.get( 1 ).equals( "heartbeat" )|| items.get( 1 ).equals( "sendPING" )|| items.get( 1 ).equals( "RDOP" ) || items.get( 1 ).equals( "readPLIST" )  ){
					// These commands carry no value, so field 2 is ignored and value and
					// subaddress are set to empty text.
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setAddress( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setCommand( items.get(1) );
					ele.setValue( "" );
					ele.setSubaddress( "" );
					ele.setCorrelid( items.get( 3 ) );
					ele.setTimestamp( items.get( 4 ) );
					o = ele;
				}//endif
				else if( items.get( 1 ).equals( "readOW" )  ){
					// Field 2 is the OW address; it goes into subaddress, the same field
					// processLineGetOWAddress reads from processed readOW files.
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setAddress( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setCommand( items.get(1) );
					ele.setValue( "" );
					ele.setSubaddress( items.get( 2) );
					ele.setCorrelid( items.get( 3 ) );
					ele.setTimestamp( items.get( 4 ) );
					o = ele;
				}//endif
				else if( items.get( 1 ).equals( "readADC" )  ){
					// Unlike the branches above, the subaddress is left unset here.
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setAddress( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setCommand( items.get(1) );
					ele.setValue( items.get( 2) );
					ele.setCorrelid( items.get( 3 ) );
					ele.setTimestamp( items.get( 4 ) );
					o = ele;
				}//endif
				else if( items.get( 1 ).equals( "sendSLIST" )   || items.get( 1 ).equals( "sendPLIST" ) ){
					// These are plain BricksValueDataObject entries, so
					// createDataListFromToBrickFolder drops them and only the answer listing keeps
					// them; field 4 is the only field used besides address and command.
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(),  items.get( 4 ).trim()  );
				}//endif
				else if( items.get( 1 ).equals( "ND" )  || items.get( 1 ).equals( "findall" ) ){
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(),  items.get( 4 ).trim()  );
				}//endif
				else if( items.get( 1 ).equals( "PING" )  ){
					// The value is field 4 with its "EXECUTIONTIME=" prefix removed, so
					// "EXECUTIONTIME=42" becomes "42"; field 3 is passed as the fourth constructor
					// argument.
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), "TIMEDURATION",  items.get( 4 ).trim().replace("EXECUTIONTIME=", "")  , items.get( 3 ).trim()  );
					o.setCommand( items.get( 1 ).trim() );
					o.setXbeeCorrelID( items.get( 2 ).trim() );
				}//endif
				else if( items.get( 1 ).equals( "readVERSION" )  ){
					o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get( 1 ).trim(),  "9.9"  , items.get( 4 ).trim()  );
					o.setCommand( items.get( 1 ).trim() );
					o.setXbeeCorrelID( items.get( 2 ).trim() );
				}//endif
				else if( items.get( 1 ).equals( "RDRL" )  ){
					// Built with the no-argument constructor; field 3 becomes the created
					// timestamp.
					o = new BricksValueDataObject(  );
					o.setCommand( items.get( 1 ).trim() );
					o.setXbeeCorrelID( items.get( 2 ).trim() );
					o.setBrickstuniqueId( this.formatBricksUniqueID(items.get( 0 ).trim() ) );
					o.setCreatedtimestamp( items.get( 3 ).trim());
				}//endif
				else if( items.get( 1 ).equals( "readDRULE" )  ){
					// Field 2 is used both as value and as reading port, and field 3 is stored as
					// the xbee correlation id rather than through setCorrelid.
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setCommand( items.get(1).trim() );
					ele.setAddress( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setValue( items.get(2).trim() );
					ele.setReadingport( items.get(2).trim() );
					ele.setXbeeCorrelID( items.get( 3 ).trim() );
					ele.setBrickstuniqueId( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setTimestamp( items.get( 4 ) );
					o = ele;
				}//endif
				else{
					logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
					for( int i=0 ;i< items.size() ; i++ ){
						String token = items.get( i );
						logger.error(token); 
					}//end for
					throw new RuntimeException("ERROR: THE FILE RECIVED " + "HAS [" + items.size() + "] " +  "ELEMENTS" + " - " + "COMMAND" + " [" + items.get(1) + "]" + " " + "FROM [" + currentLine + "]" + " " + "IS NOT SUPPORTED FOR THE MAPPING TO A JSPToBrickFileContentDataObject OBJ!!! - NEED TO EXTEND IT");
				}//endif

			} //endifelseif
		
			else if( items.size() == 12 ){
				
				// Fields 3 to 9 are not read; field 10 fills both correlation ids and field 11 is
				// the timestamp.
				if( items.get( 1 ).equals( "writeDRULE" ) ){
					JSPToBrickFileContentDataObject ele = new JSPToBrickFileContentDataObject();
					ele.setCommand( items.get(1).trim() );
					ele.setAddress( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setValue( items.get(2).trim() );
					ele.setReadingport( items.get(2).trim() );
					ele.setXbeeCorrelID( items.get( 10 ).trim() );
					ele.setBrickstuniqueId( this.formatBricksUniqueID( items.get(0).trim() )  );
					ele.setTimestamp( items.get( 11 ) );
					ele.setCorrelid( items.get(10).trim() ) ;
					o = ele;
				}
				else{
					logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
					for( int i=0 ;i< items.size() ; i++ ){
						String token = items.get( i );
						logger.error(token); 
					}//end for
					throw new RuntimeException("ERROR: THE FILE RECIVED " + "HAS [" + items.size() + "] " +  "ELEMENTS" + " - " + "COMMAND" + " [" + items.get(1) + "]" + " " + "FROM [" + currentLine + "]" + " " + "IS NOT SUPPORTED FOR THE MAPPING TO A JSPToBrickFileContentDataObject OBJ!!! - NEED TO EXTEND IT");
				}//endif
		} 
		
		else if( items.size() == 4){
			// Case is ignored here, unlike the five-field ND branch.
			if( items.get( 1 ).trim().equalsIgnoreCase( "ND" ) ){
				o = new BricksValueDataObject(this.formatBricksUniqueID( items.get(0).trim() ), items.get(1).trim(), items.get(3).trim());
			}
			
		} else{
			//just add it to logger then
			logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
			for( int i=0 ; i< items.size() ; i++ ){
				String token = items.get( i );
				logger.error(token); 
			}//end for
			throw new RuntimeException("ERROR: THE FILE RECIVED " + "HAS [" + items.size() + "] " +  "ELEMENTS" + " - " + "COMMAND" + " [" + items.get(1) + "]" + " " + "FROM [" + currentLine + "]" + " " + "IS NOT SUPPORTED FOR THE MAPPING TO A JSPToBrickFileContentDataObject OBJ!!! - NEED TO EXTEND IT");
		}

		
		// Null reaches the caller only from the four-field branch when the command is not ND.
		return o;
	}
	
	
	/**
	 * Returns "failure" when createDownload throws anything. When the ajax parameter is missing or
	 * empty, no download is built and the answer is "success".
	 */
	private String processCreateDownloadAJAXRequest( HttpServletRequest request ) {
		String retval = "success";
		String ajaxtxt =  request.getParameter("ajax");
		
		if( null != ajaxtxt && !ajaxtxt.isEmpty()  ){
			
			//prepare file and upon success return success as string
			try{
				PrepareDataDownload pdd = new PrepareDataDownload();			
				pdd.createDownload();
			}catch( Exception e ){
				e.printStackTrace();
				retval = "failure";
			}
		}//endif ajax object not null
		
		return retval;
	}
	
	
	/**
	 * Removes every "0x" and every comma, then trims the ends; inner spaces stay, so "0x00, 0x1F"
	 * becomes "00 1F".
	 */
	private String formatBricksUniqueID( String xbeeAddress ) {
		String retval = xbeeAddress.replace("0x", "");
		retval = retval.replace(",", ""); 
		retval = retval.trim();
		return retval;
	}
	
	

	/**
	 * The body is just the word success or failure as UTF-8 plain text, for the AJAX caller to
	 * test.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		//read now the info from AJAX , call download file creation
		//if ajax parameter is not empty and it has successfully been generated
		//return success
		//else return failure
		long start = System.currentTimeMillis();
		String resonse = processCreateDownloadAJAXRequest( request );
		response.setContentType("text/plain");             // Set content type
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(resonse);       // Write response body.
		// Created only so the timing line has a session id to log.
		HttpSession session = request.getSession(true);
		
		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING\tJSPEventLog.doPost()\t"+ time + "\t" +  session.getId() +"\t" + start + "\t" + end);
		
		
	}

	
	/**
	 * True whenever the parameter is present, even when empty; isPlainFileName then rejects the
	 * empty name.
	 */
	private boolean isThisFileDeleteCOmmand( HttpServletRequest request ) {
		boolean retval=true;
		String filetodel = request.getParameter("deleteFileWithName");
		if( filetodel == null )retval = false;
		return retval;
	}//endmethode

	/**
	 * Rejects null, empty, "." and "..", any slash, backslash or NUL character.
	 */
	private boolean isPlainFileName( String name ) {
		if( name == null || name.isEmpty() || ".".equals( name ) || "..".equals( name ) ) return false;
		if( name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0 ) return false;
		// The last check confirms File sees no path part in the name, so deleteFile only ever gets
		// a bare name.
		return name.equals( new File( name ).getName() );
	}

	
	
	/**
	 * The last line decides the result, and an empty file gives null. Read errors become
	 * FileSystemInconsistentRuntimeException, which the RDOW branch catches and turns into "?".
	 */
	private String readOWaddress(String filename) {
		
		BufferedReader br = null;
		String retVal=null;
        try {

			br = new BufferedReader(new FileReader( filename ));

			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				retVal = this.processLineGetOWAddress( sCurrentLine);
			}//endwhile
 
		} catch (IOException e) {
			e.printStackTrace();
			// Turned into the unchecked type so the RDOW branch handles it like a missing file.
			throw new FileSystemInconsistentRuntimeException("ERROR: CAN NOT READ FILE [" + filename + "]");
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}//endfinally
        
        return retVal;
	}
	
	/**
	 * A readOW request gives its OW address and a PING gives "NO OW ADDRESS". Any other five-field
	 * line gives null, and lines of other lengths throw.
	 */
	private String processLineGetOWAddress(String currentLine) {
		
		List<String> items = Arrays.asList( currentLine.split("\\s*\t\\s*") );
		
		String retVal=null;
		// Uses the same tab split as processLine, so field 2 here is the address that the readOW
		// branch there stores as subaddress.
		if( items.size() == 5 && items.get( 1 ).trim().equals( "readOW" ) ){
			//find OW address in this file :-)
			retVal = items.get( 2 ).trim();
		} //endif
		else if( items.size() == 5){
			if ( items.get( 1 ).trim().equalsIgnoreCase( "PING" ) ){
				retVal = "NO OW ADDRESS";
			}//endif
		} 
		else{
			logger.error("THIS WAS AS FILE CONTENT RECIEVED: ");
			for( int i=0 ;i< items.size() ; i++ ){
				String token = items.get( i );
				logger.error(token); 
			}//end for
			// This is a plain RuntimeException, which the RDOW branch of processLine does not
			// catch, so it ends the page request.
			throw new RuntimeException("ERROR: THE FILE RECIVED " + "HAS [" + items.size() + "] " +  "ELEMENTS" + " - 5 OR 6 ARE EXPECTED" );
		}
		
		
		return retVal;
	}
	
	
	
	
	
}
