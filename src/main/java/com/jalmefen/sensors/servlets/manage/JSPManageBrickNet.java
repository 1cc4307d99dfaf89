/*
 * Renders the brick-network management page and sends commands to bricks. A GET loads every brick
 * from the database and publishes the list in the servlet context. It then appends one entry for
 * each distinct radio address and, when both a brick id and a command arrive, dispatches that
 * command: a PING or a readADC with a numeric parameter goes through XBeeFileFacade, and any other
 * command is written as a tab-separated file into the configured trigger directory. The session
 * then gets the brick list, a timestamp, a fresh correlation id and the first brick id before
 * forwarding to managebricknet.jsp. A POST parses node addresses out of the "ajax" parameter into
 * a request-scoped list and forwards to the same page.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.FileMonitorSingleton;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.xbee.facade.XBeeFileFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPBricksSelectDataObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPManageBrickNet extends JSPAbstractTMOR {
	private static Logger logger = Logger.getLogger(JSPManageBrickNet.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Key for the brick list in both the servlet context (database bricks only) and the session
	 * (database bricks plus radio entries).
	 */
	private static String VAL_PUSHBRICKS = "VAL_PUSHBRICKS";
	private static String VAL_NOW = "VAL_NOW";
	/**
	 * Used both as the request parameter carrying the submitted correlation id and as the session
	 * attribute holding a newly created one.
	 */
	private static String VAL_CORREL = "correlationvalue";
	private static String VAL_SEL_COMMAND = "selectedcommand";
	private static String VAL_LIST_COMMAND = "commandlist";
	private static String VAL_CMD_PARA = "commandparameter";

	/* each entry holds the internal command value and its display text */
	private List<String[]> commandlist = new ArrayList<String[]>();

	/**
	 * Fills the command list in display order. The first element of each pair is what arrives back
	 * as the selectedcommand parameter. Only "sendPING" and "readADC" have dedicated handlers, and
	 * "findall" additionally keeps the node-discovery options shown; every other value takes the
	 * generic command-file path in doGet.
	 */
	public JSPManageBrickNet() {

		String[] com1 = { "findall", "NODE DISCOVERY (ND)" };
		String[] com13 = { "sendPING", "SEND PING" };
		String[] com14 = { "sendSLIST", "SEND REQUEST SENSORLIST" };
		String[] com15 = { "sendPLIST", "SEND REQUEST PORTLIST" };
		String[] com16 = { "sendSPTB0", "SEND SET OUTPORT B0" };
		String[] com17 = { "sendSPTB1", "SEND SET OUTPORT B1" };
		String[] com18 = { "readOW", "READ OW" };
		String[] com19 = { "RDOP", "READ OUTPUT PORTS" };
		String[] com20 = { "readDRULE", "READ DIRECT RULE" };
		String[] com21 = { "readVERSION", "READ BRICK VERSION" };
		String[] com22 = { "readADC", "READ ADC" };

		commandlist.add(com1);
		commandlist.add(com13);
		commandlist.add(com14);
		commandlist.add(com15);
		commandlist.add(com16);
		commandlist.add(com17);
		commandlist.add(com18);
		commandlist.add(com19);
		commandlist.add(com20);
		commandlist.add(com21);
		commandlist.add(com22);
	}

	/**
	 * Derives the radio part of each brick id and returns each one once, in first-seen order. For
	 * example "0013A20040A1B2C3_1" yields the 16-character radio "0013A20040A1B2C3", which is
	 * kept, while a radio of any other length except BASESTATION is dropped without a log entry.
	 */
	private List<JSPBricksSelectDataObject> obtainRadioAddresses() {
		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> bricksList = bf.findAllBricks();

		ArrayList<JSPBricksSelectDataObject> returnVals = new ArrayList<JSPBricksSelectDataObject>();

		for (int i = 0; i < bricksList.size(); i++) {
			BricksDataObject bdo = bricksList.get(i);
			String fullradioname = bdo.getBrickuniqueid();
			StringTokenizer st = new StringTokenizer(fullradioname, "_");
			// StringTokenizer skips empty tokens, so "A__B" still counts as two tokens, but "A" or
			// "A_B_C" aborts the whole GET with this exception.
			if (st.countTokens() != 2) {
				logger.error("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK [" + bdo + "]");
				throw new RuntimeException("ERROR: FROMAT OF BRICKUNIQUEID IS WRONG - CHECK BRICK [" + bdo + "]");
			}
			String radio = st.nextToken().trim();
			boolean foundInResList = false;

			// Linear scan over the radios collected so far; this keeps duplicates out.
			for (int j = 0; j < returnVals.size(); j++) {
				String radioaddr = returnVals.get(j).getRadioId();
				if (radioaddr.equals(radio)) {
					foundInResList = true;
					break;
				}
			}

			if (!foundInResList) {
				if ((radio.equals("BASESTATION") || radio.length() == 16)) {
					returnVals.add(new JSPBricksSelectDataObject(radio));
				}
			}
		}
		return returnVals;

	}

	/**
	 * {@inheritDoc}
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		super.doGet(request, response);

		String commando = request.getParameter("commando");
		// Only the exact value "NDList" reveals the found-bricks block; any other or missing value
		// hides it.
		if (commando != null && commando.equals("NDList")) {
			logger.info("######################################3");
			logger.info("######################################3");
			logger.info("######################################3");
			logger.info("######################################3");
			request.setAttribute("showFoundBricksForManagement", "display: block;");
			request.setAttribute("showNDoptions", "true");

		} else {
			request.setAttribute("showFoundBricksForManagement", "display: none;");
			request.setAttribute("showNDoptions", "false");
		}

		List<BricksDataObject> pushbricks = new ArrayList<BricksDataObject>(this.loadAllBricksToAppCtx()); // a copy: the radios are added below

		// Tested before the radio entries are appended, so the warning depends only on bricks in
		// the database.
		if (pushbricks.size() == 0) {
			this.displayErrorMsg(request, "no_push_brick");
		} else {
			this.displayErrorMsg(request, "ok");
		}

		// Each radio becomes a pseudo-brick whose id is the radio's display id, so the page lists
		// radios alongside real bricks.
		List<JSPBricksSelectDataObject> radiosInDB = obtainRadioAddresses();
		for (int i = 0; i < radiosInDB.size(); i++) {
			System.out.println(radiosInDB.get(i));
			BricksDataObject xbee1w = new BricksDataObject();
			xbee1w.setBrickuniqueid(radiosInDB.get(i).getRadioXBeeDisplayId());
			pushbricks.add(xbee1w);
		}



		boolean hasinput = this.readInUserInput(request);

		if (hasinput) {

			// The done flag is threaded through the handlers: each returns true if it handled the
			// command or if an earlier one already had. PING is tried first, then ADC, and the
			// generic file path below runs only if neither matched.
			boolean done = false;
			done = processSendPINGCommand(request, done);
			done = processSendRADCCommand(request, done);

			if (!done) {
				FileMonitorSingleton fm = FileMonitorSingleton.getInstance();
				String filename = "COMMAND__";
				String buid = request.getParameter("inputbrickuid");
				String val = request.getParameter("valueofevent");
				String selectedcommand = request.getParameter(this.VAL_SEL_COMMAND);
				String parameter = request.getParameter(this.VAL_CMD_PARA);

				// An empty parameter becomes "_", so the third tab-separated field in the file
				// content is never blank.
				if (parameter == null || parameter.isEmpty()) {
					parameter = "_";
				}

				String correlId = request.getParameter(this.VAL_CORREL);
				// With brick id "B1" and correlation id "42", this gives "COMMAND__B1__CORR_42__"
				// followed by a new generated id and ".txt".
				filename += buid + "__" + "CORR_" + correlId + "__" + new IDGenerator().getNewID() + ".txt";
				String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
				// Brick id and correlation id come straight from the request. A value containing a
				// path separator, such as brick id "a/b", resolves to a different parent directory
				// and is rejected here before any file is written.
				if (!isInsideDirectory(pathfilename, filename)) {
					logger.error("ERROR: COMMAND FILE NAME LEADS OUTSIDE OF TRIGGER DIRECTORY [" + filename + "]");
					throw new ServletException("invalid brick id or correlation id");
				}
				// The configured directory is concatenated without a separator, so the property
				// value has to end with one.
				pathfilename += filename;
				System.out.println("send command by writing file into  " + pathfilename);

				Timestamp tsnow = this.currentTimestamp();
				String tsnowstr = tsnow.toString();
				System.out.println("tsnowstr " + tsnowstr);

				// leerzeichen ist parameter von kommando xx muss ersetzt werden
				String content = buid + "\t" + selectedcommand + "\t" + parameter + "\t" + correlId + "\t" + tsnowstr;
				fm.createFileAsEvent(pathfilename, content);
				request.setAttribute("hasinput", "true");
				request.setAttribute("filename", pathfilename);
				request.setAttribute("VAL_VALUE", val);
				request.setAttribute("inputbrickuid2", buid);
				request.setAttribute(this.VAL_SEL_COMMAND, selectedcommand);
				request.setAttribute("inputbrickuid", buid);

				if (selectedcommand != null && selectedcommand.equals("findall")) {
					request.setAttribute("showNDoptions", "true");
				}
			}
		} else {
			request.setAttribute("hasinput", "false");
			request.setAttribute("filename", "");
		}

		// These session attributes are set on every GET, whether or not a command was sent.
		HttpSession session = request.getSession(true);
		session.setAttribute(this.VAL_PUSHBRICKS, pushbricks);

		Date date = new Date();
		Timestamp now = new Timestamp(date.getTime());
		session.setAttribute(this.VAL_NOW, now);

		// Each page render replaces the session's correlation id with a new one.
		session.setAttribute(this.VAL_CORREL, this.createCorrelationId());
		request.setAttribute(this.VAL_LIST_COMMAND, this.commandlist);

		// If the database holds no bricks but radios exist, this is the first radio pseudo-brick;
		// it is null only when both lists are empty.
		String id = pushbricks.isEmpty() ? null : pushbricks.get(0).getBrickuniqueid();
		session.setAttribute("inputbrickuid", id);

		request.setAttribute("helloworld", "doGET");
		request.getRequestDispatcher("managebricknet.jsp").forward(request, response);

	}

	/**
	 * 
	 * @param request
	 * @param isDone
	 * @return the boolean value which indicates is boolean was set or not
	 */
	private boolean processSendPINGCommand(HttpServletRequest request, boolean isDone) {

		boolean retval = false;

		if (!isDone) {
			String selectedcommand = request.getParameter(this.VAL_SEL_COMMAND);
			String buid = request.getParameter("inputbrickuid");
			String correlId = request.getParameter(this.VAL_CORREL);

			// selectedcommand is non-null here because doGet calls this only after readInUserInput
			// has checked it.
			if (selectedcommand.equals("sendPING")) {
				retval = true;
				XBeeFileFacade xbf = new XBeeFileFacade();
				String filename = xbf.sendPING(buid, correlId);
				request.setAttribute("hasinput", "true");
				request.setAttribute("filename", filename);
				request.setAttribute("VAL_VALUE", request.getParameter("VAL_VALUE"));
				request.setAttribute("inputbrickuid2", buid);
				request.setAttribute(this.VAL_SEL_COMMAND, selectedcommand);
				request.setAttribute("inputbrickuid", buid);
			}
		} else {

			retval = isDone;
		}

		return retval;
	}

	/**
	 * 
	 * @param request
	 * @param isDone
	 * @return the boolean value which indicates is boolean was set or not
	 */
	private boolean processSendRADCCommand(HttpServletRequest request, boolean isDone) {

		boolean retval = false;

		if (!isDone) {
			String selectedcommand = request.getParameter(this.VAL_SEL_COMMAND);
			String buid = request.getParameter("inputbrickuid");
			String correlId = request.getParameter(this.VAL_CORREL);
			String parameter = request.getParameter(this.VAL_CMD_PARA);

			// an ADC parameter that is no number is sent as typed, as the other commands' parameters are ("_" when empty)
			if (selectedcommand.equals("readADC") && parameter != null && parameter.matches("[0-9]{1,9}")) {
				retval = true;
				XBeeFileFacade xbf = new XBeeFileFacade();
				String filename = xbf.sendRADC(buid, correlId, new Integer(parameter));
				request.setAttribute("hasinput", "true");
				request.setAttribute("filename", filename);
				request.setAttribute("VAL_VALUE", request.getParameter("VAL_VALUE"));
				request.setAttribute("inputbrickuid2", buid);
				request.setAttribute(this.VAL_SEL_COMMAND, selectedcommand);
				request.setAttribute("inputbrickuid", buid);
			}
		} else {
			retval = isDone;
		}

		return retval;
	}

	private String createCorrelationId() {
		String retval = new IDGenerator().createCorrelationID();
		return retval;
	}

	/**
	 * Compares the canonical parent of the expected file-name prefix with that of the real file
	 * name. With basedir "/data/tobrick/", both normally resolve to "/data/tobrick". Two null
	 * parents count as equal, and a canonicalisation failure propagates as an IOException out of
	 * doGet.
	 */
	private static boolean isInsideDirectory(String basedir, String filename) throws IOException {
		File expected = new File(basedir + "COMMAND__").getCanonicalFile().getParentFile();
		File actual = new File(basedir + filename).getCanonicalFile().getParentFile();
		return expected == null ? actual == null : expected.equals(actual);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {

		// The "success"/"failure" result is ignored; the page is forwarded either way.
		this.processCreateDownloadAJAXRequest(request);

		/* bleibt bei ajax am doPost */
		request.getRequestDispatcher("managebricknet.jsp").forward(request, response);

	}

	/**
	 * Input counts as present when both parameters exist, even if they are empty strings.
	 */
	private boolean readInUserInput(HttpServletRequest request) {

		boolean retval = true;
		String brick = request.getParameter("inputbrickuid");
		String val = request.getParameter(this.VAL_SEL_COMMAND);

		System.out.println("=========> " + brick);
		System.out.println("=========> " + val);

		if (brick == null || val == null) {
			retval = false;
		}

		return retval;
	}

	/**
	 * Parses the same way as processCreateDownloadAJAXRequest but without its null/empty check. A
	 * missing "ajax" parameter makes indexOf throw, and the catch turns that into "failure".
	 */
	private String getNDCommandNodeListRequest(HttpServletRequest request) {
		logger.info("---> JSPManageBrickNet.processCreateDownloadAJAXRequest");
		String retval = "success";
		
		String ajaxtxt = request.getParameter("ajax");
		request.getParameter("nodelist");

		try {

			ArrayList<BricksDataObject> resList = new ArrayList<BricksDataObject>();

			logger.debug("<do something");
			int pos = 1;
			while (pos >= 0) {
				pos = ajaxtxt.indexOf("nodeAddress64=");
				if (pos < 0) {
					break;
				}
				BricksDataObject newelement = new BricksDataObject();
				newelement.setBrickuniqueid(ajaxtxt.substring(pos + "nodeAddress64=".length(), Math.min(pos + 39
						+ "nodeAddress64=".length(), ajaxtxt.length())));
				resList.add(newelement);
				if (ajaxtxt.length() > pos + 39) {
					ajaxtxt = ajaxtxt.substring(pos + 39);
				} else {
					break;
				}
			}

			logger.info(resList.size());
			request.setAttribute("nodelist", resList);
			request.setAttribute("msgcreateFileInProgress", "display: block;");
			request.setAttribute("helloworld", "AJAX TEST");

		} catch (Exception e) {
			e.printStackTrace();
			retval = "failure";
		}

		logger.info("<--- JSPManageBrickNet.processCreateDownloadAJAXRequest");
		return retval;

	}
	
	/**
	 * For each "nodeAddress64=" marker, this takes up to 39 characters after it, clamped to the
	 * text end. The text is then cut at pos+39, which is 14 characters short of the value's end.
	 * For a marker at 0, the value spans 14..52 and the next search starts at 39, so the last 14
	 * characters of that value are searched again.
	 */
	private String processCreateDownloadAJAXRequest(HttpServletRequest request) {
		logger.info("---> JSPManageBrickNet.processCreateDownloadAJAXRequest");
		String retval = "success";
		String ajaxtxt = request.getParameter("ajax");
		if (ajaxtxt != null && !ajaxtxt.isEmpty()) {

			try {

				ArrayList<BricksDataObject> resList = new ArrayList<BricksDataObject>();

				logger.debug("<do something");
				// Starts at 1 only so the loop is entered; the real exit conditions are the two
				// breaks.
				int pos = 1;
				while (pos >= 0) {
					pos = ajaxtxt.indexOf("nodeAddress64=");
					if (pos < 0) {
						break;
					}
					BricksDataObject newelement = new BricksDataObject();
					newelement.setBrickuniqueid(ajaxtxt.substring(pos + "nodeAddress64=".length(), Math.min(pos + 39
							+ "nodeAddress64=".length(), ajaxtxt.length())));
					resList.add(newelement);
					if (ajaxtxt.length() > pos + 39) {
						ajaxtxt = ajaxtxt.substring(pos + 39);
					} else {
						break;
					}
				}

				logger.info(resList.size());
				request.setAttribute("nodelist", resList);
				request.setAttribute("msgcreateFileInProgress", "display: block;");
				request.setAttribute("helloworld", "AJAX TEST");

			} catch (Exception e) {
				e.printStackTrace();
				retval = "failure";
			}
		}

		logger.info("<--- JSPManageBrickNet.processCreateDownloadAJAXRequest");
		return retval;

	}

	/**
	 * displays the error boxes based on string
	 */
	private void displayErrorMsg(HttpServletRequest request, String isbuidok) {
		// Matching is case-insensitive. Each of the three recognised keys sets both flags, and any
		// other key sets neither.
		if (isbuidok.equalsIgnoreCase("ok")) {
			request.setAttribute("error_message_no_push_brick", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		}

		if (isbuidok.equalsIgnoreCase("no_push_brick")) {
			request.setAttribute("error_message_no_push_brick", "display: block;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");
		}

		if (isbuidok.equalsIgnoreCase("length_not_16")) {
			request.setAttribute("error_message_no_push_brick", "display: none;");
			request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: block;");

		}

	}

	/**
	 * Stores the database list in the shared servlet context and reads it back under the same key.
	 * The returned list is therefore the shared object, which is why doGet copies it before
	 * appending radios.
	 */
	private List<BricksDataObject> loadAllBricksToAppCtx() {

		BricksFacade bf = new BricksFacade();
		List<BricksDataObject> allb = bf.findAllBricks();

		this.getServletContext().setAttribute(this.VAL_PUSHBRICKS, allb);
		List<BricksDataObject> retval = (List<BricksDataObject>) this.getServletContext().getAttribute(
				this.VAL_PUSHBRICKS);

		return retval;

	}

	/**
	 * Millisecond precision from Date, so the nanosecond part of the Timestamp carries only whole
	 * milliseconds.
	 */
	private Timestamp currentTimestamp() {

		Date d = new Date();
		Timestamp now = new Timestamp(d.getTime());

		return now;
	}
}
