/*
 * Builds the chart page by writing generated JavaScript and JSON files for the bricks the
 * business-logic classes return, collecting one script tag per generated file, publishing the
 * brick lists as request and session attributes and forwarding to chart.jsp. doGet drives the
 * work, and the two private helpers create files and supply or append their tags. The final tag
 * order is historical tags, then time-series tags, then brick-value tags. Elapsed time goes to a
 * separate timing logger after the forward returns.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.businesslogic.PrepareChartView;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.businesslogic.PrepareValuesView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BrickDataComparator;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class JSPChart
 */
public class JSPChart extends JSPAbstractTMOR {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSPChart.class);
    private static Logger loggerTiming = Logger.getLogger("timingLogger");
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPChart() {
	super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	logger.info("======>> @ CHART PAGE doGet");
	// The timing entry is written after the forward, so the elapsed time includes rendering
	// chart.jsp.
	long start = System.currentTimeMillis();
	
	super.doGet(request, response);
	String message = "Time series";
	PrepareChartView pcv = new PrepareChartView();
	HttpSession session = request.getSession(true);
	PrepareIndexView piv = new PrepareIndexView();

	List<BricksDataObject> minmaxavg_brickobj_list = pcv.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive();
	List<BricksDataObject> active_brickobj_list = pcv.getActiveBricksAsObjects();
	// The loop below runs over this string list but indexes the object list from PrepareChartView,
	// so that list must be at least as long or get(i) throws IndexOutOfBoundsException. The cast
	// needs an ArrayList here, or it throws ClassCastException.
	ArrayList<String> minmaxavg_bricklist = (ArrayList<String>) piv.getMinMaxAvgBricksAsObjectsWithStatusActiveInactive();
	
	String brickid = null;
	String jsfilename = null;
	ArrayList<String> jsfilenames = new ArrayList<String>();

	// Bricks with ids a, b and c give tags for custom_timechart_a.js, custom_timechart_b.js and
	// custom_timechart_c.js, in list order.
	for (int i=0; i<minmaxavg_bricklist.size(); i++) {
	    brickid = minmaxavg_brickobj_list.get(i).getUniqueId();
	    pcv.createJSFilesForBricksTimeSeries(brickid);
	
	    jsfilename = "<script src=\"js/custom_timechart_" + brickid + ".js\"></script>"; 
	    jsfilenames.add(jsfilename);
	}

	// The sort runs after the loop, so the tags keep the unsorted order while the JSP gets the
	// object list in BrickDataComparator order.
	orderBrickByStatus(minmaxavg_brickobj_list);
	session.setAttribute("brickidportlist", minmaxavg_bricklist);
	request.setAttribute("brickidportlist", minmaxavg_bricklist);
	request.setAttribute("brickslistasobj", minmaxavg_brickobj_list);
	
	int length = PropertiesFileReader.getInstance().getPropertyAsInt("jspvalues.bricklatestXvaluesList.listlength");
	request.setAttribute("dataRangeMinMaxAvgChartLength", length);
	  
	// Time-series tags go behind the historical ones: 2 historical bricks (4 tags) and 3
	// time-series bricks give 7 tags before the value tags.
	ArrayList<String> jsfiles = prepareHistoricalDataIncludeJStoJSPFile();
	jsfiles.addAll(jsfilenames);
	
	List<BricksDataObject> histoobjects = pcv.getMinMaxAvgDataBricksWithHistoricalDataAsObject();
	// The same list object is published under two attribute names.
	request.setAttribute("brickslistasobjhisto", histoobjects);
	request.setAttribute("brickslistasobjhistostddev", histoobjects);
	PrepareValuesView pvv = new PrepareValuesView();

	// Each active brick appends one more tag to jsfiles after its files are written.
	for (int i=0; i<active_brickobj_list.size(); i++) {
	    brickid = active_brickobj_list.get(i).getUniqueId();
	    prepBrickReadingValuesChart(request, brickid, pvv, jsfiles);
	}
	
	request.setAttribute("activebrickslist", active_brickobj_list);
	
	// The JSP receives complete HTML script elements, not file names.
	request.setAttribute("jsfilenames", jsfiles);
	request.setAttribute("message", message);
	request.getRequestDispatcher("chart.jsp").forward(request, response);
	long end = System.currentTimeMillis();
	long time = (end-start);
	// Tab-separated fields are label, elapsed milliseconds, session id, and start and end epoch
	// milliseconds.
	loggerTiming.info("TIMING\tJSPChart.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
	
	logger.info("<<====== @ CHART PAGE doGet time=" + time);
	
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
    }
    
    /**
     * Sorts the caller's list in place, so the list must be modifiable.
     */
    private void orderBrickByStatus(List<BricksDataObject> brickslist) {
	Comparator <BricksDataObject> byrules = new BrickDataComparator();
	Collections.sort(brickslist, byrules);
    }
    
    /**
     * Writes the JS files for each brick with historical data and returns two tags per brick, zoom
     * then standard deviation, so n bricks give 2n tags.
     */
    private ArrayList<String> prepareHistoricalDataIncludeJStoJSPFile() {
	PrepareChartView pcv = new PrepareChartView();
	ArrayList<BricksDataObject> minmaxavg_bricklist = (ArrayList<BricksDataObject>) pcv.getMinMaxAvgDataBricksWithHistoricalDataAsObject();
	ArrayList<String> jsfilenames = new ArrayList<String>();
	String jsfilename = null;
	String brickid = null;

	for (int i=0; i<minmaxavg_bricklist.size(); i++) {
	    brickid = minmaxavg_bricklist.get(i).getUniqueId();
	    pcv.createJSFilesForBrickHistoricalData(minmaxavg_bricklist.get(i));
	    jsfilename = "<script src=\"js/custom_historical_data_zoom_template_" + brickid + ".js\"></script>"; 
	    jsfilenames.add(jsfilename);

	    jsfilename = "<script src=\"js/custom_historical_data_zoom_template_stddev_" + brickid + ".js\"></script>"; 
	    jsfilenames.add(jsfilename);
	}	
	return jsfilenames;
    }
    
    /**
     * Writes the JSON data file before the JS file that includes it. The tag's file name uses the
     * ID after IDGenerator.comformIDToJS, not the raw ID passed to the two create calls.
     */
    private void prepBrickReadingValuesChart(HttpServletRequest request, String brickuniqueId, PrepareValuesView pvv, ArrayList<String> jsfiles) {
	String jsfilename;
	
	//create JSON data file for the brick values
	pvv.createJsonFileBrickValue(brickuniqueId);

	//create JS file to include JSON file for html
	pvv.createJSFilesForBrickValueList(brickuniqueId);
	//add JS file refer to JSP
	jsfilename = "<script src=\"js/custom_brickvalue_" + new IDGenerator().comformIDToJS(brickuniqueId) + ".js\"></script>"; 
	jsfiles.add(jsfilename);
    }

}
