/*
 * Handles the management page for historical sensor-brick data. A GET with an "action" parameter
 * either runs history production or writes a JSON totals file; any other action throws. Then,
 * unless something threw, it loads all bricks into the servlet context and the session and
 * forwards to manage_historical_data.jsp. A POST with commando=calcHistoForDate recomputes a
 * single day for the brick id that this user's last history GET left in the session. The
 * servlet-context brick list is shared across all users: each GET writes it, and the single-brick
 * history path reads it.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.businesslogic.DataHistoryProducer;
import com.jalmefen.sensors.businesslogic.PrepareChartView;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.json.TransformDataToJasonFileFormat;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSONHistoricalData;
import com.jalmefen.util.global.dto.JSPHistoricalDataPreResultContainer;

import flexjson.JSONSerializer;
import flexjson.transformer.DateTransformer;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class JSPHistoricalData extends JSPAbstractTMOR {

         /**
          * General logger for request flow and the per-day comparison details.
          */
         private static Logger logger = Logger.getLogger(JSPHistoricalData.class);

         /**
          * Named logger that doPost writes one tab-separated timing line to for each POST.
          */
         private static Logger loggerTiming = Logger.getLogger("timingLogger");

         private static final long serialVersionUID = 1L;

         /**
          * Attribute key used for the brick list in both the servlet context and the session.
          */
         private static String VAL_PUSHBRICKS = "VAL_PUSHBRICKS";

         /**
          * Dispatches on "action". createHISTOData and createJSON each set EXECUTIONTIME. Without
          * an action, the page gets placeholder attributes instead. Every path that does not throw
          * ends by refreshing the brick list and forwarding to the JSP.
          */
         @Override
         protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                         IOException {

                   logger.info("----> JSPHistoricalData.doGet()");

                   long execStart = System.currentTimeMillis();

                   super.doGet(request, response);

                   // Stays null here, because Java passes the reference by value and
                   // calculateHistoricalData's reassignment does not reach this variable.
                   BricksDataObject theOne = null;

                   // True only for a non-null, non-empty "action" parameter.
                   boolean hasinput = readInUserInput(request);

                   if (hasinput) {

                            String action = request.getParameter("action");

                            if ("createHISTOData".equals(action)) {

                                     calculateHistoricalData(request, execStart, theOne);

                            } else if ("createJSON".equals(action)) {

                                     PrepareIndexView index = new PrepareIndexView();

                                     try {

                                               // Builds the JSON file
                                               // data-points-total-history.json in
                                               // PrepareIndexView. A ParseException from it becomes
                                               // the RuntimeException below, so the forward is
                                               // skipped.
                                               index.createJsonFileDataPointsTotal(
                                                                   100,
                                                                   "data-points-total-history.json");

                                               sendExecutionTime(request, execStart);

                                     } catch (ParseException e) {
                                               e.printStackTrace();
                                               throw new RuntimeException(
                                                                   "ERROR: SOMETHING WENT WRONG WHILE CACLUATION OF JSON FILE "
                                                                                       + "data-points-total-history.json"
                                                                                       + " ");
                                     }

                            } else {

                                     // An unknown action stops the request before the brick list
                                     // is refreshed or the page is forwarded.
                                     throw new BadDataInputRuntimeException(
                                                         "ERROR: THE ACTION PARAMETER VALUE [" + action
                                                                             + "] IS NOT SUPPORTED");

                            }

                   } else {

                            // These placeholders let the JSP render the page before any action has
                            // run.
                            request.setAttribute("hasinput", "false");

                            request.setAttribute("filename", "");

                            request.setAttribute("VAL_VALUE", "");

                            request.setAttribute("EXECUTIONTIME", "no execution yet");

                            request.setAttribute("OLDESTDATE", "no execution yet");

                   }

                   HttpSession session = request.getSession(true);

                   // Runs after the action handling. So the list that calculateHistoricalData read
                   // during this same request came from an earlier GET.
                   List<BricksDataObject> pushbricks = loadAllBricksToAppCtx();

                   session.setAttribute(VAL_PUSHBRICKS, pushbricks);

                   request.getRequestDispatcher("manage_historical_data.jsp").forward(request, response);

                   logger.info("<---- JSPHistoricalData.doGet()");

         }

         /**
          * With an inputbrickuid, finds that brick in the context list and produces its history,
          * then reports its oldest reading and per-day counts. Without one, it produces history
          * for all bricks and prepares chart scripts and the min/max/avg brick list instead. Both
          * paths end by setting EXECUTIONTIME.
          */
         @SuppressWarnings("unchecked")
         protected void calculateHistoricalData(HttpServletRequest request, long execStart,
                           BricksDataObject theOne) {

                   String selectedUID = request.getParameter("inputbrickuid");

                   if (selectedUID != null) {

                            // Reads the list that loadAllBricksToAppCtx stored at the end of a
                            // previous doGet. On a context where no GET has finished yet, it is
                            // null and the next check throws.
                            List<BricksDataObject> retval = (List<BricksDataObject>) getServletContext()
                                                .getAttribute(VAL_PUSHBRICKS);

                            if (retval == null) {

                                     throw new BadDataInputRuntimeException(
                                                         "ERROR: BricksID can not be null - CHECK WHETHER THE JSP returne a bricksID at all?");

                            }

                            Iterator<BricksDataObject> retval_it = retval.iterator();

                            theOne = null;

                            // A linear scan that stops at the first match, so if two bricks share
                            // a brickuniqueid, the earlier one wins.
                            while (retval_it.hasNext()) {

                                     BricksDataObject elem = retval_it.next();

                                     // The match compares getBrickuniqueid(), but the session keeps
                                     // getUniqueId() of the match as the user's brick for single-day
                                     // calculation. doPost later uses that value.
                                     if (elem.getBrickuniqueid().equals(selectedUID)) {

                                               theOne = elem;

                                               request.getSession(true).setAttribute("JSPHistoricalData.selectedBrick", theOne.getUniqueId());

                                               break;

                                     }

                            }

                            // An id that is not in the list throws before any history is produced.
                            if (theOne == null) {

                                     throw new BadDataInputRuntimeException("ERROR: BricksID [" + selectedUID
                                                         + "] can not be found in list CHECK WHETHER THE JSP returne a bricksID at all?");

                            }

                            DataHistoryProducer dhp = new DataHistoryProducer();

                            dhp.produceHistory(theOne);

                   } else {

                            // The all-bricks path; theOne stays null here, so the oldest-date and
                            // per-day attributes below are not set.
                            DataHistoryProducer dhp = new DataHistoryProducer();

                            dhp.produceHistory();

                            BricksHistoValueFacade bhvf = new BricksHistoValueFacade();

                            // Loads history rows for one fixed brick id and formats them only for
                            // console output, as a chart data test.
                            List<BricksHistoValueDataObject> histoValues = bhvf
                                                .findHistoryDataByBrickUniqueId("2222InitladYYEaBdKNQw");

                            // HERE WE DO TESTING FOR THE JAVA SCRIPT CHART

                            List<String> res = bhvf.findBricksWithHistoRecords();

                            System.out.println(res);

                            JSONHistoricalData formed = TransformDataToJasonFileFormat
                                                .transformHistoricalData(histoValues, "2222InitladYYEaBdKNQw");

                            // Renders every Date field as MM-dd-yyyy in the JSON.
                            JSONSerializer serializer = new JSONSerializer().transform(
                                                new DateTransformer("MM-dd-yyyy"), Date.class);

                            // Names the statistic fields to serialize on top of flexjson's default
                            // set, and drops the "class" property of every object.
                            String val = serializer.include("prctl20").include("prctl40").include("prctl60")
                                                .include("prctl80").include("prctl50").include("max").include("min")
                                                .include("avg").include("stddev").include("count")
                                                .exclude("*.class").serialize(formed);

                            System.out
                                                .println("--------------------------------------------------------------------------");

                            System.out.println(val);

                            System.out
                                                .println("--------------------------------------------------------------------------");

                            // Side effect: generates one chart script per min/max/avg brick. The
                            // returned script tags go to the JSP as "jsfilenames".
                            ArrayList<String> jsfiles = prepareHistoricalDataIncludeJStoJSPFile();

                            request.setAttribute("jsfilenames", jsfiles);

                            List<BricksDataObject> minmaxavg_brickobj_list = getMinMaxAvgDataBricksAsObject();

                            request.setAttribute("brickslistasobjhisto", minmaxavg_brickobj_list);

                            // Clearing the session's brick means a later calcHistoForDate POST of
                            // this user passes an empty brick id.
                            request.getSession(true).setAttribute("JSPHistoricalData.selectedBrick", "");

                   }

                   // Only the single-brick path reaches here with a brick.
                   if (theOne != null) {
                   sendOldestDate(request, theOne);

                   ArrayList<JSPHistoricalDataPreResultContainer> preres = sendDiffList(request,
                                       theOne);

                   logger.debug("SIZE OF LIST " + preres.size());
                   }

                   sendExecutionTime(request, execStart);

         }

         /**
          * For each day from the brick's oldest reading up to yesterday, pairs the history-table
          * rows with the raw value rows of that day. The list goes to the JSP as
          * "histovsbricksvalcount" and its size as "histovsbricksvalcountsize".
          */
         private ArrayList<JSPHistoricalDataPreResultContainer> sendDiffList(HttpServletRequest request,
                           BricksDataObject theOne) {

                   BricksValueFacade bvf = new BricksValueFacade();

                   BricksValueDataObject oldesrt = bvf
                                       .findBrickValueOldestByBrickUniqueID(theOne.getUniqueId());

                   // A brick without readings has no days to compare.
                   if (oldesrt == null) {

                            return new ArrayList<JSPHistoricalDataPreResultContainer>();

                   }

                   Timestamp tsmp_old = oldesrt.getCreatedtimestamp();

                   ArrayList<String> datesList = dateListFromOldestToNow(oldesrt);

                   ArrayList<JSPHistoricalDataPreResultContainer> preres = new ArrayList<JSPHistoricalDataPreResultContainer>();

                   BricksHistoValueFacade bhf = new BricksHistoValueFacade();

                   // One container per date string, in the oldest-first order of datesList.
                   for (int j = 0; j < datesList.size(); j++) {

                            JSPHistoricalDataPreResultContainer tempRes = new JSPHistoricalDataPreResultContainer();

                            List<BricksHistoValueDataObject> resu = bhf
                                                .findHistoryDataByBrickUniqueIdAndDate(theOne.getUniqueId(),
                                                                    datesList.get(j));

                            // The full list is kept, and may be null or empty.
                            tempRes.setCountFoundInHistoTable(resu);

                            if (resu == null || resu.isEmpty()) {

                                     tempRes.setCountValueInHistoTable(0);

                            } else {

                                     // Only the first history row of the day gives the reading
                                     // count and the shown row. Any further rows for that day are
                                     // only counted in the debug log.
                                     tempRes.setCountValueInHistoTable(resu.get(0).getReadingcount());

                                     tempRes.setBhvdo(resu.get(0));

                            }

                            // Raw values for the same brick and day, kept alongside the history
                            // rows so the JSP can compare the two tables.
                            Collection<BricksValueDataObject> vals = bvf
                                                .findBrickValueByBrickUniqueIDAndDate(theOne.getUniqueId(),
                                                                    datesList.get(j));

                            tempRes.setCountFoundInValueTable(vals);

                            tempRes.setDateAsString(datesList.get(j));

                            preres.add(tempRes);

                            // Null and empty are told apart only in the log: null logs "NO DATA",
                            // while an empty list logs 0.
                            if (resu == null) {

                                     logger.debug("[" + j + "]\t" + datesList.get(j) + "\t" + "NO DATA");

                            } else {

                                     logger.debug("[" + j + "]\t" + datesList.get(j) + "\t" + resu.size());

                            }

                   }

                   // HERE WE WRITE IT TO REQUEST:

                   request.setAttribute("histovsbricksvalcount", preres);

                   request.setAttribute("histovsbricksvalcountsize", preres.size());

                   return preres;

         }

         /**
          * Formats the milliseconds since execStart as h:mm:ss. For example, 3725500 ms gives
          * 3725.500 s, which is truncated to 3725 s, giving "1:02:05".
          */
         private void sendExecutionTime(HttpServletRequest request, long execStart) {

                   long execEnd = System.currentTimeMillis();

                   BigDecimal totalTime = new BigDecimal(execEnd - execStart);

                   // DECIMAL32 rounds the quotient to 7 significant digits before longValue drops
                   // the fraction.
                   BigDecimal totalTimeS = totalTime.divide(new BigDecimal(1000), MathContext.DECIMAL32);

                   long seconds = totalTimeS.longValue();

                   // Uses the absolute value so a backwards clock step still formats without minus
                   // signs in the fields.
                   long absSeconds = Math.abs(seconds);

                   String positive = String.format("%d:%02d:%02d", absSeconds / 3600, (absSeconds % 3600) / 60,
                                       absSeconds % 60);

                   request.setAttribute("EXECUTIONTIME", positive);

         }

         /**
          * Sets OLDESTDATE to the creation time of the brick's oldest raw value, to the
          * millisecond, or to "not found" when the brick has no values.
          */
         private void sendOldestDate(HttpServletRequest request, BricksDataObject theOne) {

                   BricksValueFacade bvf = new BricksValueFacade();

                   BricksValueDataObject oldesrt = bvf
                                       .findBrickValueOldestByBrickUniqueID(theOne.getUniqueId());

                   if (oldesrt == null) {

                            request.setAttribute("OLDESTDATE", "not found");

                            return;

                   }

                   DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                   String tsmp = dateFormat.format(oldesrt.getCreatedtimestamp());

                   request.setAttribute("OLDESTDATE", tsmp);

         }

         /**
          * Builds the "yyyy-MM-dd" strings from the day of the oldest reading up to yesterday, in
          * local time. The strings are later used as day keys in the facade queries.
          */
         @SuppressWarnings("deprecation")
         private ArrayList<String> dateListFromOldestToNow(BricksValueDataObject oldest) {

                   ArrayList<String> retval = new ArrayList<String>();

                   try {

                            Calendar startCal = Calendar.getInstance();

                            // A java.sql.Date prints as yyyy-MM-dd, so appending a midnight time
                            // gives the start of today.
                            Date lastdate = new java.sql.Date(startCal.getTime().getTime());

                            String strNow = lastdate.toString();

                            strNow = strNow + " 00:00:00.0";

                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                            // Parsing uses the default time zone, so "now" is local midnight of
                            // today, not the current instant.
                            Date parsedDate = df.parse(strNow);

                            Timestamp now = new Timestamp(parsedDate.getTime());

                            long oneDaysinMillis = 24 * 60 * 60 * 1000;

                            Timestamp before = oldest.getCreatedtimestamp();

                            String beforeStr = df.format(before);

                            // Keeps only the yyyy-MM-dd part of the oldest timestamp so the loop
                            // starts at that day's local midnight.
                            beforeStr = beforeStr.substring(0, 10);

                            beforeStr = beforeStr + " 00:00:00.000";

                            Date beforeRound = df.parse(beforeStr);

                            Timestamp beforeTSRound = new Timestamp(beforeRound.getTime());

                            DateFormat dfSmall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            String fomStr = dfSmall.format(beforeTSRound);

                            String toStr = dfSmall.format(now);

                            logger.info("HISTORICAL DATA CHECK UP [" + fomStr + "] TO [" + toStr + "]");

                            // The step is a fixed 24 hours in milliseconds from noon, so a daylight
                            // saving change of an hour keeps each step on the next date, and the
                            // bound is strict. So today is never listed. If the oldest reading is
                            // from today, the list is empty. Example: an oldest reading three days
                            // back yields three "yyyy-MM-dd" strings, oldest first.
                            for (long aDateL = beforeTSRound.getTime() + oneDaysinMillis / 2; aDateL < now.getTime(); aDateL = aDateL
                                                + (oneDaysinMillis)) {

                                     Date d = new Date(aDateL);

                                     DateFormat dfShort = new SimpleDateFormat("yyyy-MM-dd");

                                     retval.add(dfShort.format(d));

                            }

                            return retval;

                   } catch (ParseException ex) {

                            // Both parses happen before the loop, so a failure returns an empty
                            // list and sendDiffList shows no days.
                            logger.error("ERROR OCCURED WHILE DETERMINING THE DATES FOR HISTORICAL DATA ", ex);

                   }

                   return retval;

         }

         /**
          * Serves the page's script calls. Only calcHistoForDate does any work, and the reply body
          * is the same fixed JSON in every case.
          */
         @Override
         protected void doPost(HttpServletRequest request, HttpServletResponse response)
                           throws ServletException, IOException {

                   logger.info("======>> @ HISTORICAL DATA PAGE doPost");

                   long start = System.currentTimeMillis();

                   // Sets the JSON content type before the writer is obtained, so the charset
                   // applies to it.
                   response.setContentType("application/json; charset=UTF-8;");

                   PrintWriter out = response.getWriter();

                   // means we are working here with post data

                   String command = request.getParameter("commando");

                   logger.info("commando: " + command);

                   if ("calcHistoForDate".equals(command)) {

                            logger.info("calcHistoForDate is performed");

                            String date = request.getParameter("date");

                            logger.info("date: " + date);

                            // selectedBrick is what this user's last createHISTOData GET left in the
                            // session. It is empty after the run without an inputbrickuid.
                            String selectedBrick = (String) request.getSession(true).getAttribute("JSPHistoricalData.selectedBrick");

                            logger.info("Brick to Calc: " + selectedBrick);

                            boolean isOk = false;

                            // Needs a non-empty command and a 10-character date with dashes at
                            // positions 4 and 7. Otherwise nothing is produced and the reply is
                            // still OK.
                            isOk = this.isValidInput(command, date);

                            if (isOk) {
                                     DataHistoryProducer dhp = new DataHistoryProducer();

                                     // Uses the brick id stored by this session's last
                                     // createHISTOData GET. If no such GET ran, the cast yields
                                     // null; after an all-bricks run it is the empty string.
                                     dhp.produceHistorySingleDay(date, selectedBrick);

                            }

                   }

                   // Sent even when the command is unknown or the date is rejected, so the caller
                   // cannot tell whether a day was recomputed.
                   out.println("{\"port\": \"OK\"}");

                   long end = System.currentTimeMillis();

                   long time = end - start;

                   HttpSession session = request.getSession(true);

                   // Fields in order: label, elapsed ms, session id, start ms and end ms.
                   loggerTiming.info("TIMING" + "\t" + "JSPRemoteControl.doPost()" + "\t" + time + "\t"
                                       + session.getId() + "\t" + start + "\t" + end);

                   logger.info("<<====== @ HISTORICAL DATA PAGE doPost");

         }

         /**
          * Checks only the shape of the date. Digits are not checked, so a value such as
          * 1234-56-78 passes while 12345-6-78 fails. Every rejection is logged.
          */
         private boolean isValidInput(String commando, String date) {

                   boolean retval = true;

                   if (commando == null || commando.isEmpty()) {

                            retval = false;

                   }

                   if (date == null || date.isEmpty()) {

                            retval = false;

                   }

                   // Returns early so the length checks below never see a null date.
                   if (!retval) {

                            return retval;

                   }

                   int length = date.length();

                   if (length == 10) {

                            String bin1 = date.charAt(4) + "";

                            String bin2 = date.charAt(7) + "";

                            // Checks the two dash positions of the yyyy-MM-dd layout, index 4 and
                            // index 7.
                            if (!bin1.equals("-") || (!bin2.equals("-"))) {

                                     logger.error("ERROR: INPUTVALUE DATE NOT CORRECT: EXPECTED IS A DATE IN THE FORMAT "
                                                         + "YYYY-MM-DD WITH LENGTH 10 BUT WE RECIVED ["
                                                         + date
                                                         + "] - CHECK DATE VALUE ON HTML PAGE JS METHOD CALL");

                                     retval = false;

                            }

                   } else {

                            logger.error("ERROR: INPUTVALUE DATE NOT CORRECT: EXPECTED IS A "
                                                + "DATE WITH LENGTH 10 BUT WE RECIVED ["
                                                + date
                                                + "] WITH LENGTH ["
                                                + date.length()
                                                + "]! CHECK DATE VALUE ON HTML PAGE JS METHOD CALL");

                            retval = false;

                   }

                   return retval;

         }

         /**
          * For each min/max/avg brick, generates its chart script through PrepareChartView and
          * returns the matching script tag. For a brick with unique id X the tag is <script
          * src="js/custom_historical_data_zoom_template_X.js"></script>.
          */
         private ArrayList<String> prepareHistoricalDataIncludeJStoJSPFile() {

                   PrepareChartView pcv = new PrepareChartView();

                   // The raw cast works because getMinMaxAvgDataBricksAsObject builds an
                   // ArrayList.
                   ArrayList<BricksDataObject> minmaxavg_bricklist = (ArrayList) getMinMaxAvgDataBricksAsObject();

                   ArrayList<String> jsfilenames = new ArrayList<String>();

                   for (int i = 0; i < minmaxavg_bricklist.size(); i++) {

                            // CALCULATE THE JS FILES BY TEMPLATE MECHANISM

                            String brickid = minmaxavg_bricklist.get(i).getUniqueId();

                            pcv.createJSFilesForBrickHistoricalData(minmaxavg_bricklist.get(i));

                            String jsfilename = "<script src=\"js/" + "custom_historical_data_zoom_template_" + brickid
                                                + ".js\"></script>";

                            jsfilenames.add(jsfilename);

                   }

                   return jsfilenames;

         }

         /**
          * Returns, in findAllBricks order, only the bricks whose data type is min/max/avg. The
          * result is a new ArrayList, empty when none match.
          */
         private List<BricksDataObject> getMinMaxAvgDataBricksAsObject() {

                   List<BricksDataObject> retval = new ArrayList<BricksDataObject>();

                   BricksFacade bf = new BricksFacade();

                   List<BricksDataObject> bricksname = bf.findAllBricks();

                   Iterator<BricksDataObject> brick_it = bricksname.iterator();

                   while (brick_it.hasNext()) {

                            BricksDataObject obj = brick_it.next();

                            if (obj.isMinMaxAvgBrickDataType()) {

                                     retval.add(obj);

                            }

                   }

                   return retval;

         }

         /**
          * Only checks that "action" is present. The value itself is checked in doGet.
          */
         private boolean readInUserInput(HttpServletRequest request) {

                   boolean retval = false;

                   String action = request.getParameter("action");

                   System.out.println("action =========> " + action);

                   if (action != null && !action.isEmpty()) {

                            retval = true;

                   }

                   return retval;

         }

         /**
          * Replaces the context-wide list with a fresh query and returns what it reads back. doGet
          * puts the same list into the session, so all users share one context copy, and each
          * session holds the list from its latest GET.
          */
         @SuppressWarnings("unchecked")
         private List<BricksDataObject> loadAllBricksToAppCtx() {

                   BricksFacade bf = new BricksFacade();

                   List<BricksDataObject> allb = bf.findAllBricks();

                   getServletContext().setAttribute(VAL_PUSHBRICKS, allb);

                   List<BricksDataObject> retval = (List<BricksDataObject>) getServletContext()
                                       .getAttribute(VAL_PUSHBRICKS);

                   return retval;

         }

}
