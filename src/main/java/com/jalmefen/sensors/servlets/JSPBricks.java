/*
 * Serves the bricks/sensors page of a servlet app. doGet first runs any actions named in its query
 * parameters: add a brick and its rules to the database, clear the discovered-node entries, or ask
 * a radio module for its sensor list. It then builds the session and request attributes that
 * bricks.jsp reads and forwards to that page. doPost dispatches on a command parameter to a
 * network scan, a per-module scan, a brick config update, or adding a chosen sensor to the
 * database. Both methods share state through JVM system properties named ndkey1, ndkey2, …
 * (discovered nodes) and through the session attribute JSPBricks.scanresultvisible, which doPost
 * writes and doGet reads.
 */
package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.businesslogic.PrepareChartView;
import com.jalmefen.sensors.businesslogic.PrepareScanBrickModuleView;
import com.jalmefen.sensors.config.BaseStationSensor;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.util.global.comperator.SensorValueDataObjectTimeStampComperator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.jalmefen.util.global.dto.FoundBricksDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPBricks extends JSPAbstractTMOR
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(JSPBricks.class);
	private static final Logger loggerTiming = Logger.getLogger("timingLogger");
	
	/**
	 * Default value forwarded as scanresultvisible when the session has no
	 * JSPBricks.scanresultvisible yet; once a SCANRNETWORK post stores an empty string in the
	 * session, doGet forwards that instead. This field is shared by all requests on the servlet
	 * instance and is never reassigned.
	 */
	private String scanresultvisible = "none";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		logger.info("======>> @ BRICKS PAGE doGet");
		long start = System.currentTimeMillis();

		// The parent class's doGet runs before any page-specific work in this method.
		super.doGet(request,response);
		
		PrepareBricksView pbv = new PrepareBricksView();
		PrepareChartView pcv = new PrepareChartView();
		
		String addToDB = request.getParameter("addToDB");
		// The actions run before the view data is read, so a brick added here already appears in
		// the lists built below in the same request.
		if(addToDB!=null && !addToDB.isEmpty())
		{
			//Sample address to add 0013a20040a4d791_00000000
			ArrayList<BricksDataObject> newlyCreated = pbv.addBrickToDB( addToDB );
			for(int ij = 0;ij<newlyCreated.size();ij++)
			{
				logger.info("FROM addToDB REQUEST: NEW SENSOR SUCCESSFULLY ADDED TO DB - SENSOR ID ["+newlyCreated.get(ij)+"]");
			}
			//brick was added to database - now add rules to database
			pbv.addBrickDirectRulesToDB(addToDB);
		}
		
		String removeFromList = request.getParameter("removeFromList");
		if(removeFromList!=null && !removeFromList.isEmpty())
		{
			//we are told to remove previously found nodes from the system properties - this is done primarily
			//when a newly discovered node was added to the database
			int deleted = this.removeNewlyDiscoveredNodeFromProperties(removeFromList);
			logger.info("EMPTIED ["+deleted+"] NODE DISCOVERY ENTRIES FROM SYSTEM PROPERTIES");
		}

		String scannSList = request.getParameter("scannSList");
		if(scannSList!=null && !scannSList.isEmpty())
		{
			String xbeeAddress = request.getParameter("XbeeAddrForSList");
			// Asking for a sensor list without naming a module ends the request with an exception
			// rather than silently skipping the request.
			if(xbeeAddress==null || xbeeAddress.isEmpty())
			{
				throw new RuntimeException("ERROR: THE PROVIDED BRICK MODULE ADDRESS IS NOT VALID - CHECK YOUR INPUT PARAMETER AND TRY AGAIN");
			}
			else 
			{
				XBeeFileFacade xbff = new XBeeFileFacade();
				xbff.requestBrickSensorsAndPorts(xbeeAddress);
				logger.info("REQUEST SLIST FROM SYSTEM RADIO MODULE");
			}
		}
		
		
		String message = "Bricks / Sensors Overview";
		
		HttpSession session = request.getSession(true);

		ArrayList<SensorValueDataObject> brickslist = (ArrayList<SensorValueDataObject>) pbv.getLatestValuesForEachBrick();
		// and add only active sensors ( are in bricks db table and status is active) 
		ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllSensors();
		// This call also removes non-Active entries from brickslist itself, so the JS-file loop
		// below only visits entries whose status is Active.
		ArrayList<SensorValueDataObject> brickslistActive = prepareAllActiveListWithLastValues(brickslist, allbricks);

		//create the time series js files for the remaining bricks
		for(int i=0;i<brickslist.size();i++)
		{
			String brickid = brickslist.get(i).getBrickid();
			SensorValueDataObject obj = brickslist.get(i);
			//create js file for each sensor / brick
			pcv.createJSFilesForBricksTimeSeries(brickid);
			logger.debug("created js file for " + obj);
		}
		session.setAttribute("brickssensorlistall", allbricks);
		session.setAttribute("activebrickssensorlist", brickslistActive);
		session.setAttribute("timezone3lettercode", PropertiesFileReader.getInstance().get3LetterTimeZoneCode());
		session.setAttribute("tmorsystemtimezone", TimeZone.getDefault());

		// Each radio address appears once even when several sensors sit on the same module.
		ArrayList<String> xbeelist = createXBeeList(allbricks);
		session.setAttribute("xbeelist", xbeelist);
		ArrayList<FoundBricksDataObject> listofnodes = this.readNewlyDiscoveredNodes(request);
		
		//mark the nodes which already have a database entry with status 1, all others with status 0
		for(int i=0;i<listofnodes.size();i++)
		{
			FoundBricksDataObject obj = listofnodes.get(i);
			
			for(int j=0;j<allbricks.size();j++)
			{
				BricksDataObject brick = allbricks.get(j);
				String dbname = brick.getBrickuniqueid();
				String objname = obj.getBrickuniqueId();
				
				if(dbname.contains(objname))
				{
					obj.setStatus("1");
					break; //for loop
				}
				else
					obj.setStatus("0");
			}
			// When allbricks is empty the inner loop never runs and the status stays unset, so
			// this check gives such nodes the status "0".
			if(obj.getStatus()==null || obj.getStatus().isEmpty())
			{
				obj.setStatus("0");
			}
		}
		request.setAttribute("nodelist",listofnodes);
		// The session value wins over the field default, so the scan-result section keeps the
		// visibility set by the last SCANRNETWORK post for the rest of the session.
		request.setAttribute("scanresultvisible",session.getAttribute("JSPBricks.scanresultvisible") == null ? scanresultvisible : session.getAttribute("JSPBricks.scanresultvisible"));
		request.setAttribute("message", message);

		request.getRequestDispatcher("bricks.jsp").forward(request, response);
		long end = System.currentTimeMillis();
		long time = end-start;
		logger.info("<<====== @ BRICKS PAGE doGet time="+time);
		// Tab-separated timing record: method name, elapsed milliseconds, session id, start and
		// end epoch milliseconds.
		loggerTiming.info("TIMING\t"
				+ "JSPBricks.doGet()"
				+ "\t"
				+ time
				+ "\t"
				+ session.getId()
				+ "\t"
				+ start
				+ "\t"
				+ end);
	}

	//Remove inactive entries from brickslist and return the entries active in the brick db table, sorted by timestamp
	private ArrayList<SensorValueDataObject> prepareAllActiveListWithLastValues(ArrayList<SensorValueDataObject> brickslist, ArrayList<BricksDataObject> allbricks) {
		ArrayList<SensorValueDataObject> brickslistActive = new ArrayList<SensorValueDataObject>();
		
		//remove all inactive sensors
		for(int i=0;i<brickslist.size();i++)
		{
			SensorValueDataObject obj = brickslist.get(i);
			// Status is compared case-insensitively, so "active" and "ACTIVE" are kept too.
			if (!obj.getStatus().equalsIgnoreCase("Active")) {
				brickslist.remove(obj);
				// Removing shifts the next element down into slot i, so i is stepped back to
				// recheck that slot instead of skipping it.
				i--;
			}
		}
		// keep only brick entries which are in brick db table with status: active flag
		for(int i=0;i<brickslist.size();i++)
		{
			SensorValueDataObject obj = brickslist.get(i);
			String bui = obj.getId();
			for(int jj=0;jj<allbricks.size();jj++)
			{
				BricksDataObject bdoo = allbricks.get(jj);
				// The value object's id is matched against the brick's unique id. Status 1 keeps
				// the entry and status 0 drops it. Any other status keeps scanning the remaining
				// bricks, and an entry with no match at all is left out.
				if(bdoo.getUniqueId().equals(bui)){
					
					if (bdoo.getStatus()==1) {
						brickslistActive.add(obj);
						break;
					}
					else if (bdoo.getStatus()==0) {
						System.out.println("ds");
						break;
					}
				}
			}
		}
					
		//sort bricklist according to timestamp
		Collections.sort(brickslistActive, new SensorValueDataObjectTimeStampComperator());
		return brickslistActive;
	}
	
	private ArrayList<String> createXBeeList(ArrayList<BricksDataObject> allbricks) 
	{
		ArrayList<String> retVal = new ArrayList<String>();
		
		BricksDataObject bdo;
		
		for(Iterator<BricksDataObject> allbricks_it = allbricks.iterator();allbricks_it.hasNext();)
		{
			bdo = allbricks_it.next();
			
			String name = bdo.getBrickuniqueid();
			
			// Every brick must have a unique id; one null or empty id aborts the whole page build.
			if(name==null || name.isEmpty())
			{
				throw new RuntimeException("ERROR: THE NAME - BRICKUNIQUE ID CAN NOT BE EMPTY OR NULL!! - CHECK ["+bdo+"] IN TABLE brickst");
			}
			else 
			{
				if(name.contains("_"))
				{
					// The radio address is everything before the first underscore:
					// 0013a20040a4d791_00000000 gives 0013a20040a4d791.
					int delpos = name.indexOf("_");
					String xbeeaddress = name.substring(0, delpos);
					boolean isNotIn = true;
					for(int i=0;i<retVal.size();i++)
					{
						String alreadyFound = retVal.get(i);
						// Addresses are deduplicated case-insensitively; the first spelling seen
						// is the one kept, and list order follows the order of allbricks.
						if(alreadyFound.equalsIgnoreCase(xbeeaddress))
						{
							isNotIn = false;
							break;
						}
					}
					if(isNotIn)
					{
						retVal.add(xbeeaddress);
					}
					
					
					
				}
				else
				{
					throw new RuntimeException("ERROR: THE BRICKUNIQUE ID MUST CONTAIN A _ SEPARATING THE XBEE rADIO MODULE NAME FROM THE PORT - CAN NOT FIND DELIMETER - CHECK ["+bdo+"] IN TABLE brickst");
				}
			}
		}
		
		return retVal;
	}

	private ArrayList<FoundBricksDataObject> readNewlyDiscoveredNodes(HttpServletRequest request) 
	{
		ArrayList<FoundBricksDataObject> retval = new ArrayList<FoundBricksDataObject>();
		
		String keypre = "ndkey";
		
		int keyCounter = 0;
		
		String keyValue = "";
		
		// Keys are read as ndkey1, ndkey2, … and the scan stops at the first key that is missing
		// or empty. With ndkey1 and ndkey2 set, ndkey3 missing and ndkey4 set, only two nodes are
		// read.
		while(keyValue!=null)
		{
			keyCounter++;
			
			String key = keypre + keyCounter;
				
			keyValue = System.getProperty(key);
			
			if(keyValue==null || keyValue.isEmpty())
			{
				break;
			}
			else
			{
				// Each discovered node keeps its property key alongside the stored value.
				FoundBricksDataObject fbdo = new FoundBricksDataObject(key, keyValue);
				retval.add(fbdo);
			}
		}
		
		String removeFromList = request.getParameter("removeFromList");
		// The BASESTATION entry is offered on every page view except the one where removeFromList
		// is exactly "BASESTATION".
		if(removeFromList==null || !removeFromList.equals("BASESTATION"))
		{
			//when the node must not be readded - we skip this part
			//add base station dummy entry to jsp list to allow end user
			//to add the base station sensor to the database
			FoundBricksDataObject fbdo = new FoundBricksDataObject();
			// Both timestamps are set to now because this entry comes from no real discovery
			// event.
			fbdo.setBrickuniqueId("BASESTATION");
			fbdo.setTimestamp(new Timestamp(System.currentTimeMillis()));
			fbdo.setTimestampfound(new Timestamp(System.currentTimeMillis()));
			retval.add(fbdo);
		}
		
		return retval;
	}

	private int removeNewlyDiscoveredNodeFromProperties(String brickid) 
	{
		int retval = 0;
		
		String keypre = "ndkey";
		
		int keyCounter = 0;
		
		String keyValue = "";
		
		while(keyValue!=null)
		{
			keyCounter++;
			
			String key = keypre + keyCounter;
				
			// Uses the same ndkey numbering and stop rule as readNewlyDiscoveredNodes, so it
			// clears exactly the entries that method would have listed.
			keyValue = System.getProperty(key);
			
			if(keyValue==null || keyValue.isEmpty())
			{
				break;
			}
			else
			{
				System.clearProperty(key);
				// The count returned is the number of properties cleared, which doGet only logs.
				retval++;
			}
		}

		return retval;
	}
	
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException
    {
		logger.info("======>> @ BRICKS PAGE doPost");
		long start = System.currentTimeMillis();
		
		String command = request.getParameter("command");
		logger.info("Command: "+command);
		
		if(command.equals("SCANRNETWORK"))
		{
			XBeeFileFacade xbff = new XBeeFileFacade();
			xbff.requestScanForBrickRadios();	
			// An empty string is written to both the request and the session; the session copy is
			// what later doGet calls forward as scanresultvisible.
			String scanresultvisible = "";
			request.setAttribute("scanresultvisible",scanresultvisible);
			request.getSession(true).setAttribute("JSPBricks.scanresultvisible",scanresultvisible);
		}
		else if(command.equals("SLIST"))
		{
			String xbeeradioaddress = request.getParameter("radioaddress");
			if(xbeeradioaddress==null ||xbeeradioaddress.isEmpty())
			{
				throw new RuntimeException("ERROR: EXPECTED A RADIO ADDRESS - BUT THIS PARAMETER IS NULL OR EMPTY");
			}
			else if(xbeeradioaddress.length()==("0013a20040a4d791".length()))
			{
				PrepareScanBrickModuleView prepS = new PrepareScanBrickModuleView();
				prepS.scanAndAnalyzeXBEE(xbeeradioaddress);
			}
			else if(xbeeradioaddress.length()==("BASESTATION".length()))
			{
				PrepareScanBrickModuleView prepS = new PrepareScanBrickModuleView();
				prepS.scanAndAnalyzeBASESTATION();
			}
			else
			{
				throw new RuntimeException("ERROR: EXPECTED A RADIO ADDRESS LENGTH IS NOT CORRECT EXPECTED Is SOMETHING LIKE 0013a20040a4d791 - 16 CHARACTERS LONG - BUT IS [" +xbeeradioaddress+"]");
			}
		}
		else if(command.equals("transmitMODALBrickConfigValues")) 
		{
			PrepareBricksView pbv = new PrepareBricksView();
			
			String desc = request.getParameter("description");
			String active  = request.getParameter("active");
			String radioaddress = request.getParameter("radioaddress");
			String datacollectionminutesstr = request.getParameter("datacollectionminutes");

			// The minutes entered in the UI are turned into a cron expression before the brick is
			// updated, so the stored schedule is the cron form and not the raw minutes.
			String cronStr = pbv.obtainCronExpressionFromUIInput(datacollectionminutesstr);
			
			BricksDataObject bdo = pbv.updateBrickData(radioaddress,desc,active,cronStr);
			logger.info("UPDATED BRICK: "+bdo);
		}
    	else if (command.equals("sendSelectedSensorToAddToDB")) 
    	{
    		logger.debug("sendSelectedSensorToAddToDB command received");
    		
    		String sensorAddress = request.getParameter("sensorAddress");

    		sensorAddress = sensorAddress.trim();
    		BricksDataObject newlAddedBrick = null;
    		if(sensorAddress==null || sensorAddress.isEmpty())
    		{
    			logger.error("ERROR: CAN NOT ADD SENSOR TO DB AS THE SENSOR ADDRESS IS EMPTY");
    			throw new BadDataInputRuntimeException("ERROR: CAN NOT ADD SENSOR TO DB AS THE SENSOR ADDRESS IS EMPTY");
    		}
    		else
    		{
    			// Any address containing BASESTATION goes down the base-station path, no matter
    			// its length or where the word appears.
    			if(sensorAddress.contains("BASESTATION"))
    			{
    				newlAddedBrick = this.addSelectedBASESTATIONSensorToDB( request );
    			}
    			else if(!sensorAddress.contains("BASESTATION"))
        		{
    				// Accepted brick sensor addresses have lengths 33, 19 or 21: a 16-character
    				// radio address, an underscore, then 16, 2 or 4 characters. For example,
    				// 0013a20040a09940_B0 is 16 + 1 + 2 = 19. Any other length is rejected as bad
    				// input.
    				if(sensorAddress.length()==("0013a20040a09940_28F97009060000D5".length()))
        			{
        				newlAddedBrick = this.addSelectedBRICKSensorToDB( request );
        			}
    				else if(sensorAddress.length()==("0013a20040a09940_B0".length()))
    				{
    					newlAddedBrick = this.addSelectedBRICKSensorToDB( request );
    				}
    				else if(sensorAddress.length()==("0013a20040a09940_ADC0".length()))
    				{
    					newlAddedBrick = this.addSelectedBRICKSensorToDB( request );
    				}
    				else
    				{
    					logger.error("ERROR: sensorAddress ["+sensorAddress+"] HAS NOT THE RIGHT LENGTH - WE EXPECT SOMETHING LIKE 0013a20040a09940_28F97009060000D5");
    					throw new BadDataInputRuntimeException("ERROR: sensorAddress ["+sensorAddress+"] HAS NOT THE RIGHT LENGTH - WE EXPECT SOMETHING LIKE 0013a20040a09940_28F97009060000D5");
    				}
        		}
    		}
    		
    		logger.info("FROM AJAX REQUEST: NEW SENSOR SUCCESSFULLY ADDED TO DB - SENSOR ID ["+newlAddedBrick+"]");
    	}
    	else
    	{
    		throw new RuntimeException("ERROR: COMMAND ["+command+"] NOT SUPPORTED");
    	}
		
		// doPost writes no page and does not forward; it only runs the command and logs its timing
		// in the same format as doGet.
		HttpSession session = request.getSession(true);
		long end = System.currentTimeMillis();
		long time = end-start;
		loggerTiming.info("TIMING\t"
				+ "JSPBricks.doPost()"
				+ "\t"
				+ time
				+ "\t"
				+ session.getId()
				+ "\t"
				+ start
				+ "\t"
				+ end);
		logger.info("<<====== @ BRICKS PAGE doPost");
    }

	private BricksDataObject addSelectedBASESTATIONSensorToDB(
			HttpServletRequest request) 
	{
		logger.debug("----> addSelectedBASESTATIONSensorToDB()");
		
		BricksDataObject retval = null;
		
		String sensorAddress = request.getParameter("sensorAddress");

		sensorAddress = sensorAddress.trim();
		
		logger.debug("sensorAddress: "+sensorAddress);
		
		for(int i=0;i<10;i++)
		{
			System.out.println("sensorAddress: "+sensorAddress);
		}
		
		BaseStationSensor bss = new BaseStationSensor();
		
		ArrayList<String> foundSensors = bss.readSensorList();
		
		// The BASESTATION_ prefix is stripped so the rest can be compared with the ids the base
		// station reports right now. For example, BASESTATION_28FF01 gives 28FF01.
		String sensirId = sensorAddress.replace("BASESTATION_", "");
		
		boolean isStillConnected = false;
		
		for(int i=0;i<foundSensors.size();i++)
		{
			String aFoundSensor = foundSensors.get(i);
			if(aFoundSensor.trim().equals(sensirId))
			{
				isStillConnected = true;
			}
		}
		
		logger.debug("isStillConnected: "+isStillConnected);

		// The sensor must still be attached at the moment of adding, not only at the earlier scan;
		// otherwise nothing is written.
		if(!isStillConnected)
		{
			throw new RuntimeException("ERROR: BETWEEN BASESTATION SENSOR SCANN AND ADDING THE NEWLY DISCOVERED SENSOR ["+sensorAddress+"] THE SENSOR CAN NOT BE FOUND ON THE BASESTATION ANYMORE - CURRENTLY CONNECTED TO BASESTATION ARE ["+foundSensors.size()+"] SENSORS");
		}
		else
		{
			logger.debug("YES THE SENSOR IS STILL HERE - LETS CHECK WHETHER IT EXISTS IN THE DB ALREADY");
			
			BricksFacade bf = new BricksFacade();
			
			// All base-station bricks are fetched, and the exact full address, prefix included, is
			// compared after trimming the stored id.
			ArrayList<BricksDataObject> bdoInDB = (ArrayList<BricksDataObject>) bf.findAllBricksWithBricksUniqueIdLike("BASESTATION");
			
			boolean isAlreadyInDB = false;
			
			for(int i=0;i<bdoInDB.size();i++)
			{
				BricksDataObject aDBSensor = bdoInDB.get(i);
				if(aDBSensor.getBrickuniqueid().trim().equals(sensorAddress))
				{
					isAlreadyInDB = true;
					// The throw leaves the method at the first exact match, so the create step
					// below is reached only when no stored id equals the address.
					throw new RuntimeException("ERROR: THE BASESTATION SENSOR NEWLY DISCOVERED SENSOR ["+sensorAddress+"] CAN ALSO BE FOUND IN THE DB UnDER ["+aDBSensor+"] IN TABLE Brickst");
				}
			}
			
			logger.debug("isAlreadyInDB: "+isAlreadyInDB);
			
			if(!isAlreadyInDB)
			{
				BricksUpdateObject buo = new BricksUpdateObject(sensorAddress);
				retval = bf.createBrick(buo);
			}
		}
		
		logger.debug("<---- addSelectedBASESTATIONSensorToDB() retval= "+retval);
		
		return retval;
	}
	
	
	
	private BricksDataObject addSelectedBRICKSensorToDB(HttpServletRequest request) 
	{
		logger.debug("----> addSelectedBRICKSensorToDB()");
		
		BricksDataObject retval = null;
		
		String sensorAddress = request.getParameter("sensorAddress");

		sensorAddress = sensorAddress.trim();
		
		logger.debug("sensorAddress: "+sensorAddress);
		
		for(int i=0;i<10;i++)
		{
			System.out.println("sensorAddress: "+sensorAddress);
		}
		
		if(sensorAddress.contains("BASESTATION"))
		{
			logger.error("ERROR: SENSOR TO ADD HAS BASESTATION ADDRESS - BUT WE ARE IN THE ADD SENSOR CONNECTED TO BRICK METHOD!!! CHECK PROGRAM FLOW FOR SENSOR ["+sensorAddress+"]!!!");
			throw new RuntimeException("ERROR: SENSOR TO ADD HAS BASESTATION ADDRESS - BUT WE ARE IN THE ADD SENSOR CONNECTED TO BRICK METHOD!!! CHECK PROGRAM FLOW FOR SENSOR ["+sensorAddress+"]!!!");
		}
		
		{
			BricksFacade bf = new BricksFacade();
			
			// The lookup uses the address itself as the pattern, and the loop then requires an
			// exact trimmed match before treating it as a duplicate.
			ArrayList<BricksDataObject> bdoInDB = (ArrayList<BricksDataObject>) bf.findAllBricksWithBricksUniqueIdLike(sensorAddress);
			
			boolean isAlreadyInDB = false;
			
			for(int i=0;i<bdoInDB.size();i++)
			{
				BricksDataObject aDBSensor = bdoInDB.get(i);
				if(aDBSensor.getBrickuniqueid().trim().equals(sensorAddress))
				{
					isAlreadyInDB = true;
					throw new RuntimeException("ERROR: THE BASESTATION SENSOR NEWLY DISCOVERED SENSOR ["+sensorAddress+"] CAN ALSO BE FOUND IN THE DB UnDER ["+aDBSensor+"] IN TABLE Brickst");
				}
			}
			
			logger.debug("isAlreadyInDB: "+isAlreadyInDB);
			
			if(!isAlreadyInDB)
			{
				// The new brick row is built from the address alone; its description, active flag
				// and schedule are set later through the transmitMODALBrickConfigValues command.
				BricksUpdateObject buo = new BricksUpdateObject(sensorAddress);
				retval = bf.createBrick(buo);
			}
		}
		
		logger.debug("<---- addSelectedBRICKSensorToDB() retval= "+retval);
		
		return retval;
	}
}
