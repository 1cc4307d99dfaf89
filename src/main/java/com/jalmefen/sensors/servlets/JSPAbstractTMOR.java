/*
 * Base servlet whose doGet and doPost build two menu lists from an XML menu definition and place
 * them on the request for subclasses to render. Both look in the xml subdirectory of the
 * configured docroot, parse flexmenu.xml with a reader built from flexmenu.xsd, and split the
 * entries by the menu each one belongs to. Subclasses call super.doGet before forwarding, so these
 * attributes are set by the time their JSP runs. Small helpers write the class path to a file and
 * pause the current thread.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.xml.XMLFileMenuDefinitionReader;
import com.jalmefen.util.global.dto.MenuEntryDataObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JSPAbstractTMOR  extends HttpServlet {
	private static final long serialVersionUID = 1345257L;
	private static Logger logger = Logger.getLogger(JSPAbstractTMOR.class);
	
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Both lists start empty and are set on the request after the parse attempt, so a missing
		// file or a failed parse still leaves the JSP two attributes, possibly empty.
		ArrayList<MenuEntryDataObject> leftUserML = new ArrayList<MenuEntryDataObject>();
		ArrayList<MenuEntryDataObject> topSuperUserML = new ArrayList<MenuEntryDataObject>();
		
		String xmldir = returnXMLDirectory();
		File xsdfile = new File(xmldir + System.getProperty("file.separator") + "flexmenu.xsd");
		File xmlfile = new File(xmldir + System.getProperty("file.separator") + "flexmenu.xml");
		// A missing schema skips the menu and logs an error, while a present schema with a missing
		// XML file skips it without any log line.
		if (xsdfile.exists() && !xsdfile.isDirectory()) { 
			logger.debug("flexmenu.xsd EXISTS - LETS PARSE IT");

			if (xmlfile.exists() && !xmlfile.isDirectory()) { 
				try {
					XMLFileMenuDefinitionReader nxml = new XMLFileMenuDefinitionReader(xsdfile);
					ArrayList<MenuEntryDataObject> meList = nxml.parse(xmlfile);
					for (int y = 0; y < meList.size() ; y++ ) {
						MenuEntryDataObject ele = meList.get(y);
						// Entries are matched by exact menu name and any other name is dropped;
						// e.g. three entries with menus leftUser, other and topSuperUser give one
						// left entry and one top entry.
						if(ele.getBelongstomenu().equals("leftUser")) {
							leftUserML.add(ele);
						}
						else if(ele.getBelongstomenu().equals("topSuperUser")){
							topSuperUserML.add(ele);
						}
					}
					
					
					for (int y = 0; y < meList.size() ; y++ ) {
						MenuEntryDataObject ele = meList.get(y);
						if(ele.getBelongstomenu().equals("topSuperUser")){
						}
						else if(ele.getBelongstomenu().equals("leftUser")) {
						}
					}
				}
				catch (Exception rd) {
					// Any failure while reading or parsing is only printed, the lists keep the
					// entries added before it, and the request carries on.
					rd.printStackTrace();
				}
			}
			
		}
		else {
			logger.error("ERROR: XSD FILE flexmenu.xsd DOES NOT EXIST - USE DEFAULT");
		}
		
		request.setAttribute("menutopuser", topSuperUserML);		
		request.setAttribute("menuleftuser", leftUserML);				
		// Only doGet adds the timezone property; doPost sets the two menu lists alone.
		request.setAttribute("timezone3lettercode", PropertiesFileReader.getInstance().getProperty("timezone"));	
	}

	
	
	/**
	 * Builds the same two menu lists as doGet, with the same checks on the schema and XML files.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		ArrayList<MenuEntryDataObject> leftUserML = new ArrayList<MenuEntryDataObject>();
		ArrayList<MenuEntryDataObject> topSuperUserML = new ArrayList<MenuEntryDataObject>();
		
		String xmldir = returnXMLDirectory();
		File xsdfile = new File(xmldir + System.getProperty("file.separator") + "flexmenu.xsd");
		File xmlfile = new File(xmldir + System.getProperty("file.separator") + "flexmenu.xml");
		    
		if (xsdfile.exists() && !xsdfile.isDirectory()) { 
			logger.debug("flexmenu.xsd EXISTS - LETS PARSE IT");

			if (xmlfile.exists() && !xmlfile.isDirectory()) { 
				try {
					XMLFileMenuDefinitionReader nxml = new XMLFileMenuDefinitionReader(xsdfile);
					ArrayList<MenuEntryDataObject> meList = nxml.parse(xmlfile);
					for (int y = 0; y < meList.size() ; y++ ) {
						MenuEntryDataObject ele = meList.get(y);
						if(ele.getBelongstomenu().equals("leftUser")) {
							leftUserML.add(ele);
						}
						else if(ele.getBelongstomenu().equals("topSuperUser")){
							topSuperUserML.add(ele);
						}
					}
					
					for (int y = 0; y < meList.size() ; y++ ) {
						MenuEntryDataObject ele = meList.get(y);
						if(ele.getBelongstomenu().equals("topSuperUser")){
						}
						else if(ele.getBelongstomenu().equals("leftUser")) {
						}
					}
				}
				catch (Exception rd) {
					rd.printStackTrace();
				}
			}
			
		}
		else {
			logger.error("ERROR: XSD FILE flexmenu.xsd DOES NOT EXIST - USE DEFAULT");
		}
		
		request.setAttribute("menutopuser", topSuperUserML);		
		request.setAttribute("menuleftuser", leftUserML);			
	}
	
	protected String returnXMLDirectory() {
		String docroot = PropertiesFileReader.getInstance().getProperty("docroot");
		// Joined with the platform separator; e.g. a docroot of /srv/app gives /srv/app/xml on
		// Unix.
		String xmldir = docroot + System.getProperty("file.separator") + "xml";
		return xmldir;
	}
	
	/**
	 * Writes the system class loader's URLs, when it has them, and then the java.class.path
	 * property, both to standard output and to the named file in UTF-8, replacing any earlier
	 * content of that file.
	 */
	protected void printoutClassPath(String filename) {
	    ClassLoader cl = ClassLoader.getSystemClassLoader();
	   
	    try {
			PrintWriter writer = new PrintWriter(filename, "UTF-8");
		    // Only a URLClassLoader lists its URLs (the system class loader is none since Java 9); the
		    // class path below is written in any case.
		    if (cl instanceof URLClassLoader) {
		    URL[] urls = ((URLClassLoader)cl).getURLs();
		    for(URL url: urls){
		    	System.out.println(url.getFile());
		    	writer.println(url.getFile());
		    }
		    }
		    String classpathStr = System.getProperty("java.class.path");
		    System.out.print(classpathStr);
		    writer.println(classpathStr);
		    // Closing flushes the buffered lines to the file.
		    writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An interrupt ends the sleep early and is only printed, and the thread's interrupt flag is
	 * left cleared.
	 */
	protected void sleepSomeTime(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	

	
}
