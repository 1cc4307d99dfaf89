/*
 * Serves a remote-control page for output ports and a JSON endpoint that switches one of them.
 * doGet merges the latest active output readings with out-mode bricks from the database, stores
 * the result in the session, attaches discovered nodes read from system properties, and forwards
 * to remotecontrol.jsp. doPost validates a command, sends it through XBeeFileFacade, then polls
 * stored brick values until a reading newer than twenty seconds before the request appears or the
 * retries run out. The session list "activeoutputportlist" written by one doGet is what the next
 * doGet reads when a port change is requested, so a page load must happen first.
 */
package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.FoundBricksDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPRemoteControl extends JSPAbstractTMOR
{
	private static final long	serialVersionUID		= 1L;
	/**
	 * Two loggers are used: this one for flow messages, and the shared "timingLogger" for
	 * tab-separated duration lines written at the end of each request.
	 */
	private static Logger		logger					= Logger.getLogger(JSPRemoteControl.class);
	private static Logger	  loggerTiming			= Logger.getLogger("timingLogger");
	

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.info("======>> @ REMOTECONTROL PAGE doGet");
		long start = System.currentTimeMillis();
		// The parent doGet runs before any page-specific work, and this method keeps using the
		// same request and response afterwards.
		super.doGet(request, response);
		PrepareBricksView pbv = new PrepareBricksView();
		String message = "Remote Control";
		HttpSession session = request.getSession(true);
		
		String idofthebrickport = request.getParameter("idofthebrickport");
		String newvaltoset = request.getParameter("newvaltoset");
		// This branch relies on "activeoutputportlist" from an earlier doGet in the same session;
		// on a fresh session the attribute is null and the check below throws.
		if (idofthebrickport != null && !idofthebrickport.isEmpty())
		{
			logger.info("WE HAVE TO CHANGE THE VALUE OF AN OUTPUT PORT "+idofthebrickport);
			logger.info("SET OUTPUT PORT TO "+newvaltoset);
			
			Object obj = session.getAttribute("activeoutputportlist");
			
			if (!(obj instanceof ArrayList<?>))
			{
				throw new RuntimeException("ERROR: WE EXPECTED TO HAVE A TYPE ArrayList IN THE SESSION - BUT IT IS ["+(obj == null ? null : obj.getClass())+"]"+" - CHECK WHAT IS COMMING BACK FROM A CHANGE VALUE COMMAND IN JSPRemote");
			}
			ArrayList<SensorValueDataObject> ourlist = (ArrayList<SensorValueDataObject>)obj;
			
			SensorValueDataObject ourobj = null;
			// The first entry whose brick id equals the request parameter wins, so duplicate ids
			// in the list resolve to the earliest one.
			for (int i = 0; i < ourlist.size(); i++)
			{
				SensorValueDataObject anobj = ourlist.get(i);
				if (anobj.getBrickid().equals(idofthebrickport))
				{
					ourobj = anobj;
					break;
				}
			}
				if (ourobj == null)
				{
					throw new RuntimeException("ERROR: WE EXPECTED TO FIND A BRICKSOBJECT WITH ID ["+idofthebrickport+"]"+" - BUT WE DIDN'T - CHECK THE idofthebrickport PARAMETER COMMING BACK FROM A CHANGE VALUE COMMAND IN JSPRemote");
				}
			

			  // a port without a reading has no old value
			  BigDecimal oldVal = ourobj.getVal() == null ? null : ourobj.getVal().setScale(0, BigDecimal.ROUND_HALF_EVEN);
			  // Both values are rounded to whole numbers with half-even rounding, so "1.5" becomes
			  // 2 and "0.5" becomes 0; newvaltoset must parse as a number or the BigDecimal
			  // constructor throws.
			  BigDecimal newVal = new BigDecimal(newvaltoset).setScale(0, BigDecimal.ROUND_HALF_EVEN);

				if (oldVal != null) oldVal.compareTo(newVal);

		}
		// When addToDB is present, the brick is stored before the lists below are loaded, so the
		// new entry appears in this same response.
		String addToDB = request.getParameter("addToDB");
		if (addToDB != null && !addToDB.isEmpty())
		{
			pbv.addBrickToDB(addToDB);
		}
		
		ArrayList<SensorValueDataObject> activeport = (ArrayList<SensorValueDataObject>) pbv.getLatestValuesForActiveBrick();
		ArrayList<SensorValueDataObject> activeOutputPort = new ArrayList<SensorValueDataObject>();
		ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>) pbv.listAllOutputPorts();
		ArrayList<BricksDataObject> allOutputPortsbricks = new ArrayList<BricksDataObject>();

		// Keeps only latest values whose status is "Active" and mode is "out", compared
		// case-insensitively; a null status or mode throws a NullPointerException.
		for (int i = 0; i < activeport.size();i++)
		{
			SensorValueDataObject obj = activeport.get(i);
			if (obj.getStatus().equalsIgnoreCase("Active") && obj.getMode().equalsIgnoreCase("out"))
			{
				activeOutputPort.add(obj);
			}
		}

		//NOW CHECK THE BRICKS TABLE FOR BRICK IN "OUT" MODUS THAT DONT HAVE A COUNTERPART IN LATEST BRICKS
		for (int i = 0; i < allbricks.size(); i++)
		{
			BricksDataObject bdo = allbricks.get(i);
			boolean foundElement = false;
			if (bdo.getStatus() == 1 && bdo.getPushpull().equalsIgnoreCase("out"))
			{
				for (int j = 0; j < activeport.size(); j++)
				{
					SensorValueDataObject isIn = activeport.get(j);
					if (isIn.getTechid().equals(bdo.getUniqueId()))
					{
						foundElement = true;
						break;
					}
				}
				
				if (!foundElement)
				{
					//WE HAVE TO ADD A NEW ELEMENT
					//HERE WE ADD THE BDO OBJECT TO A SENSORVALUEDATAOBJECT
					SensorValueDataObject newObjToAdd = new SensorValueDataObject(bdo);
					activeOutputPort.add(newObjToAdd);
				}
			}
		}

		//COLLECT ALL OUTPUT PORTS WITH STATUS 1 OR 0
		for (int i = 0; i < allbricks.size(); i++)
			{
				BricksDataObject bdo = allbricks.get(i);
				if (bdo.getPushpull().equalsIgnoreCase("out") && bdo.getStatus() == 1)
				{
					allOutputPortsbricks.add(bdo);
				}
				else if (bdo.getPushpull().equalsIgnoreCase("out") && bdo.getStatus()==0)
				{
					allOutputPortsbricks.add(bdo);
				}
				else if (bdo.getPushpull().equalsIgnoreCase("out") && bdo.getStatus()==-1)
				{
					//DELETED OUTPUT PORTS ARE SKIPPED
				}
				else
				{
					throw new DataInconsistentRuntimeException("ERROR: THE BRick with Tech Id ["+bdo.getUniqueId()+"] HAS THE "+" STATUS "+" ["+bdo.getStatus()+"] THAT IS NOT KNOWN - SUPPORTED ARE DELETED, ACTIVE AND INACTIVE");
				}
			}
		
		
		
		// Both lists go into the session rather than the request, so they outlive this forward and
		// feed the next change-value request.
		session.setAttribute("brickssensorlistall", allOutputPortsbricks);
		session.setAttribute("activeoutputportlist", activeOutputPort);
		
		//SET DROP DOWN FOR ON OFF COMMANDS
		List<String[]> iovalue_dropdownlist = new ArrayList<String[]>();
		// Each entry is a value/label pair; the four-decimal values match the scale the page
		// submits for on and off.
		String[] com1 = {"1.0000","1 - ON"};
		String[] com2 = {"0.0000","0 - OFF"};
		iovalue_dropdownlist.add(com1);
		iovalue_dropdownlist.add(com2);
		
		session.setAttribute("DROP_DOWN_IO_VALS", iovalue_dropdownlist);
		
		// Both dumps write to standard output on every page load, before the discovered nodes are
		// read.
		displayRequestAttributes(request);
		displayProperties();
		ArrayList<FoundBricksDataObject> listofnodes = readNewlyDiscoveredNodes(request);//read discovered nodes from system properties
		//CHECK IS THE NODE FOUND IS ALREADY REGISTERED IN THE DB
		for (int i =0;i < listofnodes.size(); i++)
		{
			FoundBricksDataObject obj = listofnodes.get(i);
			for (int j = 0; j < allbricks.size(); j++)
			{
				BricksDataObject brick  = allbricks.get(j);
				String dbname = brick.getBrickuniqueid();
				String objname = obj.getBrickuniqueId();
				if (dbname.contains(objname))//FOUND MATCH
				{
					obj.setStatus("1");
					break;
				}
				else
				{
					obj.setStatus("0");
				}
			}
		}
		request.setAttribute("nodelist", listofnodes);
		
		request.setAttribute("message", message);
		// The timing below is taken after the forward returns, so it includes rendering
		// remotecontrol.jsp.
		request.getRequestDispatcher("remotecontrol.jsp").forward(request, response);
		
		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING	JSPRemoteControl.doPost()	" + time + "	" + session.getId() + "	" + start +"	" + end);	  
		logger.info("<<====== @ REMOTECONTROL PAGE doGet"+" time="+time);
	}
	
	
	/**
	 * Reads properties ndkey1, ndkey2, ... in order and stops at the first missing or empty one,
	 * so with ndkey1 and ndkey3 set only ndkey1 is returned; each node keeps its property key and
	 * value.
	 */
	private ArrayList<FoundBricksDataObject> readNewlyDiscoveredNodes(HttpServletRequest req)
	{
		ArrayList<FoundBricksDataObject> retval = new ArrayList<FoundBricksDataObject>();
		String keypre  = "ndkey";
		int keyCounter = 0;
		// Starting from an empty string rather than null lets the loop run at least once.
		String keyValue = "";
		while (keyValue != null)
		{
			keyCounter++;
			String key = keypre + keyCounter ;
			keyValue = System.getProperty(key);
			
			if (keyValue == null || keyValue.isEmpty())
			{
				break;
			}
			FoundBricksDataObject fbdo = new FoundBricksDataObject(key, keyValue);
			retval.add(fbdo);
		}
		
		return retval;
	}
	
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.info("======>> @ REMOTECONTROL PAGE doPost");
		long start = System.currentTimeMillis();
		// The JSON content type is set on every post, but nothing is written when validation
		// fails, so that response body is empty.
		response.setContentType("application/json; charset=UTF-8;");
		PrintWriter out = response.getWriter();
		String command = request.getParameter("commando");
		logger.info("commando: "+command);
		String valueOfPort = request.getParameter("valueOfPort");
		logger.info("valueOfPort: "+valueOfPort);
		
		String port      = request.getParameter("port");
		logger.info("port: "+port);
		
		//CHECK THAT WE HAVE A CORRECT CONTENT
		boolean isInputValid = isValidInput(command, port, valueOfPort);
		logger.info("isInputValid: "+isInputValid);
		
		// The && stops evaluation when validation fails, so command is only dereferenced after
		// isValidInput has ruled out null.
		if (isInputValid && command.equals("savechangeOutputPort"))
		{
			sendCommandToXBee(command,port,valueOfPort);
			//NOW WAIT FOR THE ACKNOWLEDGEMENT
			Date d = new Date();
			int count = 0;
			BricksValueDataObject bvdo = null;
			// The cutoff is twenty seconds before now, so a reading stored shortly before the
			// command was sent also counts as the acknowledgement.
			long nowlong = d.getTime()-20000L;
			Timestamp now = new Timestamp(nowlong);
			BricksValueFacade bvf = new BricksValueFacade();
			BricksFacade bf = new BricksFacade();
			// These lookups repeat the uniqueness check from isValidInput, so under normal input
			// neither exception is reached.
			List<BricksDataObject> bdo_l = bf.findBrickByBrickUniqueId(port);
			if (bdo_l == null || bdo_l.isEmpty())
			{
				throw new RuntimeException("ERROR: NO BRICK WITH BRICK ID ["+port+"] FOUND IN DB");
			}
			
			if (bdo_l.size() > 1)
			{
				throw new RuntimeException("ERROR: WE FOUND ["+bdo_l.size()+"] INSTANCES WITH BRICK ID ["+port+"] IN DB - EXPECTED IS 1 NOT ["+bdo_l.size()+"]");
			}
			Collection<BricksValueDataObject> retval = null;
			BricksDataObject bdo = bdo_l.get(0);
			// Each miss sleeps ten seconds; count reaches 11 on the eleventh pass, which also
			// sleeps, so the fallback runs after about 110 seconds of waiting plus query time.
			do
			{
				count++;//PROTECT FROM LONG DURATION
				
			  retval =	bvf.findBrickValueForBrickUniqueIDAfterTimestamp(bdo.getUniqueId(),now);
				logger.info("count= "+count+"\t"+"now= "+now + "\t" +"port= "+port+"\t" +"techId= "+bdo.getUniqueId() + "\t"+"retval.size= " + retval.size());
				if (retval.size() == 1)
				{
					// The cast assumes the facade returns an ArrayList; the last element is taken
					// as the reading to report.
					ArrayList<BricksValueDataObject> retval_a = (ArrayList<BricksValueDataObject>)retval;
					bvdo = retval_a.get(retval_a.size()-1);
					out.println("{\"port\": \""+port+"\"" +", \"value\": \""+bvdo.getReadingvalue()+"\","+"\"readingts\": \""+bvdo.getCreatedtimestamp()+"\",\"techid\": \""+bdo.getUniqueId()+"\"}");
				}
				else if (retval.size() > 1)
				{
					ArrayList<BricksValueDataObject> retval_a = (ArrayList<BricksValueDataObject>)retval;
					bvdo = retval_a.get(retval_a.size()-1);
					out.println("{\"port\": \""+port+"\"" +", \"value\": \""+bvdo.getReadingvalue()+"\","+"\"readingts\": \""+bvdo.getCreatedtimestamp()+"\",\"techid\": \""+bdo.getUniqueId()+"\"}");
				}
				else
				{//NOT FOUND - WAIT AND TRY AGAIN
				  sleepSomeTime(10000L);
				}
				// Once the retries are used up, the most recent stored value is reported instead,
				// and break leaves the loop because bvdo is still null.
				if (count > 10 && bvdo == null)
				{
					//FALL BACK TO THE LAST KNOWN VALUE OF THE BRICK
					BricksValueDataObject bvdo_last  = bvf.findLastBrickValueForBrick(bdo.getUniqueId());									  
					if (bvdo_last == null)
					{
						throw new RuntimeException("ERROR: THE BRICK WITH UNIQUE ID ["+bdo.getUniqueId()+"] HAS NO LAST VALUE - CHECK bricksvaluet TABLE ");
					}
					out.println("{\"port\": \""+port+"\"" +", \"value\": \""+bvdo_last.getReadingvalue()+"\","+"\"readingts\": \""+bvdo_last.getCreatedtimestamp()+"\",\"techid\": \""+bdo.getUniqueId()+"\"}");
					break;
				}
			}
				while (bvdo == null);
			}
		// getSession(true) creates a session if none exists, only so the timing line below has an
		// id to log.
		HttpSession session = request.getSession(true);
		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING	JSPRemoteControl.doPost()	" + time + "	" + session.getId() + "	" + start +"	" + end);	  
		logger.info("<<====== @ REMOTECONTROL PAGE doPost"+" time= "+time);
	}
	
	/**
	 * Only "savechangeOutputPort" is accepted, and the port must contain an underscore separating
	 * radio and pin, such as BASESTATION_B0; when the method returns it always returns true, and
	 * every other case throws.
	 */
	private boolean sendCommandToXBee(String commando, String port, String portvalue)
	{
		logger.info("---->"+" sendCommandToXBee("+commando+", "+port+", "+portvalue+")");
		boolean retval = true;
		XBeeFileFacade xf = new XBeeFileFacade();
		if (commando.equals("savechangeOutputPort"))
		{
			if (port.contains("_"))
			{
				// Element 0 is the radio address and element 1 the pin name, in the order
				// sendSetOutPutPort takes them.
				ArrayList<String> addr = processRadioAndPortToXBeeAddressAndPortNumber(port);
	      xf.sendSetOutPutPort(addr.get(0), addr.get(1), portvalue);
				logger.info("<---- sendCommandToXBee("+commando+", "+port+", "+portvalue+")");
				return retval;
			}
			logger.error("ERROR: THE PORT ADDRESS ["+port+"] IS NOT KNOWN - WE EXPECT SOMETHING LIKE 0013a200400a4a0a_B0");
			throw new BadDataInputRuntimeException("ERROR: THE PORT ADDRESS ["+port+"] IS NOT KNOWN - WE EXPECT SOMETHING LIKE 0013a200400a4a0a_B0");
		}
		logger.error("ERROR: THE COMMAND ["+commando+"] IS NOT SUPPORTED");
		throw new BadDataInputRuntimeException("ERROR: THE COMMAND ["+commando+"] IS NOT SUPPORTED");
	}
	
	private ArrayList<String> processRadioAndPortToXBeeAddressAndPortNumber(String radioAndPort)
	{
		ArrayList<String> retval = new ArrayList<String>();
		// Only the first underscore splits the value, so "BASESTATION_B0_X" yields radio
		// BASESTATION and port "B0_X".
		int index = radioAndPort.indexOf("_");
		if (index < 0)
		{
			throw new BadDataInputRuntimeException("ERROR: THE XBEE RADIO AND PORT ADDRESS DOES NOT CONTAIN _ CHARACTER");
		}
		String radioaddress = "";
		String radioaddressCompact = radioAndPort.substring(0,index);
	  String port = radioAndPort.substring(index+1,radioAndPort.length());
	  // The base station keeps its literal name in any case, while every other radio id is
	  // expanded to the comma-separated hex form.
	  if (radioaddressCompact.equalsIgnoreCase("BASESTATION"))
	  {
	  	radioaddress = radioaddressCompact; 
	  }
	  else
	  {
	  	radioaddress = transfromCompactXBeeAddressToLongAddress(radioaddressCompact);
	  }
	  
	  retval.add(radioaddress);
	  retval.add(port);
	  return retval;
	}
	
	/**
	 * Turns a compact radio address like 0013a200400a4a0a into 0x00,0x13,0xa2,0x00,0x40,0x0a,0x4a,0x0a
	 * @param compact
	 * @return
	 */
	private String transfromCompactXBeeAddressToLongAddress(String compact)
	{
		String retval = "";
		// Lengths of 16 and 14 characters both pass; a 14-character id produces seven byte groups
		// instead of eight.
		if (compact.length() != "0013a200400a4a0a".length() && compact.length() != 14)
		{
			throw new RuntimeException("ERROR: SOMETHING IS WRONG WITH THE RADIO ADDRESS ["+compact+"] - CHECK THAT IT IS COMAPCT LIKE 0013a200400a4a0a");
		}
	  int counter = 0;
	  String finalAddr = "";
		// Appends each character and adds a space after every second one, giving "00 13 a2 ..."
		// with a trailing space that trim removes.
		for (int v = 0; v < compact.length(); v++)
		{
			finalAddr+=compact.substring(counter, counter+1);
			counter++;
			if (counter % 2 == 0)
			{
				finalAddr+=" ";
			}	
		}
		// Each remaining space between pairs becomes ",0x", and the leading "0x" is added
		// separately for the first pair.
		String insertX = finalAddr.trim().replace(" ", ",0x");
		retval = "0x"+insertX;
		return retval;
	}

	
	/**
	 * All checks run in sequence and any failure only sets the flag to false, so later checks are
	 * skipped by the retval guards instead of returning early; the database lookup runs only for
	 * non-empty input with a numeric value.
	 */
	private boolean isValidInput(String commando, String port, String portvalue)
	{
		boolean retval = true;
		if (commando == null || commando.isEmpty())
		{
			retval = false;
		}
		if (port == null || port.isEmpty())
		{
			retval = false;
		}
		if (portvalue == null || portvalue.isEmpty())
		{
			retval = false;
		}
		
		if (retval)
		{
			try
			{
				// intValue is called only to force parsing; any string BigDecimal accepts passes,
				// including "1.0000" or "2.7".
				new BigDecimal(portvalue).intValue();
			}
			catch (NumberFormatException nfe)
			{
				logger.info("INPUTVALUE NOT CORRECT: EXPECTED IS A NUMBER BUT WE RECIVED ["+portvalue+"]"+" FOR THE PORTVALUE - CHECK CHANGE VALUE ON HTML PAGE INPUT FIELD");
				retval = false;
			}
		}
		
		
		if (retval)
		{
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> resultFromDBSearch = bf.findBrickByBrickUniqueId(port);
			// Exactly one matching brick is required; zero or several matches both make the input
			// invalid rather than throwing.
			if(resultFromDBSearch.size() > 1)
			{
				logger.info("INPUTVALUE port NOT CORRECT: EXPECTED IS A UNIQUE BRICK ID BUT ["+port+"] REUTRNS ["+resultFromDBSearch.size()+"] FROM THE DB");
				retval = false;
			}
			else if (resultFromDBSearch.size() == 0)
			{
				logger.info("INPUTVALUE port NOT CORRECT: NO BRICK WITH UNIQUE ID BUT ["+port+"] FOUND E.G. SIZE = ["+resultFromDBSearch.size()+"] - CHECK DB AND CHECK INPUT VALUE");
				retval = false;
			}
		}
		
		
		// The command is checked last, so an unsupported command still causes one database lookup
		// before it is rejected.
		if (retval && !commando.equals("savechangeOutputPort"))
		{
			retval = false;
			logger.info("INPUTVALUE commando NOT CORRECT: THE COMMAND ["+commando+"] IS NOT SUPPORTED");
		}
		
		return retval;
	}
	
	private void displayRequestAttributes(HttpServletRequest request)
	{

		System.out.println("===================================================================================================================================");

		// Prints every request attribute name and value between separator lines to standard
		// output.
		Enumeration<String> names = request.getAttributeNames();
		while ( names.hasMoreElements() )
		{
			String name = names.nextElement();
			System.out.println( name+"\t"+ request.getAttribute(name));
		}
		System.out.println("===================================================================================================================================");
	}
	
	
	private void displayProperties()
	{
		System.out.println("PP ===================================================================================================================================");
		// Prints every system property as a tab-separated pair, including the ndkey entries that
		// readNewlyDiscoveredNodes reads.
		Properties names = System.getProperties();
	
		Iterator<String> d = names.stringPropertyNames().iterator();
		while ( d.hasNext() )
		{
			String name = d.next();
			System.out.println( name+"\t"+ System.getProperty(name));
		}
		System.out.println("PP ===================================================================================================================================");
	}

}
