/*
 * Serves the sensor-network dashboard page. On GET, an optional "action" parameter is handled
 * first: only RecalcCollectedDataPoints is accepted, and it rebuilds a JSON history file before
 * the page is rendered. The page build then fetches the latest push-brick values and writes a
 * realtime script for each active push brick. It stores recent and per-rule actions in the
 * session, writes the stack-chart scripts, forwards to index.jsp and logs the elapsed time. At
 * startup all bricks are loaded and printed, and any failure there is rethrown as a
 * RuntimeException.
 */
package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPLastActionDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPIndex extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(JSPIndex.class);
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		logger.info("======>> @ INDEX PAGE doGet");

		long start = System.currentTimeMillis();

		super.doGet(req, resp);

		// The method returns true only for a non-null, non-empty action, so a missing or empty
		// parameter goes straight to building the page.
		boolean hasinput = readInUserInput(req);

		if (hasinput) {
			String action = req.getParameter("action");
			// Any other non-empty value throws before the forward, so no page is rendered. After a
			// successful recalculation, the normal page build still runs.
			if ("RecalcCollectedDataPoints".equals(action)) {
				PrepareIndexView index = new PrepareIndexView();
				try {
					index.createJsonFileDataPointsTotal(100, "data-points-total-history.json");
				} catch (ParseException e) {
					e.printStackTrace();
					throw new RuntimeException("ERROR: SOMETHING WENT WRONG WHILE CACLUATION OF JSON FILE "
							+ "data-points-total-history.json" + " ");
				}
			} else {
				throw new BadDataInputRuntimeException("ERROR: THE PARAMETER " + "action"
						+ " HOLDS [" + action + "] WHICH IS CURRENTLY NOT SUPPORTED");
			}
		}

		req.setAttribute("message", "Dashboard Sensor Network");

		// A session is created when missing, because the action lists and brick list below are
		// stored there and its id is written to the timing log.
		HttpSession session = req.getSession(true);

		PrepareIndexView piv = new PrepareIndexView();

		ArrayList<String> jsfilenames = new ArrayList<String>();

		ArrayList<SensorValueDataObject> pusbrickswithdata = new ArrayList<SensorValueDataObject>();
		// The cast requires the returned list to be an ArrayList. Any other List implementation
		// fails here with a ClassCastException.
		pusbrickswithdata = (ArrayList<SensorValueDataObject>) piv.getLatestValuesForBrickWithStatus(1,
				"push");

		// Active push bricks get their own realtime time series script
		for (int i = 0; i < pusbrickswithdata.size(); i++) {
			String brickid = pusbrickswithdata.get(i).getBrickid();
			SensorValueDataObject obj = pusbrickswithdata.get(i);
			// Status is compared with the literal first, so a null status just skips the brick.
			// Mode is dereferenced directly and must be non-null.
			if (obj.getMode().equals("push") && "Active".equals(obj.getStatus())) {
				piv.createJSFilesForPushBrickRealTimeTimeSeries(brickid);
				// The brick's id is replaced with the same converted form used in the script file
				// name below, so the page and the generated script refer to the same identifier.
				obj.setId(new IDGenerator().comformIDToJS(brickid));
				String jsfilename = "<script src=\"js/custom_pushbrick_realtime_" + new IDGenerator().comformIDToJS(brickid) + ".js\"></script>";
				jsfilenames.add(jsfilename);

			}
		}
		List<JSPLastActionDataObject> lastactions = piv.getLastActions();
		List<JSPLastActionDataObject> uniqueByRulelatestActions = piv.getLatestActionByRule();

		// These values live in the session and outlast this request. The script tags go on the
		// request because they are needed only for this render.
		session.setAttribute("lastactions", lastactions);
		session.setAttribute("lastactionslistlength", piv.getLastActionsLength());
		session.setAttribute("brickspushsensorlist", pusbrickswithdata);
		session.setAttribute("uniquebyrulelatestactions", uniqueByRulelatestActions);
		req.setAttribute("jsfilenames", jsfilenames);

		/**********************************************************************************************************************/
		/**** Let's create the StackChart which shows the datapoints that we gather ****/
		/**********************************************************************************************************************/

		int datapointsdaysback = PropertiesFileReader.getInstance().getPropertyAsInt("jspindex.stackchart.datapoints.daysback");
		// Both settings are only read and logged here. The defaults shown in the debug text are
		// fixed strings and are not applied by this code.
		long datacountTarget = PropertiesFileReader.getInstance().getPropertyAsLong("jspindex.stackchart.datapoints.datacounttarget");
		logger.debug("CONFIG " + "jspindex.stackchart.datapoints.daysback" + "= " + datapointsdaysback + "\tdefault: " + "100");
		logger.debug("CONFIG " + "jspindex.stackchart.datapoints.datacounttarget" + "= " + datacountTarget + "\tdefault "
				+ "10000");
		PrepareIndexView index = new PrepareIndexView();
		index.createJSFilesForStackChartDataProducers(1);

		// Dumps every request attribute to standard output, including the message and script-tag
		// list set above.
		displayRequestAttributes(req);

		RequestDispatcher rd = req.getRequestDispatcher("index.jsp");
		rd.forward(req, resp);

		// The end time is taken after the forward, so the logged duration includes rendering
		// index.jsp.
		long end = System.currentTimeMillis();
		long time = (end - start);
		loggerTiming.info("TIMING" + "\t" + "JSPIndex.doGet()" + "\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);

		logger.info("<<====== @ INDEX PAGE doGet time=" + time);

	}

	/**
	 * Only checks whether "action" is present and non-empty. The caller validates the value
	 * itself.
	 */
	private boolean readInUserInput(HttpServletRequest request) {

		boolean retval = false;

		// The parameter action
		String action = request.getParameter("action");
		logger.debug("action =========> " + action);
		if (action != null && (!action.isEmpty())) {
			retval = true;
		}
		return retval;

	}

	private void displayRequestAttributes(HttpServletRequest request) {
		logger.info("===================================================================================================================================");
		Enumeration<String> names = request.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			System.out.println(name + "\t" + request.getAttribute(name));
		}
		logger.info("===================================================================================================================================");
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Only a session lookup is timed. No response content is written.
		long start = System.currentTimeMillis();
		HttpSession session = req.getSession(true);

		long end = System.currentTimeMillis();
		long time = (end - start);
		loggerTiming.info("TIMING" + "\t" + "JSPIndex.doPost()" + "\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);

	}

	@Override
	public void init() throws ServletException {
		try {
			// The parent initialisation runs first and inside the try, so its failures are wrapped
			// the same way as the brick lookup's.
			super.init();

			logger.info("----> JSPIndex.init()");

			BricksFacade bf = new BricksFacade();
			// Each brick found is printed to standard output. The returned list must be non-null
			// for the iterator call.
			List<BricksDataObject> bricksname = bf.findAllBricks();
			Iterator<BricksDataObject> brick_it = bricksname.iterator();

			BricksDataObject obj;
			while (brick_it.hasNext()) {
				obj = brick_it.next();
				System.out.println(obj);
			}
			logger.info("<---- JSPIndex.init()");

		} catch (Exception rc) {
			logger.error("ERROR: IN INDEX PAGE AT STARTUP", rc);
			logger.error("WE RETHROW TO THE USER SCREEN");
			// The original exception is kept as the cause, so the full stack trace remains
			// available in the log and to the container.
			throw new RuntimeException("SOMETHING WENT WRONG AT STARTUP PHASE OF SERVLET " + JSPIndex.class.getSimpleName()
					+ " - WE RETHROW THE ERROR - CHECK LOG FOR ORIGINAL ERROR", rc);

		}
	}
}
