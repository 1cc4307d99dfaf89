/*
 * Serves the page for viewing, creating and editing one FTP server record, and both GET and POST
 * end by forwarding to ftpserver_manage.jsp. On GET, processBrickUIDParameter first classifies the
 * ftpUID parameter, and displayErrorMsg turns that result into error-message styles. Only when the
 * result is ok does the method mark a new entry or, for action edit, load the record through
 * FTPServerFacade and copy its fields into request attributes. On POST the form fields are mapped
 * into an FTPServerDataObject and sent to the facade as a create or an update, depending on ftpUID
 * and technicalUID; the saved values come back as request attributes, and the ID and action are
 * also kept in the session. The passwordNotEncrypted attribute is only ever set through
 * hidePassword.
 */
package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.FTPServerFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FTPServerUpdateObject;

import java.io.IOException;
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

/**
 * Both handlers end in a forward to the same JSP, so the attributes they set are what that page
 * renders.
 */
public class JSPManageFTPServer  extends JSPAbstractTMOR {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSPManageFTPServer.class);    
    
    

	/**
	 * The superclass doGet runs after the parameters are logged and before any attribute is set.
	 * The forward at the end happens whatever the ftpUID check returns, so an ID that fails the
	 * check still renders the page, just without record fields.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
        logger.info("----> JSPManageFTPServer.doGet()");
        printAllRequestParameters(request);
        super.doGet(request, response);
        HttpSession session = request.getSession(true);        
       

        // Nothing is added to this list here, so the session attribute set below is always an
        // empty list after a GET whose ID check passes.
        List<FTPServerDataObject> uilist = new ArrayList<FTPServerDataObject>();
        
        // This returns ok for new and for every length other than 17, so the format check and its
        // code_not_valid result apply only to 17-character IDs. A missing parameter gives empty,
        // which skips the block below and sets no error style.
        String isbuidok = processBrickUIDParameter(request); // check of the parameter
        displayErrorMsg(request, isbuidok);
        if (isbuidok.equalsIgnoreCase("ok")) {

        String ftpUniqueID = request.getParameter("ftpUID");
        request.setAttribute("ftpUID", ftpUniqueID);

        // The value new marks a blank form; doPost treats a technicalUID parameter of new as a
        // create rather than an update.
        if (ftpUniqueID != null && "new".equalsIgnoreCase(ftpUniqueID.trim())) {
            request.setAttribute("technicalUID", "new");
            // new entry - nothing to do
        } else {
            // Only a trimmed ID of exactly 22 characters is looked up for editing. Such an ID
            // reaches this point because the check above returns ok for any length other than 17.
            if (ftpUniqueID != null && ftpUniqueID.trim().length() == 22) {
                
                String action = request.getParameter("action");

                // Only action edit loads data; for copy or no action, the page gets ftpUID but no
                // record fields.
                if (action != null && "edit".equalsIgnoreCase(action.trim())) {
                    FTPServerFacade bf = new FTPServerFacade();
                    FTPServerDataObject theone = bf
                            .findFTPServerByUniqueId(ftpUniqueID);
                    // If no record matches the ID, no field or action attributes are set and the
                    // page renders as if no action were given.
                    if (theone != null) {
                        request.setAttribute("action", "edit");

                        // The unique ID goes under both huniqueId and uniqueId, and the action
                        // under both action and haction; each pair carries the same value.
                        request.setAttribute("huniqueId", theone.getUniqueId());
                        request.setAttribute("uniqueId", theone.getUniqueId());
                        request.setAttribute("serverurl", theone.getServerurl());

                        request.setAttribute("serverip", theone.getServerip());
                        request.setAttribute("port", theone.getPort());
                        request.setAttribute("user", theone.getUser());
                        request.setAttribute("password", theone.getPassword());
                        // The stored password is passed on as returned, while the plain-text one
                        // reaches the page only in masked form.
                        request.setAttribute("passwordNotEncrypted", hidePassword(theone.getPasswordNotEncrypted()));                                               
                        request.setAttribute("pathtowriteto",
                                theone.getPathtowriteto());
                        request.setAttribute("userdescription",
                                theone.getUserdescription());

                        request.setAttribute("userdescription",
                                theone.getUserdescription());

                        request.setAttribute("haction", "edit");
                    }
                } else if (action != null && "copy".equalsIgnoreCase(action.trim())) {

                }
            } else {
            	FTPServerFacade bf = new FTPServerFacade();
            	bf.findFTPServerByUniqueId(ftpUniqueID);
            }
        }

        session.setAttribute("ftpserveruilist", uilist); // not bricksuilist: that is the brick management page's list
        }// isbuidok
        // Reached on every path, including a failed or missing ID.
        RequestDispatcher view = request
                .getRequestDispatcher("ftpserver_manage.jsp");
        view.forward(request, response);

        logger.info("<---- JSPManageFTPServer.doGet()");		
	}
    
    /**
     * Keeps the first character and appends one asterisk for each position from the second up to,
     * but not including, the last, so the result is one character shorter than the input. Example:
     * secret has 6 characters, the loop bound is 5, four asterisks are added and the result is
     * s****. Inputs of one or two characters give just their first character; null or empty gives
     * an empty string.
     */
    private String hidePassword(String passwd) {
    	if (passwd==null || passwd.isEmpty()) {
    		return "";
    	}
    	String retval=passwd.substring(0, 1);
    	int len = passwd.length()-1;
    	for (int f=1;f<len;f++) {
    		retval=retval+"*";
    	}
    	return retval;
    }
    
    
    /**
     * Logs every request attribute with its value. Each attribute must be a String, because any
     * other type makes the cast throw ClassCastException.
     */
    private void printAllAttributeNames(HttpServletRequest request) {
    	logger.info("+++++++++++++++++++++++> JSPManageFTPServer.printAllAttributeNames(request)");
    	Enumeration<String> params= request.getAttributeNames();
    	while (params.hasMoreElements()) {
    		String para = params.nextElement();
    		String val =(String) request.getAttribute(para);
    		logger.info("\t\t"+para+"\t"+val);
    	}    	
    	logger.info("<+++++++++++++++++++++++ JSPManageFTPServer.printAllAttributeNames(request)");
    }    
    

    /**
     * Logs each parameter name with its first value. Any name containing password, in any letter
     * case (for example passwordNotEncrypted), is logged with **** instead of its value.
     */
    private void printAllRequestParameters(HttpServletRequest request) {
    	logger.info("+++++++++++++++++++++++> JSPManageFTPServer.printAllRequestParameters(request)");
    	Enumeration<String> params= request.getParameterNames();
    	while (params.hasMoreElements()) {
    		String para = params.nextElement();
    		String val = request.getParameter(para);
    		// never write passwords to the log
    		if (para.toLowerCase().contains("password")) {
    			val = "****";
    		}
    		logger.info("\t\t"+para+"\t"+val);
    	}    	
    	logger.info("<+++++++++++++++++++++++ JSPManageFTPServer.printAllRequestParameters(request)");
    }
    
    /**
     * Sets the display style of the error messages according to the check result.
     * 
     */
    private void displayErrorMsg(HttpServletRequest request, String isbuidok) {

        // The values are inline CSS display styles for two messages. ok hides both, code_not_valid
        // shows only the format message, length_not_16 shows only the length message, and any
        // other result, such as empty, sets neither attribute.
        if (isbuidok.equalsIgnoreCase("ok")) {
            request.setAttribute("error_message_Brickunique_ID_not_valid",
                    "display: none;");
            request.setAttribute(
                    "error_message_Brickunique_ID_leght_not_valid",
                    "display: none;");
        } else if (isbuidok.equalsIgnoreCase("code_not_valid")) {
            request.setAttribute("error_message_Brickunique_ID_not_valid",
                    "display: block;");
            request.setAttribute(
                    "error_message_Brickunique_ID_leght_not_valid",
                    "display: none;");

        } else if (isbuidok.equalsIgnoreCase("length_not_16")) {
            request.setAttribute("error_message_Brickunique_ID_not_valid",
                    "display: none;");
            request.setAttribute(
                    "error_message_Brickunique_ID_leght_not_valid",
                    "display: block;");

        }

    }
  
    /**
     * Checks the ftpUID request parameter.
     * 
     * @param request
     * @return "ok", "empty" or "code_not_valid"
     */
    private String processBrickUIDParameter(HttpServletRequest request) {
        // Starts as ok, so every branch that does not overwrite it reports success.
        String retval = "ok";
        String buid = request.getParameter("ftpUID");
        logger.info("      ftpUID =" + buid);
        // A missing ftpUID yields empty; this is tested before any trim, which would otherwise
        // throw.
        if (buid == null) {
            retval = "empty";
        } else if ("new".equalsIgnoreCase(buid.trim())) {
            // For new the result ends as ok, so the blank-form case passes the check.
            retval = "length_not_16";

            retval = "ok";

        } else if (buid.length() != 17) {
            // The length is taken without trimming. Any length other than 17 ends as ok, so such
            // IDs skip the format check.
            retval = "length_not_16";

            retval = "ok";
        } else {
            // For exactly 17 characters, the format and check digit decide between ok and
            // code_not_valid.
            boolean checkresult = isFTPServerUIDParameterValid(buid);
            if (!checkresult) {
                retval = "code_not_valid";
            }
        }
        return retval;
    }  
 
    /**
     * Checks the format of the ftpUID: digits at positions 0-10, 13 and 15,
     * Z, A or B at position 11, M at position 12, _ at position 14 and the
     * last digit of the check sum at position 16.
     * 
     * @param para
     * @return
     */
    private boolean isFTPServerUIDParameterValid(String para) {
        logger.info("--> isBrickUIDParameterValid(" + para + ")");
        boolean retval = true; // ok
        // This is a running sum of weights: each digit adds its own value, Z adds 3, A adds 1, B
        // adds 2, M adds 14 and _ adds 5. Its last decimal digit must equal the character at
        // position 16. Example: 12345678901AM2_31 sums to 46 over the first eleven digits, 47
        // after A, 61 after M, 63 after 2, 68 after _ and 71 after 3, so the check digit must be
        // 1.
        int checknumber = 0;
        // The loop covers the whole string; processBrickUIDParameter calls this only for
        // 17-character values, so position 16 is the last one tested.
        for (int i = 0; i < para.length(); i++) {            
            String pos = para.substring(i, (i + 1));
            // At digit positions, a character that Integer cannot parse, such as a letter, prints
            // a stack trace and fails the check at once.
            if (i < 11 || i == 13 || i == 15) {
                try {
                    
                	int val = new Integer(pos);
                    checknumber += val;

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    retval = false;
                    break;
                }
                
            }
            // The letter checks are case-sensitive, so a lowercase z, a or b fails.
            if (i == 11) {
                if (pos.equals("Z")) {
                    checknumber += 3;
                } else if  (pos.equals("A")) {
                    checknumber ++;
                } else  if  (pos.equals("B")) {
                    checknumber += 2;
                } else {
                    retval = false;
                    break;
                }

            } else if (i == 12) {
                if (pos.equals("M")) {
                    checknumber += 14;
                } else {
                    retval = false;
                    break;
                }

            } else if (i == 14) {
                if (pos.equals("_")) {
                    checknumber += 5;
                } else {
                    retval = false;
                    break;
                }

            } else if (i == 16) {
                // The expected character is the last decimal digit of the sum, which for this
                // non-negative total is the sum modulo 10.
                String calcres = checknumber + "";

                int le = calcres.length();

                String lastDigit = calcres.substring(le - 1);
                logger.info("Expected: " + lastDigit);
                logger.info("Obtained: " + pos);

                if (!lastDigit.equals(pos)) {
                    retval = false;
                    break;
                }

            }
        }
        logger.info("<-- isBrickUIDParameterValid(" + para + ")");
        return retval;
    }
	
	/**
	 * Creates a record when ftpUID is new, or when technicalUID is new or present but empty;
	 * otherwise it updates. ftpUID must be present, because a missing one makes trim throw
	 * NullPointerException. Both branches map the form the same way and differ only in the facade
	 * call.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		logger.info("----> JSPManageFTPServer.doPost()");
	    String buid = request.getParameter("ftpUID");
	    logger.debug("      buid =" + buid);
	    
	    HttpSession session = request.getSession(true);
	    // Logs attributes before this method sets any, so it shows only what earlier processing
	    // put on the request.
	    printAllAttributeNames(request);
	    printAllRequestParameters(request);
	    if ("new".equalsIgnoreCase(buid.trim()) || "new".equalsIgnoreCase(request.getParameter("technicalUID")) ||
	       (request.getParameter("technicalUID")!=null && request.getParameter("technicalUID").isEmpty())) {
	    	// The mapped object takes its unique ID from the technicalUID parameter as sent; the
	    	// ID used from here on is the one on the object that createFTPServer returns.
	    	FTPServerDataObject newEle = mapInputValuesToObjectAsNew(request);
	    	FTPServerFacade ftpsf = new FTPServerFacade();
	    	FTPServerUpdateObject ftpuo = new FTPServerUpdateObject(newEle);
	    	FTPServerDataObject newEleSaved = ftpsf.createFTPServer(ftpuo);	    	
	    	
	    	buid = newEleSaved.getUniqueId();
	    	request.setAttribute("ftpUID", buid);
	    	request.setAttribute("technicalUID", buid);
	        request.setAttribute("action", "updated");
	        // Also stored in the session, so the ID and action outlive this request and its
	        // forward, unlike the request attributes.
	        session.setAttribute("ftpUID", buid);
	        session.setAttribute("technicalUID", buid);
	        session.setAttribute("action", "updated");
	        
            request.setAttribute("serverurl", newEleSaved.getServerurl());
            request.setAttribute("serverip", newEleSaved.getServerip());
            request.setAttribute("user", newEleSaved.getUser());
            request.setAttribute("port", newEleSaved.getPort());
            request.setAttribute("password", newEleSaved.getPassword());        
            request.setAttribute("passwordNotEncrypted", hidePassword(newEleSaved.getPasswordNotEncrypted()));
            request.setAttribute("pathtowriteto", newEleSaved.getPathtowriteto());
            request.setAttribute("userdescription", newEleSaved.getUserdescription()); 
	    	
	    } else {
	    	// Same mapping as the create branch; the object carries technicalUID as its unique ID
	    	// when it is passed to updateFTPServer.
	    	FTPServerDataObject newEle = mapInputValuesToObjectAsNew(request);
	    	FTPServerFacade ftpsf = new FTPServerFacade();
	    	FTPServerUpdateObject ftpuo = new FTPServerUpdateObject(newEle);
	    	FTPServerDataObject newEleSaved = ftpsf.updateFTPServer(ftpuo);	    	
	    	
	    	buid = newEleSaved.getUniqueId();
	    	request.setAttribute("ftpUID", buid);
	    	request.setAttribute("technicalUID", buid);
	        request.setAttribute("action", "updated");
	        session.setAttribute("ftpUID", buid);
	        session.setAttribute("technicalUID", buid);
	        session.setAttribute("action", "updated");
	        
            request.setAttribute("serverurl", newEleSaved.getServerurl());
            request.setAttribute("serverip", newEleSaved.getServerip());
            request.setAttribute("user", newEleSaved.getUser());
            request.setAttribute("port", newEleSaved.getPort());
            request.setAttribute("password", newEleSaved.getPassword());        
            request.setAttribute("passwordNotEncrypted", hidePassword(newEleSaved.getPasswordNotEncrypted()));
            request.setAttribute("pathtowriteto", newEleSaved.getPathtowriteto());
            request.setAttribute("userdescription", newEleSaved.getUserdescription());            
	    	
	    }
	    

	    // After a save both error messages are hidden, whatever the ID looked like.
	    displayErrorMsg(request, "ok");
	    // The saved ID is appended as a query string. With a forward, those query parameters are
	    // added to the request's parameters, so the page sees the returned ftpUID even after a
	    // create.
	    RequestDispatcher view = request
	            .getRequestDispatcher("ftpserver_manage.jsp?ftpUID="+ buid);
	    view.forward(request, response);		
        logger.info("<---- JSPManageFTPServer.doPost()");		
	}
	
    /**
     * Copies the form fields into a fresh data object without validation. Port is parsed with
     * Integer, so a missing or non-numeric port throws NumberFormatException out of doPost.
     */
    private FTPServerDataObject mapInputValuesToObjectAsNew(HttpServletRequest request) {
    	
    	FTPServerDataObject retval = new FTPServerDataObject();
    	
        String serverurl = request.getParameter("serverurl");
    	String serverip = request.getParameter("serverip");
    	String user = request.getParameter("user");    	
    	int port = new Integer(request.getParameter("port")).intValue();
    	String password = request.getParameter("password");
    	String pathtowriteto = request.getParameter("pathtowriteto");
    	String userdescription = request.getParameter("userdescription");
    	String technicalUID = request.getParameter("technicalUID");
    	

    	retval.setServerurl(serverurl);
    	retval.setServerip(serverip);
    	retval.setUser(user);
    	retval.setPort(port);
    	retval.setPassword(password);
    	retval.setPathtowriteto(pathtowriteto);
    	retval.setUserdescription(userdescription);
    	retval.setUniqueId(technicalUID);
    	
    	return retval;
    	
    }	
	
    /**
     * NOT USED 
     * @deprecated
     * @param request
     * @return
     */
    @Deprecated
    private List<FTPServerDataObject> mapInputValuesToObjectAsUpdateDB(HttpServletRequest request) {
        // - status
        // - description
    	
    	HttpSession session = request.getSession(true);
    	// Finds the entry in the session list whose unique ID equals ftpUID. The list must be in
    	// the session under ftpserveruilist, or the iterator call throws NullPointerException.
    	String buid = request.getParameter("ftpUID");
    	List<FTPServerDataObject> list= (List<FTPServerDataObject>)session.getAttribute("ftpserveruilist");
    	
    	Iterator<FTPServerDataObject> list_it = list.iterator();
    	FTPServerDataObject elem = null;
    	while ( list_it.hasNext()) {
    		elem =  list_it.next();
    		if ( elem.getUniqueId().equals(buid)) {
    			break;
    		}
    	}
    	
    	
    	if (elem != null) {
    		
    		// Status must be an integer string. It is stored on the entry and echoed to the page
    		// as a string attribute, and portdescription becomes the entry's user description.
    		int stat = new Integer(request.getParameter("status")).intValue();
    		elem.setStatus(stat);
    		request.setAttribute("status", stat+"");
    		
    		String portdesc = request.getParameter("portdescription");
    		elem.setUserdescription(portdesc);
    		
    	} else {
    		throw new RuntimeException("ERROR: NO BRICK WITh THE BRICKID ["+buid+"] FOUND!!!");
    	}
   	
    	return list;	
    	
    }	
    
    
    /**
     * Maps datacollectionminutes, a code from 1 to 8, to a cron string that starts with a seconds
     * field. Codes 1 to 5 give every 5, 10, 15, 20 and 30 minutes, and 6 to 8 give every 1, 2 and
     * 3 hours; for example, 3 gives 0 0/15 * * * ?. A value outside the range, or one that is not
     * an integer, throws BadDataInputRuntimeException; on success the raw parameter is put back on
     * the request.
     */
    private void cronExpression(HttpServletRequest request, FTPServerDataObject elem) {
    	String datacollectionminutesStr = request.getParameter("datacollectionminutes");
    	String chronExpression ="";
    	try {
    	int datacollectionminutes = new Integer(datacollectionminutesStr).intValue();
    	
    	if (datacollectionminutes < 1) {
    		throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO SMALL: A NUMBER FROM 1 TO 8 IS EXPECTED!");
    	} else if (datacollectionminutes > 8) {
    		throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS TOO BIG: A NUMBER FROM 1 TO 8 IS EXPECTED!"); 		
    	}
    	if (1 == datacollectionminutes) {
    		chronExpression = "0 0/05 * * * ?";
    	} else if (2 == datacollectionminutes) {
    		chronExpression = "0 0/10 * * * ?";    		
    	} else if (3 == datacollectionminutes) {
    		chronExpression = "0 0/15 * * * ?";    		
    	} else if (4 == datacollectionminutes) {
    		chronExpression = "0 0/20 * * * ?";
    	} else if (5== datacollectionminutes) {
    		chronExpression = "0 0/30 * * * ?";
    	}  else if (6== datacollectionminutes) {
    		chronExpression = "0 0 0/1 1/1 * ? *";
    	}  else if (7== datacollectionminutes) {
    		chronExpression = "0 0 0/2 1/1 * ? *";
    	} else if (8== datacollectionminutes) {
    		chronExpression = "0 0 0/3 1/1 * ? *";
    	} 
    	else {
    		throw new RuntimeException("ERROR: CRON JOB NUMBER ["+datacollectionminutes+"] NOT SUPPORTED - PROGRAM IT ");
    	}
    	} catch (NumberFormatException ex) {
    		// Only parse failures land here; the range exceptions above are not
    		// NumberFormatException and pass through unchanged.
    		throw new BadDataInputRuntimeException("ERROR: THE PARAMETER FOR CHRON JOB ["+datacollectionminutesStr+"] IS NOT VALID! A NUMBER FROM 1 TO 8 IS EXPECTED!");
    	}
    	request.setAttribute("datacollectionminutes", datacollectionminutesStr);
    }
}
