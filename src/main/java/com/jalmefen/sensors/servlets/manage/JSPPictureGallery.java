/*
 * Serves the picture gallery page. Each GET lists the compressed pictures in the upload folder
 * under the docroot property, stores their names in the session as uploadpics and their count in
 * the request, and forwards to picturegallery.jsp. When the command parameter is deletePicture,
 * the picture named by picname is deleted first, so the listing already reflects the deletion.
 * Deletion takes a name containing /upload/, derives the bare file name, and removes that picture
 * with its _COMPRESSED and _THUMB copies from both the upload folder and the folder named by
 * pic.dir. Each GET also writes a timing line to a separate logger; POST does nothing.
 */
package com.jalmefen.sensors.servlets.manage;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class JSPPictureGAllery
 */
public class JSPPictureGallery extends JSPAbstractTMOR {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(JSPPictureGallery.class);    
    /**
     * A separately named logger that receives one tab-separated line per GET: a label, elapsed
     * milliseconds, session ID, and start and end times.
     */
    private static Logger loggerTiming = Logger.getLogger("timingLogger");

    /**
     * @see HttpServlet#HttpServlet()
     */
    public JSPPictureGallery() {
        super();
    }

    /**
     * Reads the upload folder and sets the names in a session variable of the
     * session one.
     */
    private ArrayList<String> readUploadFolderAndWriteFileList(HttpSession session) {
        // The session list is replaced on every call, not merged, so it matches the folder as of
        // the last GET.
        ArrayList<String> picList = readUploadFolderAndWriteFileList();
        session.setAttribute("uploadpics", picList);
        return picList;
    }

    private ArrayList<String> readUploadFolderAndWriteFileList() {
        ArrayList<String> picList = new ArrayList<String>();
        //
        // Reading the content of the picture upload folder of web app
        //
        String fileLocation = PropertiesFileReader.getInstance().getProperty("docroot") + "upload";

        // docroot is joined to upload without a separator, so the property must end with one.
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list.
        File[] files = new File(fileLocation).listFiles();
        if (files == null) {
            return picList;
        }
        for (File file : files) {
            // Lists only regular files that FileHandler accepts as pictures and whose names end
            // exactly with _COMPRESSED.JPG in upper case; originals and thumbnails are left out.
            if (file.isFile() && FileHandler.isAPictureFile(file.getName())
                    && file.getName().endsWith("_COMPRESSED.JPG")) {
                picList.add(file.getName());
            }
        }
        return picList;
    }
    
    /**
     * Lists every picture file directly inside the folder, including originals and all derived
     * copies. A null location or an unreadable path gives an empty list.
     */
    private ArrayList<String> readFolder(String filelocation) {
        ArrayList<String> picList = new ArrayList<String>();
        //
        // Reading the picture files of the given folder
        //
        if (filelocation == null) {
            return picList;
        }
        File[] files = new File(filelocation).listFiles();
        if (files == null) {
            return picList;
        }
        for (File file : files) {
            if (file.isFile() && FileHandler.isAPictureFile(file.getName())) {
                picList.add(file.getName());
            }
        }
        return picList;
    }    

    /**
     * Any exception from a delete propagates before the forward, so the page is not rendered when
     * a delete fails.
     */
    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
        logger.info("======>> @ PICTUREGALLERY PAGE doGet");
        long start = System.currentTimeMillis();
        super.doGet(request, response);
        String command = obtainCommand(request);
        if (command != null && command.equals("deletePicture")) {
            // get the name of the picture from the request and delete it
            String nameOfPicToDelete = obtainPictureID(request);
            // Only a missing picname is rejected here; an empty one goes on and fails in
            // deletePicture, which needs /upload/ in the name.
            if (nameOfPicToDelete == null) {
                throw new RuntimeException("ERROR: THE NAME OF THE PIC IS EMPTY - BUT COMMAND=[" + command + "] - CHECK YOUR LAST REQUEST - IT IS INCONSISTENT!!");
            }
            deletePicture(nameOfPicToDelete);
        }
        //
        // Reading the content of the picture upload folder of web app
        //
        HttpSession session = request.getSession(true);
        ArrayList<String> piclist = readUploadFolderAndWriteFileList(session);
        request.setAttribute("numberOfPics", piclist.size());

