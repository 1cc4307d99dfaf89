/*
 * Serves the GET request for the sensor values page for one brick selected by the "selectedBrick"
 * request parameter. doGet checks that the parameter is present, looks up the brick, and counts
 * its stored values. Only when values exist does it prepare histogram script names, the value list
 * and the chart script tags as request attributes. Along every path it sets CSS display attributes
 * that show at most one error panel, forwards to values.jsp, and logs the elapsed time.
 */
package com.jalmefen.sensors.servlets;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.PrepareValuesView;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.JSPValuesViewCompositeDataObject;
import com.jalmefen.util.global.dto.SensorValueDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class JSPValues extends JSPAbstractTMOR
{
    private static final long serialVersionUID = 1L;
    private static Logger  logger = Logger.getLogger(JSPValues.class);
    /**
     * Separate named logger that receives one tab-separated TIMING record per request: elapsed
     * milliseconds, session id, start and end.
     */
    private static Logger  loggerTiming = Logger.getLogger("timingLogger");

    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException
    {
        logger.info("======>> @ VALUES PAGE doGet");
        long start = System.currentTimeMillis();
        // The parent's GET handling runs before any of this page's attributes are set.
        super.doGet(request, response);
        boolean hasinput = readInUserInput(request);
        // Creates a session if none exists; its id is used only in the timing record.
        HttpSession session = request.getSession(true);
        String message = "Values";

        if (!hasinput)
        {
            displayErrorMsg(request, "no_brickid");
        } 
        else
        {
            // Hides every panel first; a later displayErrorMsg call overwrites all four
            // attributes, so only the last call decides what shows.
            displayErrorMsg(request, "ok");
            String brickuid = request.getParameter("selectedBrick");
            BricksFacade bf = new BricksFacade();
            BricksDataObject bvdo = bf.findBrick(brickuid);
            if (bvdo!=null) 
            {
                // The rest of the method uses the unique id stored on the found record, not the
                // raw parameter.
                brickuid = bvdo.getUniqueId();
                BricksValueFacade bvf = new BricksValueFacade();
                Long count = bvf.countBrickValueByBrickUniqueID(brickuid);
                // A brick with zero stored values shows the no_brickvalues panel, and no chart or
                // list attributes are set.
                if (count<1L)
                {
                    displayErrorMsg(request, "no_brickvalues");
                } 
                else
                {
                    prepareChartsAndList(request, brickuid);
                }
                
            } 
            else
            {
                displayErrorMsg(request, "no_brickfound");
            }
        }
        displayRequestAttributes(request);
        request.setAttribute("message", message);
        // Forward runs only after every attribute is in place, so the timing below includes JSP
        // rendering.
        request.getRequestDispatcher("values.jsp").forward(request, response);
        long end   = System.currentTimeMillis();
        long time  = end - start;
        loggerTiming.info("TIMING\tJSPValues.doGet()\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end);
        logger.info("<<====== @ VALUES PAGE doGet time=" + time);

    }

    protected void prepareChartsAndList(HttpServletRequest request, String brickuid)
    {
        PrepareValuesView pvv = new PrepareValuesView();
        // A null or empty histogram list leaves "valueClasses" unset, but the value list and
        // charts are still prepared.
        ArrayList<String> jsFileListWhen01 = pvv.prepareHistogram(brickuid);
        if ((jsFileListWhen01!=null) && (jsFileListWhen01.size()>0))
        {
            ArrayList<String> valueTypes = new ArrayList<String>();
            for (int f=0;f<jsFileListWhen01.size();f++)
            {
                String jsFilename = jsFileListWhen01.get(f);
                valueTypes.add(generateKeyFromJSFileName(jsFilename));
            }
            request.setAttribute("valueClasses", valueTypes);
        }
        JSPValuesViewCompositeDataObject vvco = pvv.listAllValuesForBrick(brickuid);
        // The same histogram file list is passed on so that prepChart adds one script tag for each
        // file.
        prepChart(request, brickuid, pvv, jsFileListWhen01);
        request.setAttribute("valueslist", vvco);
    }

    private String generateKeyFromJSFileName(String jsFilename)
    {
        // Expects names of the form prefix + key + ".js"; any name without the prefix throws an
        // unchecked exception that propagates out of doGet.
        int pos = jsFilename.indexOf("custom_brickvalue_timeweight_");
        String key = "";
        if (pos<0)
        {
            throw new RuntimeException("ERROR: JS FILE NAME ["+jsFilename+"] SHOULD CONTAIN "+ "custom_brickvalue_timeweight_"+" AS THE TEMPLATE NAME FOR JS FILES THAT DO FREQUEnCY CAHRTS OR 01 BRICKS");
        }
        // key is the part between the template prefix and the ".js" suffix
        pos = "custom_brickvalue_timeweight_".length();
        // The offset is the prefix length, not pos, so the prefix must start the name. For
        // example, "custom_brickvalue_timeweight_abc.js" has length 35 and the prefix is 29
        // characters, so substring(29, 32) gives "abc".
        key = jsFilename.substring(pos, jsFilename.length()-3);
        return key;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException    {}

    /**
     * Prints each request attribute as name, tab, value to standard output, between two separator
     * lines.
     */
    private void displayRequestAttributes(HttpServletRequest request)
    {
        System.out.println("===================================================================================================================================");
        Enumeration<String> names = request.getAttributeNames();
        while(names.hasMoreElements()){
            String name = names.nextElement();
            System.out.println(name + "\t" + request.getAttribute(name));
        }
        System.out.println("===================================================================================================================================");
    }

    private boolean readInUserInput(HttpServletRequest request)
    {
        boolean retval = true;
        String brick = request.getParameter("selectedBrick");
        // A missing or empty parameter counts as no input; a value made only of spaces still
        // counts as input.
        if ((brick == null) || (brick.isEmpty()))  retval = false;
        return retval;
    }

    private void displayErrorMsg(HttpServletRequest request, String isbuidok)
    {
        // Matching is case-insensitive. Each known code sets all four panel attributes, with at
        // most one set to "display: block;". An unrecognised code sets nothing.
        if (isbuidok.equalsIgnoreCase("ok"))
        {
            request.setAttribute("error_message_no_brickid", "display: none;");
            request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");

            request.setAttribute("error_message_no_brickfound", "display: none;");
            request.setAttribute("error_message_no_brickvalues", "display: none;");

        } else    if (isbuidok.equalsIgnoreCase("no_brickid"))
        {

            request.setAttribute("error_message_no_brickid", "display: block;");
            request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");

            request.setAttribute("error_message_no_brickfound", "display: none;");
            request.setAttribute("error_message_no_brickvalues", "display: none;");

        } else if (isbuidok.equalsIgnoreCase("no_brickfound"))
        {
            request.setAttribute("error_message_no_brickid", "display: none;");
            request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");

            request.setAttribute("error_message_no_brickfound", "display: block;");
            request.setAttribute("error_message_no_brickvalues", "display: none;");
        } 
        else if (isbuidok.equalsIgnoreCase("no_brickvalues"))
        {
            request.setAttribute("error_message_no_brickid", "display: none;");
            request.setAttribute("error_message_Brickunique_ID_leght_not_valid", "display: none;");

            request.setAttribute("error_message_no_brickfound", "display: none;");
            request.setAttribute("error_message_no_brickvalues", "display: block;");
        } 

    }

    private void prepChart(HttpServletRequest request, String brickuniqueId, PrepareValuesView pvv, ArrayList<String> jsFileListWhen01)
    {
        ArrayList<SensorValueDataObject> pusbrickswithdata = new ArrayList<SensorValueDataObject>();
        // Writes the brick's JSON data and returns the count, which the page receives as
        // "dataCountForTimechart".
        int dataCountForTimechart = pvv.createJsonFileBrickValue(brickuniqueId);
        pvv.createJSFilesForBrickValueList(brickuniqueId);
        // Builds one of four fixed script tags (plain, histo, probabilitydensity, timeweight),
        // each using the ID converted by IDGenerator. They are added in that order, ahead of any
        // histogram files.
        String jsfilename = "<script src=\"js/custom_brickvalue_"+(new IDGenerator()).comformIDToJS(brickuniqueId)+".js\"></script>";
        ArrayList<String> jsfilenames = new ArrayList<String>();
        jsfilenames.add(jsfilename);
        jsfilename = "<script src=\"js/custom_brickvalue_histo_"+(new IDGenerator()).comformIDToJS(brickuniqueId)+".js\"></script>";
        jsfilenames.add(jsfilename);
        jsfilename = "<script src=\"js/custom_brickvalue_probabilitydensity_"+(new IDGenerator()).comformIDToJS(brickuniqueId)+".js\"></script>";
        jsfilenames.add(jsfilename);
        jsfilename = "<script src=\"js/custom_brickvalue_timeweight_"+(new IDGenerator()).comformIDToJS(brickuniqueId)+".js\"></script>";
        jsfilenames.add(jsfilename);

        // With a null list only the four fixed tags are published; otherwise each listed file name
        // is wrapped in a script tag under "js/".
        if (jsFileListWhen01!=null)
        {
            for (int ii=0; ii<jsFileListWhen01.size();ii++)
            {
                String filenameFromList = jsFileListWhen01.get(ii);
                jsfilename = "<script src=\"js/"+filenameFromList+"\"></script>";
                jsfilenames.add(jsfilename);
            }
        }
        request.setAttribute("dataCountForTimechart", dataCountForTimechart);
        request.setAttribute("jsfilenames", jsfilenames);
        request.setAttribute("brickspushsensorlist", pusbrickswithdata);
    }
}
