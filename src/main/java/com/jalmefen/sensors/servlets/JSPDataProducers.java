/*
 * Shows a summary of data producers between a start and end date, split into a user-chosen number
 * of top producers and the rest. doGet stores an optional top count in the session and asks
 * PrepareDataProducerView for the summary with that count. If the count exceeds the number of
 * producers, it lowers the count and asks again, then forwards to dataproducers.jsp. An
 * IndexOutOfBoundsException sends the request to dataproducers_no_data.jsp instead. init prints
 * every brick to the console once at startup, and doPost only logs timing.
 */
package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.jalmefen.sensors.businesslogic.PrepareDataProducerView;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.DataProducerSummaryDataObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class JSPDataProducers
 */
public class JSPDataProducers extends JSPAbstractTMOR {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSPDataProducers.class);
    private static Logger loggerTiming = Logger.getLogger("timingLogger");
    /**
     * The container normally uses one instance of this servlet for all requests, so these fields
     * are only defaults: the top value a user asks for is kept in that user's session.
     */
    private int displayNumberOfTotalValue = 0;
    /**
     * Used as the top count whenever the session holds no stored value.
     */
    private int displayNumberOfTopValue = 5;
    private int displayNumberOfNotTopValue = 0;
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPDataProducers() {
	super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	logger.info("======>> @ DATA PRODUCERS PAGE doGet");

	long start = System.currentTimeMillis();
	super.doGet(request, response);
	
	// Either parameter counts as input, but only displayNumberOfTop is ever parsed.
	boolean hasinuserinp = hasInUserInput(request);
	if (hasinuserinp) {
	    readInUserInputAndSetValues(request);
	}
	else {
	    // These zeros reach a page only on the no-data path; the success path below overwrites
	    // both attributes.
	    request.setAttribute("displayNumberOfTotalValue", displayNumberOfTotalValue);
	    request.setAttribute("displayNumberOfNotTopValue", displayNumberOfNotTopValue);
	}
	
	// A stored session value wins over the field default, so a count chosen once stays in effect
	// for later requests of that session.
	Object usersTopValue = request.getSession(true).getAttribute("JSPDataProducers.displayNumberOfTopValue");
	int displayNumberOfTopValue = usersTopValue == null ? this.displayNumberOfTopValue : (Integer) usersTopValue;
	PrepareDataProducerView pdpv = new PrepareDataProducerView();
	DataProducerSummaryDataObject result = null;
	try {
	    result = pdpv.createJsonFileDataPointsTotalForTop(displayNumberOfTopValue);
	    // The summary is rebuilt with the smaller count. Asking for 10 with 4 producers reruns
	    // with 4 and leaves 0 not-top, while asking for 3 with 7 producers keeps 3 and gives 4
	    // not-top. The lowered count is not written back to the session.
	    if (displayNumberOfTopValue > result.getAllProducer().size()) { // user input value is bigger than size of producer list
		displayNumberOfTopValue = result.getAllProducer().size();
		result = pdpv.createJsonFileDataPointsTotalForTop(displayNumberOfTopValue);
	    }
	    
	    // Dates are shown as year-month-day, using a new formatter each call.
	    request.setAttribute("displayStartDate", new SimpleDateFormat("yyyy-MM-dd").format(result.getStartDate()));
	    request.setAttribute("displayEndDate", new SimpleDateFormat("yyyy-MM-dd").format(result.getEndDate()));
	    request.setAttribute("displayTotalDatapoints", result.getNumberTotalDatapoints());
	    request.setAttribute("displayNumberOfTotalValue", result.getAllProducer().size());
	    request.setAttribute("displayNumberOfTopValue", displayNumberOfTopValue);
	    request.setAttribute("displayNumberOfNotTopValue", result.getAllProducer().size()-displayNumberOfTopValue);
	    request.setAttribute("topProducerList", result.getAllProducer());

	    displayRequestAttributes(request);
	    request.getRequestDispatcher("dataproducers.jsp").forward(request, response);
	}
	catch (IndexOutOfBoundsException ind) {
	    // An IndexOutOfBoundsException from building the summary or setting the attributes shows
	    // the no-data page instead of an error.
	    request.getRequestDispatcher("dataproducers_no_data.jsp").forward(request, response);
	}
	
	// Looked up after the forward only to supply the session id for the timing entry.
	HttpSession session = request.getSession(true);

	long end = System.currentTimeMillis();
	long time = (end-start);
	loggerTiming.info("TIMING\tJSPDataProducers.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);

	logger.info("<<====== @ DATA PRODUCERS PAGE doGet time=" + time);

    }

    /**
     * Prints each request attribute name and value, tab separated, between two separator lines on
     * standard output.
     */
    private void displayRequestAttributes(HttpServletRequest request) {
	System.out.println("===================================================================================================================================");
	Enumeration<String> names = request.getAttributeNames();
	while (names.hasMoreElements()) {
	    String name = names.nextElement();
	    System.out.println(name + "\t" + request.getAttribute(name));
	}
	System.out.println("===================================================================================================================================");
    }
 
    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	// A POST writes no response body; only its elapsed time is logged.
	long start = System.currentTimeMillis();
	
	HttpSession session = request.getSession(true);

	long end = System.currentTimeMillis();
	long time = (end-start);
	loggerTiming.info("TIMING\tJSPDataProducers.doPost()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);

    }
    
    /**
     * Negative input becomes 5 and zero is kept. Non-numeric input leaves the user's top value as
     * it was and sets no attribute. The temporary strings only feed the console output,
     * and the method always returns true.
     */
    private boolean readInUserInputAndSetValues(HttpServletRequest request) {
	boolean retval = true;
	int topNumber = 0;
	String tempdisplayNumberOfTotalValue = request.getParameter("displayNumberOfTotal");
	String tempdisplayNumberOfTopValue = request.getParameter("displayNumberOfTop");
	
	if (tempdisplayNumberOfTopValue != null && !tempdisplayNumberOfTopValue.isEmpty()) {
	    // parse the requested number, negative or non-numeric input falls back to 5
	    try {
	        // Values outside int range, such as 99999999999, throw NumberFormatException as well
	        // and are handled like non-numeric text.
	        topNumber = new Integer(tempdisplayNumberOfTopValue).intValue();
	        if (topNumber<0)
	            topNumber = 5;
	        tempdisplayNumberOfTopValue = "" + topNumber;
	    	// The session value is what later requests reuse; the request attribute set here is
	    	// overwritten by doGet on the success path.
	    	request.getSession(true).setAttribute("JSPDataProducers.displayNumberOfTopValue", topNumber);
	    	request.setAttribute("displayNumberOfTopValue", topNumber);
	    } catch (NumberFormatException nfe) {
	        tempdisplayNumberOfTopValue = "5";
	    }
	}
	else {
	    tempdisplayNumberOfTopValue = "5";
	}
	
	System.out.println("displayNumberOfTotal =========> " + tempdisplayNumberOfTotalValue);
	
	System.out.println("displayNumberOfTop   =========> " + tempdisplayNumberOfTopValue);

	return retval;
    }

    /**
     * True when either parameter is non-empty. With only displayNumberOfTotal=7, doGet takes the
     * input branch, no top count is parsed and the zero defaults are not set.
     */
    private boolean hasInUserInput(HttpServletRequest request) {
	boolean retval = false;
	
	String tempdisplayNumberOfTotalValue = request.getParameter("displayNumberOfTotal");
	String tempdisplayNumberOfTopValue = request.getParameter("displayNumberOfTop");
	
	if (tempdisplayNumberOfTopValue != null && !tempdisplayNumberOfTopValue.isEmpty()) {
	    retval = true;
	}
	else {
	    retval = false;
	}
	
	if (!retval) {
	    if (tempdisplayNumberOfTotalValue != null && !tempdisplayNumberOfTotalValue.isEmpty()) {
		retval = true;
	    }
	    else {
		retval = false;
	    }
	}

	return retval;
    }
    
    /**
     * Runs once when the container initializes the servlet, after the parent's init. It loads
     * every brick through BricksFacade only to print each one to standard output, and keeps
     * nothing.
     */
    @Override
    public void init() throws ServletException {
    	super.init();
    	System.out.println("----> JSPDataProducers.init()");
    	BricksFacade bf = new BricksFacade();
    	List<BricksDataObject> bricksname = bf.findAllBricks();
    	Iterator<BricksDataObject> brick_it = bricksname.iterator();
    	while (brick_it.hasNext()) {
    	    BricksDataObject obj = brick_it.next();
    	    System.out.println(obj);
    	}
    	System.out.println("<---- JSPDataProducers.init()");
    }
}
