/*
 * Servlet for the action log page. On GET it lets the base class set the menu attributes, fetches
 * the most recent action log entries up to a configured count and the total number of actions,
 * stores these in the session and forwards to actionlog.jsp. It also loads the bricks with their
 * rules and actions and sorts that list. The duration of each GET is written to a separate timing
 * logger.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.businesslogic.PrepareActionLogView;
import com.jalmefen.sensors.businesslogic.PrepareRulesView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.JSPActionLogViewCompositeDataObject;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesComparator;
import com.jalmefen.util.global.dto.JSPBrickAndItsRulesDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPActionLog extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(JSPActionLog.class);
	
	/**
	 * Named logger that receives the tab-separated timing line written at the end of doGet.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	
	

    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPActionLog() {
        super();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	logger.info("======>> @ ACTIONLOG PAGE doGet");
    	
    	// Taken before the super call, so the measured time covers menu building, the queries and
    	// the JSP forward.
    	long start = System.currentTimeMillis();  
		
    	// Sets the menu and timezone request attributes before the forward below reaches the JSP.
    	super.doGet(request, response);
		
		String message = "Action log";
		// getSession(true) creates a session when none exists, so the session attributes below
		// always have a target.
		HttpSession session = request.getSession(true); 
        PrepareActionLogView palv = new PrepareActionLogView();
        
        PrepareRulesView prv = new PrepareRulesView();

		ArrayList<JSPBrickAndItsRulesDataObject> allBrickswithRuleslist = 
				(ArrayList<JSPBrickAndItsRulesDataObject>) prv.listAllBricksandItsRulesandItsActions();
		
		
		// The configured length is passed to the query as its limit on the entries fetched.
		int actionListLength = PropertiesFileReader.getInstance().getPropertyAsInt("jspactionlog.actionlog.listlength");
		List<JSPActionLogViewCompositeDataObject> compositeActionLoglist =
				palv.listAllActionLogsAndItsRulesAndItsActionsAndItsValuesLimit(actionListLength);
		
		int compositeActionLoglistCount = compositeActionLoglist.size();
		
		
		this.orderBrickByRules(allBrickswithRuleslist);
		
		session.setAttribute("compositeActionLoglist", compositeActionLoglist);
		
		// The total counts all actions, while countOfActionLog is the number of entries fetched;
		// e.g. 1200 actions with 50 fetched store 1200 and 50.
		long totalCountOfActions = palv.countAllActions();
		session.setAttribute("countOfActionLogTotal", totalCountOfActions);
		
		session.setAttribute("countOfActionLog", compositeActionLoglistCount);
		
		request.setAttribute("message", message);

		RequestDispatcher rs = request.getRequestDispatcher("actionlog.jsp");
	    rs.forward(request, response);
	    
	    long end = System.currentTimeMillis();
		long time = end - start;
		
		// Tab-separated fields: method, elapsed ms, session id, start ms, end ms; e.g. start 1000
		// and end 1350 log 350.
		loggerTiming.info("TIMING\tJSPActionLog.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
		
		logger.info("<<====== @ ACTIONLOG PAGE doGet");
    }

	
	/**
	 * Sorts the given list in place, in the order JSPBrickAndItsRulesComparator defines.
	 */
	private void orderBrickByRules(ArrayList<JSPBrickAndItsRulesDataObject> listToSort) {
		Comparator<JSPBrickAndItsRulesDataObject> byrules = new JSPBrickAndItsRulesComparator();
		Collections.sort(listToSort, byrules);
	}
	
	
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
}
