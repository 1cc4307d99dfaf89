/*
 * Serves the license request page on GET. It first checks that the offerings XML URL from the
 * configuration, or its alternative, can be opened. Only if one opens does it download that XML
 * into the XML directory and parse it against features.xsd into a list of offerings. The list, a
 * new request ID, a flag for an unreachable URL and an input-check flag for the
 * "sendOffLicenseRequest" command go into request attributes, and time-zone and current-time
 * values go into the session, before forwarding to manage_licenserequest.jsp. getURLForOfferings
 * must run before obtainOffernigsList, because only a URL other than the error sentinel is passed
 * on to the download.
 */
package com.jalmefen.sensors.servlets.manage;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.xml.XMLOfferingsFeaturesReader;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.FeatureOfferingDataObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class JSPLicenseRequest extends JSPAbstractTMOR {
	private static final long serialVersionUID = 132342698604563141L;
	private static Logger logger = Logger.getLogger(JSPLicenseRequest.class);
	private static Logger loggerTiming = Logger.getLogger("timingLogger");
	/**
	 * Sentinel that getURLForOfferings returns when neither configured URL opens. doGet compares
	 * it case-insensitively, so a configured URL equal to this text would be treated as
	 * unreachable.
	 */
	private static String URL_FEATURESXML_NOT_SUCCESSFULL = "ERROR - THE URL IS NOT VALID";

	public JSPLicenseRequest() {
		super();
	}    

	/**
	 * Builds the same listing as the no-argument overload and also stores it in the session under
	 * "uploadpics", returning that same list object.
	 */
	private ArrayList<String> readUploadFolderAndWriteFileList(HttpSession session) {
		ArrayList<String> picList = readUploadFolderAndWriteFileList();
		session.setAttribute("uploadpics", picList);
		return picList;
	}
	/**
	 * Collects the names of plain files in the "upload" folder under the configured docroot that
	 * FileHandler accepts as pictures and that end with "_COMPRESSED.JPG". The suffix test is
	 * case-sensitive, so a name ending in "_compressed.jpg" is left out.
	 */
	private ArrayList<String> readUploadFolderAndWriteFileList() {
		ArrayList<String> picList = new ArrayList<String>(); 
		String fileLocation = PropertiesFileReader.getInstance().getProperty("docroot") + "upload";
		for(File file : new File(fileLocation).listFiles()){
			if (file.isFile() && FileHandler.isAPictureFile(file.getName()) && file.getName().endsWith("_COMPRESSED.JPG")) {
				picList.add(file.getName());
			}
		}
		return picList;
	}

	/**
	 * Works like readUploadFolderAndWriteFileList but without the suffix filter, so every picture
	 * file in docroot + "upload" is listed.
	 */
	private ArrayList<String> readFolder(String filelocation) {
		ArrayList<String> picList = new ArrayList<String>(); 
		String fileLocation = PropertiesFileReader.getInstance().getProperty("docroot") + "upload";
		for(File file : new File(fileLocation).listFiles()){
			if (file.isFile() && FileHandler.isAPictureFile(file.getName())) {
				picList.add(file.getName());
			}
		}
		return picList;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ LICENSE REQUEST PAGE PAGE doGet");
		long start = System.currentTimeMillis();
		ArrayList<FeatureOfferingDataObject> offerings = new ArrayList<FeatureOfferingDataObject>();
		// The base class handling runs before any attribute of this page is set.
		super.doGet(request, response);
		//Check that the offerings URL from the configuration can be reached
		String urlOfFeaturesXML = getURLForOfferings();
		if (!urlOfFeaturesXML.equalsIgnoreCase(URL_FEATURESXML_NOT_SUCCESSFULL)) {

			// An explicit false is set so the JSP always finds a defined value on the reachable
			// path.
			request.setAttribute("canNotAccessTheURLForOfferingFile", false);

			offerings = obtainOffernigsList(urlOfFeaturesXML);
			// Dumps each offering and its end price to standard output.
			for (int i = 0; i < offerings.size(); i++) {
				System.out.println("[" + i + "]\t" + offerings.get(i) + "\tEndprice: [" + offerings.get(i).getEndPriceAsBigDecimal() + "]");
			}

			String command = obtainCommand(request);
			// The null check comes first because obtainCommand returns null when no "command"
			// parameter was sent.
			if (command!=null && command.equals("sendOffLicenseRequest")) {

				String emailOftheGuy = request.getParameter("licenseReqEmail");

				// Only presence is checked. Any non-empty "licenseReqEmail" sets inputnotvlid to
				// false, while an absent or empty one sets it to true. Any other command leaves it
				// false.
				if (emailOftheGuy != null && !emailOftheGuy.isEmpty()) {
					request.setAttribute("inputnotvlid", false);
				} else {
					request.setAttribute("inputnotvlid", true);
				}
			} else {
				request.setAttribute("inputnotvlid", false);
			}
		} else {
			request.setAttribute("canNotAccessTheURLForOfferingFile", true);
			// The primary URL property is shown even when the alternative URL was tried as well.
			request.setAttribute("canNotAccessTheURLForOfferingFileURL", PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url"));
		}
		// Creates the session if there is none, because the attributes below and the timing log
		// both need it.
		HttpSession session = request.getSession(true);

		// A new ID is generated on every GET. When the URL could not be reached, the drop-down
		// gets the empty list created at the start and a length of 0.
		request.setAttribute("licenseReqID", createLicenseRequestID());
		request.setAttribute("licenseTypeDropDownList", offerings);
		request.setAttribute("licenseTypeDropDownListLength", offerings.size());

		session.setAttribute("timezone3lettercode", PropertiesFileReader.getInstance().get3LetterTimeZoneCode());
		session.setAttribute("tmorsystemtimezone", TimeZone.getDefault());

		// The two timestamps below come from System.currentTimeMillis and new Date, so they read
		// the same clock a moment apart.
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());     
		session.setAttribute("currentTimeTSFromSystem", currentTime);

		long nowDate = new Date().getTime();
		Timestamp currentTimeFromDate = new Timestamp(nowDate);
		session.setAttribute("currentTimeTSFromDate", currentTimeFromDate);

		request.getRequestDispatcher("manage_licenserequest.jsp").forward(request, response);
		// The end time is taken after forward returns, so the elapsed time includes JSP rendering.
		// The log fields are tab-separated: label, elapsed ms, session id, start, end.
		long end = System.currentTimeMillis();
		long time = end - start;
		loggerTiming.info("TIMING\tJSPLICENSE REQUEST PAGE.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
		logger.info("<<====== @ LICENSE REQUEST PAGE PAGE doGet time=" + time);
	}

	/**
	 * Concatenates the string forms of every address the local host name resolves to. On any
	 * exception it prints the stack trace and returns what was gathered so far, which is "" if
	 * nothing was gathered.
	 */
	private String calcSystemID() {
		String retVal ="";
		try {
			InetAddress address = InetAddress.getLocalHost();
			InetAddress[] addresses = InetAddress.getAllByName(address.getHostName());
			for (int i = 0; i < addresses.length; i++) {
				System.out.println(addresses[i]);;
				retVal = retVal + addresses[i];
			}
			return retVal;
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return retVal;
	}


	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
	}

	/**
	 * Returns the raw "command" parameter, which is null when absent, after logging it.
	 */
	private String obtainCommand(HttpServletRequest request) {
		String command = "";
		command = request.getParameter("command");
		logger.info("command " + command);
		return command;
	}

	/**
	 * Opens a stream to the "jsplicenserequest.features.url" property only to prove the URL is
	 * reachable. On a malformed URL, an unknown host or any other IOException it retries once with
	 * "jsplicenserequest.features.url.alt". It returns the URL that opened, or the sentinel.
	 */
	private String getURLForOfferings() {
		String urlStr  = "";
		URL website = null;
		ReadableByteChannel rbc = null;
		try {
			urlStr  = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url");
			website = new URL(urlStr);
			rbc = Channels.newChannel(website.openStream());
		} catch (MalformedURLException e) {
			// These catches must stay above the IOException catch because both exception types
			// extend IOException. All three fallback blocks retry the same alternative property.
			logger.error("ERROR: CAN NOT REACH features.xml FILE - URL IS MALFORMED", e);
			logger.info("jsplicenserequest.features.url did not work - Let try the alterniative URL jsplicenserequest.features.url.alt");

			//TODO REFCATOR
			try {
				urlStr  = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url.alt");
				website = new URL(urlStr);
				rbc = Channels.newChannel(website.openStream());		

			} catch (MalformedURLException ex) {
				logger.error("ERROR: CAN NOT REACH features.xml FILE IN SECOND ATTEMPT- URL IS MALFORMED", ex);
				logger.info("jsplicenserequest.features.url and the alterniative URL jsplicenserequest.features.url.alt DID NOT WORK!");
				// The "" set here is replaced by the sentinel below whenever website or rbc stayed
				// null.
				urlStr  = "";
			} catch (Exception exc) {
				logger.error("ERROR: FROM OF URL SEEM TO BE OK BUT CAN NOT REACH features.xml FILE IN SECOND ATTEMPT", exc);
				urlStr  = "";
			}	

		} catch (UnknownHostException eu) {
			logger.error("ERROR: CAN READ features.xml FILE - UNKNOWN HOST ", eu);
			logger.info("jsplicenserequest.features.url did not work - Let try the alterniative URL jsplicenserequest.features.url.alt");
			try {
				urlStr  = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url.alt");
				website = new URL(urlStr);
				rbc = Channels.newChannel(website.openStream());		
			} catch (MalformedURLException ex) {
				logger.error("ERROR: CAN NOT REACH features.xml FILE IN SECOND ATTEMPT- URL IS MALFORMED", ex);
				logger.info("jsplicenserequest.features.url and the alterniative URL jsplicenserequest.features.url.alt DID NOT WORK!");
				urlStr  = "";
			} catch (Exception exc) {
				logger.error("ERROR: FROM OF URL SEEM TO BE OK BUT CAN NOT REACH features.xml FILE IN SECOND ATTEMPT", exc);
				urlStr  = "";
			}
		} catch (IOException eux) {
			logger.error("ERROR: CAN READ features.xml FILE - IO EXCEPTION ", eux);
			logger.info("jsplicenserequest.features.url did not work - Let try the alterniative URL jsplicenserequest.features.url.alt");
			try {
				urlStr  = PropertiesFileReader.getInstance().getProperty("jsplicenserequest.features.url.alt");
				website = new URL(urlStr);
				rbc = Channels.newChannel(website.openStream());		
			} catch (MalformedURLException ex) {
				logger.error("ERROR: CAN NOT REACH features.xml FILE IN SECOND ATTEMPT- URL IS MALFORMED", ex);
				urlStr  = "";
				logger.info("jsplicenserequest.features.url and the alterniative URL jsplicenserequest.features.url.alt DID NOT WORK!");
			} catch (Exception exc) {
				logger.error("ERROR: FROM OF URL SEEM TO BE OK BUT CAN NOT REACH features.xml FILE IN SECOND ATTEMPT", exc);
				urlStr  = "";
			}
		} 
		// Example: the primary URL parses but openStream fails, so website is set and rbc is null.
		// If the alternative then fails too, rbc stays null and the sentinel is returned. If the
		// alternative opens, both are non-null and the alternative URL is returned.
		if ((website == null || rbc == null)) {
			urlStr  = URL_FEATURESXML_NOT_SUCCESSFULL;
		}
		return urlStr;
	}

	/**
	 * Downloads the URL twice. The first copy goes into "information.html", relative to the
	 * working directory. The second goes into offerings.xml in returnXMLDirectory() through
	 * FileUtils.copyURLToFile. That file is then parsed with XMLOfferingsFeaturesReader using
	 * features.xsd from the same directory.
	 */
	private ArrayList<FeatureOfferingDataObject> obtainOffernigsList(String urlStr) {
		String xmlOfferingFileNameAndPath = "";
		try {
			URL website = new URL(urlStr);
			ReadableByteChannel rbc = Channels.newChannel(website.openStream());
			FileOutputStream fos = new FileOutputStream("information.html");
			// Passing Long.MAX_VALUE as the count asks for every byte up to the end of the stream.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			String xmlDir = returnXMLDirectory();
			xmlOfferingFileNameAndPath = xmlDir + System.getProperty("file.separator") + "offerings.xml";
			FileUtils.copyURLToFile(website, new File(xmlOfferingFileNameAndPath));
			
		} catch (MalformedURLException e) {
			logger.error("ERROR: CAN NOT REACH features.xml FILE - URL IS MALFORMED", e);
			e.printStackTrace();
		} catch (Exception e) {
			logger.error("ERROR: CAN NOT REACH features.xml FILE - SOMETHING WENT WRONG", e);
			e.printStackTrace();
		}
		// If an exception came before the path was assigned, xmlOfferingFileNameAndPath is still
		// "" and that empty path is handed to parse.
		String xmldir = returnXMLDirectory();
		File xsdfile = new File(xmldir+System.getProperty("file.separator")+"features.xsd");
		ArrayList<FeatureOfferingDataObject> offeringList = null;
		try {
			
			XMLOfferingsFeaturesReader offeringXml = new XMLOfferingsFeaturesReader(xsdfile);
			offeringList = offeringXml.parse(new File(xmlOfferingFileNameAndPath));

		} catch (Exception rd) {
			rd.printStackTrace();
		}
		// This is null when constructing the reader or parsing threw, since those exceptions are
		// only printed.
		return offeringList;
	}    


	/**
	 * Uses a fresh IDGenerator for each request ID.
	 */
	private String createLicenseRequestID() {
		String retval = new IDGenerator().createRequestID(); 
		return retval;
	}
	
}
