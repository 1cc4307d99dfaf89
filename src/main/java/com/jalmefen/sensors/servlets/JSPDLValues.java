/*
 * Serves the download page and the AJAX call that creates a download file, both working on the
 * folder built from docroot plus downloaddata.foldername. A GET first deletes the file named by
 * deleteFileWithName, but only when that name resolves inside the folder. It then lists the
 * folder's regular files sorted by creation time into the session and forwards to download.jsp. A
 * POST with a non-empty ajax parameter asks PrepareDataDownload to create a download and answers
 * with the plain text success or failure.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.businesslogic.PrepareDataDownload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.FileDescDataObject;
import com.jalmefen.util.global.dto.FileDescDataObjectCreatedTimeStampComparator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class JSPDLValues
 */
public class JSPDLValues extends JSPAbstractTMOR {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSPDLValues.class);
    private static Logger loggerTiming = Logger.getLogger("timingLogger");
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPDLValues() {
	super();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {
	logger.info("======>> @ DOWNLOAD PAGE doGet");

	long start = System.currentTimeMillis();
	super.doGet(request, response);
	
	// Deletion runs before the listing, so the listing is taken after the delete attempt.
	if (isThisFileDeleteCOmmand(request)) {
	    PrepareDataDownload pre = new PrepareDataDownload();
	    String filetodel = request.getParameter("deleteFileWithName");
	    // A name that leads outside the folder is ignored without any message, and the page
	    // renders as usual.
	    if (isInsideDownloadFolder(filetodel)) {
		pre.deleteFile(filetodel);
	    }
	}
	
	ArrayList<FileDescDataObject> fileinfolist = createFileListOfDownloadFolder();
	orderFilesByCreatedtimeStamp(fileinfolist);
	HttpSession session = request.getSession(true);
	// Stored in the session, not the request, so the list stays there until the next GET replaces
	// it.
	session.setAttribute("directoryfilelist", fileinfolist);
	
	String message = "Download data";
	request.setAttribute("message", message);
	request.getRequestDispatcher("download.jsp").forward(request, response);

	long end = System.currentTimeMillis();
	long time = (end-start);
	loggerTiming.info("TIMING\tJSPDLValues.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
	logger.info("<<====== @ DOWNLOAD PAGE doGet");

    }
    
    /**
     * Process the downloads AJAX call, create the download file.
     */
    private String processCreateDownloadAJAXRequest(HttpServletRequest request) {
	String retval = "success";
	String ajaxtxt = request.getParameter("ajax");

	// A missing or empty ajax parameter creates nothing and still reports success.
	if (ajaxtxt == null || ajaxtxt.isEmpty() ) {
	    //nothing to do
	} else {
	    try {
		PrepareDataDownload pdd = new PrepareDataDownload();
		pdd.createDownload();
	    }
	    catch (Exception e) {
		// Any exception from creating the download is printed and reported as the text failure
		// rather than as an error status.
		e.printStackTrace();
		retval = "failure";
	    }
	}

	return retval;
    }
    
    /**
     * Resolves the name against the normalized absolute folder and accepts only targets below it.
     * a.csv passes, while ../a.csv and sub/../../a.csv normalize to outside and fail. An empty
     * name resolves to the folder itself and fails, and an absolute name passes only if it lies
     * under the folder.
     */
    private boolean isInsideDownloadFolder(String filename) {
	// A missing docroot property becomes the literal text "null" through the concatenation.
	String directory = PropertiesFileReader.getInstance().getProperty("docroot")
			+ System.getProperty("file.separator")
			+ PropertiesFileReader.getInstance().getProperty("downloaddata.foldername");
	try {
	    Path base = Paths.get(directory).toAbsolutePath().normalize();
	    Path target = base.resolve(filename).normalize();
	    return target.startsWith(base) && !target.equals(base);
	} catch (InvalidPathException e) {
	    // A name the platform cannot parse as a path counts as outside the folder.
	    return false;
	}
    }
    
    /**
     * Reads attributes for every entry before filtering, so an IOException on any entry, even a
     * subdirectory, ends the request; directories are then skipped.
     */
    private ArrayList<FileDescDataObject> createFileListOfDownloadFolder() throws IOException {
	String directory = PropertiesFileReader.getInstance().getProperty("docroot");
	directory = directory
			+ System.getProperty("file.separator")
			+ PropertiesFileReader.getInstance().getProperty("downloaddata.foldername");
	File f = new File(directory);
	ArrayList<FileDescDataObject> fileinfolist = new ArrayList<FileDescDataObject>();
	FileDescDataObject ne = null;
	// File.listFiles returns null when the folder does not exist (no download was made yet) or is
	// not a directory: then the list is empty.
	ArrayList<File> files = new ArrayList<File>(Arrays.asList(f.isDirectory() ? f.listFiles() : new File[0]));
	Iterator<File> files_it = files.iterator();

	while(files_it.hasNext()) {
	    File fi = files_it.next();

	    //get creation date of file
	    Path fiPath = fi.toPath();
	    BasicFileAttributes attr = Files.readAttributes(fiPath, BasicFileAttributes.class);
	    // Where the file system has no creation time, Java reports an implementation-specific
	    // default, typically the last-modified time.
	    FileTime creationTime = attr.creationTime();
	    

	    if (fi.isFile()) {
		ne = new FileDescDataObject(); 
    		ne.setName(fi.getName());
    		ne.setSize(fi.length());
    		ne.setCreatedtimestamp(creationTime.toMillis());
    		fileinfolist.add(ne);
	    }
	}
	return fileinfolist;
    }
    
    private void orderFilesByCreatedtimeStamp(ArrayList<FileDescDataObject> listToSort) {
	Comparator <FileDescDataObject> byrules = new FileDescDataObjectCreatedTimeStampComparator();
	Collections.sort(listToSort, byrules);
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
     *      response)
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
	    throws ServletException, IOException {

    	long start = System.currentTimeMillis();
    	// The response body is exactly success or failure, as UTF-8 plain text.
    	String resonse = processCreateDownloadAJAXRequest(request);
	
	response.setContentType("text/plain");
	response.setCharacterEncoding("UTF-8");
	response.getWriter().write(resonse);     
	HttpSession session = request.getSession(true);

	long end = System.currentTimeMillis();
	long time = (end-start);
	loggerTiming.info("TIMING\tJSPDLValues.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end);
    }
    
    /**
     * True whenever the parameter is present, even when empty. An empty name is then rejected by
     * isInsideDownloadFolder because it resolves to the folder itself.
     */
    private boolean isThisFileDeleteCOmmand(HttpServletRequest request) {
	boolean retval = true;
	String filetodel = request.getParameter("deleteFileWithName");
	
	if (filetodel == null) retval = false;
	return retval ;
    }

}
