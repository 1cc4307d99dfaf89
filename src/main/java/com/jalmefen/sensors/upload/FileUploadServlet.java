/*
 * Accepts a multipart picture upload and writes each picture part into the folder named by the
 * pic.dir property. It then takes the last uploaded picture and makes a smaller copy of it, either
 * by re-encoding or by resizing, plus a thumbnail. The original, the smaller copy and the
 * thumbnail are copied into the upload folder under the docroot property. doPost runs the whole
 * flow. whereIsItFrom supplies the iComeFrom parameter, which is kept as a request attribute. Once
 * a multipart request gets past the early check, the result text goes into the message attribute
 * and the request is forwarded to /upload_message.jsp.
 */
package com.jalmefen.sensors.upload;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.sensors.util.JPEG_FileCompressor;
import com.jalmefen.sensors.util.JPEG_Resizer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class FileUploadServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(FileUploadServlet.class);
    /**
     * Read once when the class loads, from the same pic.dir key that doPost reads again on each
     * request.
     */
    private static final String UPLOAD_DIRECTORY = PropertiesFileReader.getInstance().getProperty("pic.dir");

    // upload settings
    private static final int MEMORY_THRESHOLD = 1024 * 1024 * 3; // 3MB
    /**
     * Limit for a single file part; a larger part makes parseRequest throw, and the catch in
     * doPost turns that into the error message.
     */
    private static final int MAX_FILE_SIZE = 1024 * 1024 * 40; // 40MB
    /**
     * Limit for the whole multipart body, so several files together may not exceed 50 MB even if
     * each is under the per-file limit.
     */
    private static final int MAX_REQUEST_SIZE = 1024 * 1024 * 50; // 50MB



    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info(  "======>> @ FileUploadServlet PAGE doPost");
        // This value is the folder that is really used for storing uploads, because it overrides
        // the context-relative path built further down.
        String targetFolder = PropertiesFileReader.getInstance().getProperty("pic.dir");

        // Find out from where it comes
        String reqsource = whereIsItFrom(request);
        // A missing or empty iComeFrom parameter is recorded as "notKnown", so the JSP always
        // finds a value.
        if (reqsource != null && !reqsource.isEmpty()) {
            request.setAttribute("requestSource", reqsource);
        } else {
            request.setAttribute("requestSource", "notKnown");
        }


        // checks if the request actually contains upload file
        if (!ServletFileUpload.isMultipartContent(request)) {
            // if not, we stop here
            PrintWriter writer = response.getWriter();
            // This reply is written straight to the response and the method returns without
            // forwarding to the message page.
            writer.println("Error: Form must has enctype=multipart/form-data.");
            writer.flush();
            return;
        }

        // configures upload settings
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Parts up to 3 MB stay in memory; larger ones are spooled to the JVM temp directory set
        // on the next line.
        factory.setSizeThreshold(MEMORY_THRESHOLD);
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));

        ServletFileUpload upload = new ServletFileUpload(factory);
        upload.setFileSizeMax(MAX_FILE_SIZE);
        upload.setSizeMax(MAX_REQUEST_SIZE);

        // constructs the directory path to store upload file; the configured folder takes precedence
        String uploadPath = getServletContext().getRealPath("") + File.separator + UPLOAD_DIRECTORY;
        uploadPath = targetFolder;

        // creates the directory if it does not exist
        File uploadDir = new File(uploadPath);
        if (!uploadDir.exists()) {
            // mkdir creates only the last path element, so the parent folders of pic.dir must
            // already exist.
            uploadDir.mkdir();
        }

        try {
            // parses the request's content to extract file data
            @SuppressWarnings("unchecked")
            List<FileItem> formItems = upload.parseRequest(request);

            ArrayList<String> fileNameToRememberList = new ArrayList<String>();
            String fileNameToRemember = "";
            if (formItems != null && formItems.size() > 0) {
                // iterates over form's fields
                for (FileItem item : formItems) {
                    // processes only fields that are not form fields
                    if (!item.isFormField()) {
                        // getName drops any directory part the client sent, and uppercasing uses
                        // the English locale so the result does not depend on the server locale,
                        // e.g. "shots/photo.jpg" becomes "PHOTO.JPG".
                        String fileName = new File(item.getName()).getName().toUpperCase(Locale.ENGLISH);
                        if (!FileHandler.isAPictureFile(fileName)) {
                            // The exception is caught at the end of doPost; picture parts written
                            // earlier in this loop stay on disk.
                            throw new RuntimeException("ERROR: THE FILE [" + fileName + "] IS NO PICTURE FILE - IT IS NOT TAKEN");
                        }
                        // Each picture replaces the previous value, so after the loop this holds
                        // the last picture's name, or stays empty if no file part was sent.
                        fileNameToRemember = fileName;
                        fileNameToRememberList.add(fileNameToRemember);

                        String filePath = uploadPath + File.separator + fileName.toUpperCase(Locale.ENGLISH);
                        File storeFile = new File(filePath);

                        // saves the file on disk
                        item.write(storeFile);
                        // A later exception overwrites this message in the catch block.
                        request.setAttribute("message", "Upload has been done successfully!");
                    }
                }
            }

            // Used only in the log line at the end of the try block.
            String contextPath = new File(getServletContext().getRealPath("/")).getName();

            // the last uploaded file is the one processed further
            String source;
            source = uploadPath + File.separator + fileNameToRemember;

            // *************** rename: ALL files UPPERCASE ***************
            for(int i = 0; i < fileNameToRememberList.size(); i++) {
                String filename = fileNameToRememberList.get(i);
                Path toRename = Paths.get(uploadPath + File.separator + filename);
                String newFileName = filename.toUpperCase(Locale.ENGLISH);
                // The names in the list are already uppercase, so newFileName equals filename and
                // the move targets the same name, replacing it in place.
                Path resultt =Files.move(toRename, toRename.resolveSibling(uploadPath + File.separator + newFileName), StandardCopyOption.REPLACE_EXISTING);
                System.out.println(resultt);
            }
            // *************** ende rename: ALL files UPPERCASE **********************

            // *************** compress file *************
            String compressedFileName = "";
            File theNewOne = new File(source);
            if (theNewOne.exists()) {
                double bytes = theNewOne.length();
                // Converts bytes to MiB, e.g. 1,572,864 bytes gives 1.5, which takes the branch
                // for files over 1 MB.
                double megabyte = (bytes) / (1048576);

                if (megabyte > 1) {
                    int w = JPEG_Resizer.readImageWidth(theNewOne);
                    int h = JPEG_Resizer.readImageHight(theNewOne);

                    int goalH = 0;
                    int goalW = 0;
                    float ratio = 0;

                    // Pictures over 1 MB with both sides at most 2048 px are only re-encoded at
                    // quality 0.25; larger dimensions are resized instead.
                    if (w <= 2048 && h <= 2048) {
                        compressedFileName = JPEG_FileCompressor.compress(source, 0.25f);
                    } else {
                        // shorter side becomes 768 pixels, aspect ratio is kept
                        if (w >= h) {
                            // Example: 4000x3000 gives goalH 768, ratio 1.3333 and goalW
                            // round(1024.0) = 1024; a 3000x4000 portrait gives goalW 768 and goalH
                            // 1024.
                            goalH = 1024 - 256;
                            ratio = (float) w / h;
                            goalW = Math.round(goalH * ratio);
                        } else if (h > w) {
                            goalW = 1024 - 256;
                            ratio = (float) h / w;
                            goalH = Math.round(goalW * ratio);
                        }
                        String copmressByResizeFileTargetName = "" + theNewOne;
                        // Strips the extension in any letter case so the suffix can be added, e.g.
                        // /pics/A.JPG becomes /pics/A_COMPRESSED.JPG.
                        copmressByResizeFileTargetName = copmressByResizeFileTargetName.replace(".JPG", "").replace(".Jpg", "").replace(".JPg", "").replace(".jPG", "").replace(".jpG", "").replace(".jPg", "").replace(".JpG", "");
                        copmressByResizeFileTargetName = copmressByResizeFileTargetName + "_COMPRESSED" + ".JPG";
                        compressedFileName = JPEG_Resizer.resizeImage(theNewOne, copmressByResizeFileTargetName, goalW, goalH);
                    }

                } else {
                    // Files of at most 1 MB get the milder quality 0.5.
                    compressedFileName = JPEG_FileCompressor.compress(source, 0.5f);
                }
            } else {
                throw new RuntimeException("ERROR: THE UPLOADED FILE [" +source+"] CAN NOT BE ACCESSED");
            }
            // *************** compress file -ende *******

            String targetFile = PropertiesFileReader.getInstance().getProperty("docroot") + "upload" + File.separator + fileNameToRemember;
            // Only the file name of the path returned by the compressor is kept. The docroot value
            // is joined to "upload" directly, so it must end with a separator.
            String targetFileCompressed = PropertiesFileReader.getInstance().getProperty("docroot") + "upload" + File.separator + new File(compressedFileName).getName();
            FileHandler.copyFile(source, targetFile, FileHandler.IF_EXISTS_APPEND_NUMBER_TO_NAME);
            FileHandler.copyFile(compressedFileName, targetFileCompressed, FileHandler.IF_EXISTS_APPEND_NUMBER_TO_NAME);

            // The thumbnail is made from the stored original, not from the compressed copy.
            String fileTHumb = JPEG_Resizer.resizeImageToThumb(source );
            String targetFileTHumb = PropertiesFileReader.getInstance().getProperty("docroot") + "upload" + File.separator + new File(fileTHumb).getName();
            FileHandler.copyFile(fileTHumb, targetFileTHumb, FileHandler.IF_EXISTS_APPEND_NUMBER_TO_NAME);
            System.out.println("contextPath: "+ contextPath +"\ttargetFile "+ targetFile +"\tsource " +source);
        } catch (Exception ex) {
            // Any failure in parsing, writing, resizing or copying ends here, and only the
            // exception message reaches the page. Files already written are left in place.
            request.setAttribute("message", "There was an error: " + ex.getMessage());
        }
        // redirects client to message page
        getServletContext().getRequestDispatcher("/upload_message.jsp").forward(request, response);

        // Logged after the forward to the JSP has returned.
        logger.info(  "<<====== @ FileUploadServlet PAGE doPost");
    } // doPost()

    /**
     * Returns the raw parameter, which is null when the form did not send it; doPost maps that to
     * "notKnown".
     */
    private String whereIsItFrom(HttpServletRequest request) {
        String iComeFrom = "";
        iComeFrom = request.getParameter("iComeFrom");
        logger.info(  "iComeFrom " + iComeFrom);
        return iComeFrom;
    }

}