        RequestDispatcher view = request.getRequestDispatcher("picturegallery.jsp");
        view.forward(request, response);
        // The elapsed time includes rendering by the forwarded JSP.
        long end = System.currentTimeMillis();
        long time =end -start;
        loggerTiming.info("TIMING\tJSPPictureGallery.doGet()\t"+time+"\t"+session.getId()+"\t"+start+"\t"+end);
        logger.info("<<====== @ PICTUREGALLERY PAGE doGet time="+time);
    }

    /**
     * Synchronized on the servlet instance, so two deletions through it never interleave. The name
     * must contain /upload/, and everything after its first occurrence is the file name, which
     * must end in .JPG, be longer than that suffix and appear in the upload folder listing.
     * Example: .../upload/PICTURE_1.JPG gives PICTURE_1.JPG and base name PICTURE_1, whose own
     * files are PICTURE_1.JPG, PICTURE_1_COMPRESSED.JPG and PICTURE_1_THUMB.JPG.
     */
    private synchronized void deletePicture(String nameOfPicToDelete) {
        logger.info("----> deletePicture(" + nameOfPicToDelete + ")");
        String purePicName = "";
        int delCount = 0;
        /*
         * We will have something like: http://gallery.example/app/upload/PICTURE_1.JPG
         */
        int posOfupload = nameOfPicToDelete.indexOf("/upload/");
        if (posOfupload < 0) {
            throw new RuntimeException("ERROR IN THE FILE NAME TO DELETE - THE FOLDER /upload/ IS EXPECTED IN THE PICTURE NAME - BUT CAN NOT BE FOUND!"); 
        }

        purePicName = nameOfPicToDelete.substring(posOfupload + "/upload/".length(), nameOfPicToDelete.length());
        if (purePicName.endsWith(".JPG")) {
        } else {
            throw new RuntimeException("ERROR IN THE FILE NAME TO DELETE - THE PICTURE NAME SHOULD END WITH .JPG BUT IS [" + purePicName + "]!"); 
        }
        //
        // deleting the picture and the files made of it from the /upload folder
        // and from the picture folder
        //
        // get all files from the pic-dir and from the /upload folder
        //
        ArrayList<String> uploadFileList = readFolder(PropertiesFileReader.getInstance().getProperty("docroot") + "upload");
        // The listing holds bare file names, so a name containing a path separator never matches
        // and is rejected here.
        if (purePicName.length() <= ".JPG".length() || !uploadFileList.contains(purePicName)) {
            throw new RuntimeException("ERROR IN THE FILE NAME TO DELETE - THE PICTURE [" + purePicName + "] CAN NOT BE FOUND IN THE UPLOAD FOLDER!");
        }
        ArrayList<String> picDirFileList = readFolder(PropertiesFileReader.getInstance().getProperty("pic.dir")); 
        //
        // now checking which of the picture's own files are there: the picture, its compressed copy and its thumbnail
        //
        ArrayList<String> uploadFileListContainFN = new ArrayList<String>();
        ArrayList<String> picDirFileListContainFN = new ArrayList<String>();
        // replace removes every .JPG occurrence, not only the suffix, so a name like A.JPG.JPG
        // gives base name A.
        String purePicNameWithoutExt = purePicName.replace(".JPG", "");
        List<String> ownFileNames = Arrays.asList(purePicName, purePicNameWithoutExt + "_COMPRESSED.JPG", purePicNameWithoutExt + "_THUMB.JPG");
        for (int u =0; u < uploadFileList.size(); u++) {
            // Only exact name matches count, so another picture that merely shares the prefix,
            // such as PICTURE_10.JPG next to PICTURE_1, is kept.
            if (ownFileNames.contains(uploadFileList.get(u))) {
                uploadFileListContainFN.add(uploadFileList.get(u));
            }
        }
        for (int p =0; p < picDirFileList.size(); p++) {
            if (ownFileNames.contains(picDirFileList.get(p))) {
                picDirFileListContainFN.add(picDirFileList.get(p));
            }        
        }
        
        // delete all of the picture's own files found here
        //
        // from /upload/ folder
        //
        int totalCount =0;
        totalCount = uploadFileListContainFN.size() + picDirFileListContainFN.size();
        // A count mismatch is only logged; deletion still goes ahead in both folders.
        if (uploadFileListContainFN.size() != picDirFileListContainFN.size()) {
            logger.warn("WARN: WE WANT TO DELETE ["
            +totalCount +"] FILES OF THE PICTURE [" + purePicNameWithoutExt +"] BUT COUNT IS DIFFERENT BETWEEN PIC FOLDER ["+picDirFileListContainFN.size()+"] AND UPLOAD FOLDER ["+
            uploadFileListContainFN.size() + "]. WE EXPECTED SAMe COUNT - BUT WE PROCEED WITH DELETING ALL FILES OF THIS PICTURE IN BOTH LOCATIONS.");
        }
        
        for (int delU = 0; delU < uploadFileListContainFN.size(); delU++) {
            String fileToDelete = PropertiesFileReader.getInstance().getProperty("docroot") + "upload" + File.separator
                    + uploadFileListContainFN.get(delU);
            // delCount rises only when FileHandler reports success, so it can end below
            // totalCount.
            boolean success = FileHandler.deleteFile(fileToDelete);
            if (success) {
                delCount ++;
            }
        }
        //
        // from pic_dir folder
        //
        for (int delP = 0; delP < picDirFileListContainFN.size(); delP++) {
            String fileToDelete = PropertiesFileReader.getInstance().getProperty("pic.dir") + File.separator
                    + picDirFileListContainFN.get(delP);
            boolean success = FileHandler.deleteFile(fileToDelete);
            if (success) {
                delCount ++;
            }
        }
        // Thrown only after every deletion has been attempted, so files already removed stay
        // removed even when this throws.
        if (delCount != totalCount) {
            throw new RuntimeException("ERROR: WE WANTED TO DELETE [" +totalCount + "] FILES BUT WE DELETED ["+delCount+"] FILES!! CHECK FOR THE FILES OF THE PICTURE ["+
                    purePicNameWithoutExt +"] IN IT - THEY ALL NEED TO BE GONE FORM DIR ["+PropertiesFileReader.getInstance().getProperty("docroot") + "upload   "+"] AND DIR ["+PropertiesFileReader.getInstance().getProperty("pic.dir")+"]");
        }
        
        logger.info("<---- deletePicture(" + nameOfPicToDelete + ") delCOunt= "+ delCount);
    }

    /** (non-Javadoc)
     * @see com.jalmefen.sensors.servlets.JSPAbstractTMOR#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
    }

    /**
     * Reads the command parameter.
     * 
     * @param request
     * @return
     */
    private String obtainCommand(HttpServletRequest request) {
        // Returns null when no command is sent, which doGet treats as no command.
        String command = "";
        command = request.getParameter("command");
        logger.info("command " + command);
        return command;
    }

    /**
     * picnameCopressed is read only to be logged; the returned value is picname, or null if it is
     * absent.
     */
    private String obtainPictureID(HttpServletRequest request) {
        String picname = "";
        picname = request.getParameter("picname");
        logger.info("picname " + picname);
        String picnameCopressed = request.getParameter("picnameCopressed");
        logger.info("picnameCopressed " + picnameCopressed);
        return picname;
    }
}
