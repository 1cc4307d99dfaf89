package com.jalmefen.sensors.servlets.init;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.businesslogic.JSONFileUpdate;
import com.jalmefen.sensors.businesslogic.PrepareIndexView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPull;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPushEvent;
import com.jalmefen.sensors.filetrigger.FileMonitorSingleton;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Servlet that serves no requests. init() does the quick setup on the container thread, and run()
 * does the slow JSON file creation on a background thread that uses this same instance as its
 * target.
 */
public class InitServlet extends HttpServlet implements Runnable {

	private static Logger                 logger       = Logger.getLogger(InitServlet.class);

	private static final long             serialVersionUID  = 1L;

	// TIMINGLOGGER
	private static final Logger           loggerTiming = Logger.getLogger("timingLogger");
	
	// FTPLOGGERS
	private static Logger loggerFTP = Logger.getLogger("ftpTransferLogger");
	
	Thread initialDataLoader;

	public InitServlet() {
		super();
	
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// intentionally empty

	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// intentionally empty

	}

	/**
	 * SET ALL NEEDED FOLDER PERMISSIONS
	 */
	@Override
	public void init() throws ServletException {

		// TIMING
		long start = System.currentTimeMillis();

		super.init();
		logger.info("======> InitServlet.init()");

		// create some logging samples
		loggingExamples();

		FileMonitorSingleton.getInstance();

		// LOAD IN A SEPARATE TREAD

		initialDataLoader = new Thread(this);
		// The loader starts before the picture copy and the XBEE permission change, so run()
		// overlaps with the rest of init(). Nothing orders run()'s work against those two steps.
		initialDataLoader.setPriority(Thread.MIN_PRIORITY); // so it INITSERVLET
															// does NOT get
															// slow
		initialDataLoader.start();


		// copy all provided picture files to upload folder
		copyPictureFilesToUploadFolder();

		
		// It is important for XBEE dongle to have the current user right to write FILS in XBEE_FILE_UPLOAD_DIRECTORY
		// because otherwise XBEE users are not able to WRITE with java program
		// so we need to change file permissions
		changeFilePermissionsForXBEEUser();
		
		// TIMING
		long end = System.currentTimeMillis();

		// taking the time
		long time = end - start;

		// log to timing file
		loggerTiming.info("TIMING\tMETHOD\tDURATION IN MS\tSESSION ID\tSTART\tEND");
		loggerTiming.info("TIMING\tInitServlet.init()\t" + time);

		// logger FTP EXAPMLE FILE TRANSFER LOGGER LOAD SUCCESSFULLY
		loggerFTP.info("FTP FILE TRANSFER LOGGER LOADED SUCCESSFULLY");
		
		
		logger.info("<====== InitServlet.init()");

	}

	/**
	 * This looging examples shows the loger output where it als no doing much
	 * else
	 */
	protected void loggingExamples() {
		logger.info("----> InitServlet.loggingExamples()");
		// The debug line below appears only when the configured log level allows DEBUG.
		logger.info("SOME LOG4J LOGGING LEVEL TEST FOR PRESENTATION - WE TEST FATAL, ERROR, WARN, INFO, DEBUG");
		// log4j logging of our examples
		logger.fatal("LOG4J *FATAL* ERROR WARN INFO DEBUG LEVEL");
		logger.error("LOG4J FATAL *ERROR* WARN INFO DEBUG LEVEL");
		logger.warn("LOG4J FATAL ERROR *WARN* INFO DEBUG LEVEL");
		logger.info("LOG4J FATAL ERROR WARN *INFO* DEBUG LEVEL");
		logger.debug("LOG4J FATAL ERROR WARN INFO *DEBUG* LEVEL");
		logger.info("<---- InitServlet.loggingExamples()");
	
	}

	/**
	 * THE FOLDER CONFIGURED IN PROPERTY pic.dir HOLDS THE PROVIDED PICTURE FILES
	 * THEY ARE COPIED IN UPLOAD FOLDER SO THEY ARE ACCESEABLE FOR WEBCLIENT
	 * 
	 */
	private void copyPictureFilesToUploadFolder() {

		// the source folder to copy from
		String sourceFolder = PropertiesFileReader.getInstance().getProperty("pic.dir");

		// pic.dir must name a readable directory. Otherwise listFiles() returns null and the loop
		// throws NullPointerException out of init().
		File[] files = new File(sourceFolder).listFiles();
		int count = 0;

		for (File file : files) {
			// exclude directories
			if (file.isFile()) {
				if (FileHandler.isAPictureFile(file.getName())) {
					count++;
					// picture files are copied to upload folder
					String filename = file.getName();
					// configured upload folder
					String targetFile = PropertiesFileReader.getInstance().getProperty(
							"docroot") + "upload" + File.separator + filename;
					FileHandler.copyFile(file.getAbsolutePath(), targetFile);
					logger.info("FILE COUNT ["+count+"]\tCOPY FILE [" + filename + "] FROM ["
							+ sourceFolder + "] TO ["
							+ PropertiesFileReader.getInstance().getProperty("docroot") + "upload" + "]");
				}
			}
		}

	}

	
	/**
	 * It is important for XBEE dongle to have the current user right to write FILS in XBEE_FILE_UPLOAD_DIRECTORY
	 * because otherwise XBEE users are not able to WRITE with java program
	 * so we need to change file permissions using java
	 * we change the permissions FOR THE GROUP OF THE FILE
	 */
	private void changeFilePermissionsForXBEEUser() {
		
		logger.info("----> changeFilePermissionsForXBEEUser()");
		
		String fileseperator = System.getProperty("file.separator");
		
		// permissions are only changed under LINUX, not under WINDOWS
		if(fileseperator.contains("\\")) {
			logger.info("we run under WINDOWS - FilePermissions are not changed for XBEE user");
		} else {
			
			// under LINUX - so change FilePermissions vor XBEE user access
			logger.info("we run under LINUX - so change FilePermissions vor XBEE user access");
			// holds reference to current file 
			File file = null;
			// msg_command.json / msg_event.json
			String[] filename = new String[] { "msg_command.json", "msg_event.json"};
			// the folder holding these files
			String docroot = PropertiesFileReader.getInstance().getProperty("docroot");
			
			for(int i=0; i< filename.length;i++) {
				
				// holding reference to file
				file = new File(docroot + filename[i]);
				
				
				// setPosixFilePermissions replaces the whole permission set. The result is
				// rw-rw-r-- (664), which gives the file's group the write access.
				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
				
				// give user read permission
				perms.add(PosixFilePermission.OWNER_READ);
				
				// give user write permission
				perms.add(PosixFilePermission.OWNER_WRITE);
				
				// give GROUP READ PERMISSION
				perms.add(PosixFilePermission.GROUP_READ);
				
				// give GROUP WRITE PERMISSION
				perms.add(PosixFilePermission.GROUP_WRITE);
				
				// give OTHERS READ PERMISSION
				perms.add(PosixFilePermission.OTHERS_READ);
				
				// CHANGE FILE PERMISSION - AS LISTED ABOVE
				try {
					// A missing file raises an IOException, which is logged, and the next file is
					// still handled.
					Files.setPosixFilePermissions(file.toPath(), perms);
				} catch(IOException e) {
					logger.error("ERROR: IOException while CHANGING PERMISSIONS OF [" + filename[i] + "] FILE IN [" + docroot + "] - DO IT MANUALLY",e);
					e.printStackTrace();
				}
				
			}
			
		}
		
		logger.info("<---- changeFilePermissionsForXBEEUser()");
		
	}
	
	
	/**
	 * When not running with '/' as file separator, copies the deployed
	 * SENSORS_PRESENTATION folder (from property wtp.deploy) into docroot
	 */
	private void runningunderEclipse() {
		
		// our / - default for file seperater
		if(!File.separator.equalsIgnoreCase("/")) {
			// is a win
			String deployFoldr = System.getProperty("wtp.deploy");
			if(deployFoldr == null) {
				// Only reached when the separator is not "/". The system property wtp.deploy must
				// then be set.
				throw new RuntimeException("ERROR: WE ARE SUPPOSED TO RUN ON WINDOWS BUT HAVe NO DEPLOY FOLDER IN PROPERTY wtp.deploy");
			}
			
			String srcDir = deployFoldr+File.separator+"SENSORS_PRESENTATION";
			String destDir = PropertiesFileReader.getInstance().getProperty("docroot");
			
			// Deployed folder must be exists
			if(testIsDirecotry(srcDir)) {
				
			} else {
				// invalid property wtp.deploy - not a directory
				throw new RuntimeException("ERROR: ["+srcDir+"] IS NOT A DIRECTORY - CHECK PROPERTY wtp.deploy PLUS SENSORS_PRESENTATION (ECLIPSE PROJECt NAME)");
			}
			
			
			// docroot must be exists
			if(testIsDirecotry(destDir)) {

			} else {
				// invalid property docroot - not a directory
				throw new RuntimeException("ERROR: ["+destDir+"] IS NOT A DIRECTORY - CHECK PROPERTY wtp.deploy");
			}
			
			// Both paths were checked to be directories above. copyDirectory merges into docroot
			// and overwrites files of the same name. A copy failure is only logged.
			try {
				FileUtils.copyDirectory(new File(srcDir), new File(destDir));
			} catch (IOException e) {
				logger.error("ERROR: TRYING TO COPY from docroot ["+srcDir+"] TO ["+destDir+"] BUT SOMETHING WENT WRONG - THIS ERROR SHOULD OLNY APPEAR ON WIN EVIRONMENT!!!");
				e.printStackTrace();
			}
			
		}
		
	}
	
	
	/**
	 * tests if it is a folder, if its a file it will give false
	 * 
	 * @param dir
	 * @return
	 */
	private boolean testIsDirecotry(String dir) {
		boolean retval = false;
		
		File isDir = new File(dir);
		if(isDir.isDirectory()) {
			retval = true;
		} else {
			retval = false;
		}
		
		return retval;
	}
	
	
	/**
	 * change filesystem permission because we are not able to write files without
	 * because windows is having problems with this piece of java code we change
	 * this only for linux users
	 */
	private void changeFileSystemPermissions() {
		logger.info("----> InitServlet.changeFileSystemPermissions()");

		// '\' means WINDOWS, '/' means UNIX
		if("\\".equals(System.getProperty("file.separator"))) {
			logger.info("RUNNING ON WINDOWS SYSTEM - NO PERMISSIONS CHANGED");
		} else if("/".equals(System.getProperty("file.separator"))) {
			logger.info("RUNNING ON UNIX SYSTEM - NEED TO GIVE GROUP WRITE RIGHTS TOO..");
			String docRoot = PropertiesFileReader.getInstance().getProperty("docroot");
			File file = new File(docRoot);
			// This throw runs on the loader thread, so it stops all the JSON preloading in run().
			if (!file.isDirectory()) {
				throw new RuntimeException("ERROR: file [" + file + "] should be directory but is file");
			}
			logger.info("CHANGE FILEPERMISSIONS ON [" + file + "]");
			// The result is rwxrwxr-- (774) on the docroot directory itself only. Group execute is
			// needed to enter the directory, and files inside keep their own modes.
			Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
			// add permissions
			// owner
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			// group
			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_WRITE);
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			// everyone
			perms.add(PosixFilePermission.OTHERS_READ);
			try {
				Files.setPosixFilePermissions(Paths.get(docRoot), perms);
				logger.info("FILEPERMISSIONS ON ["+ file + "] CHANGED");
			} catch (IOException e) {
				logger.error("ERROR: EXCEPTION OCCURED WHILE CHANGING FILEPERMISSIONS ON [" +  file +"]");
				e.printStackTrace();
				logger.error(e);
			}
		} else {
			logger.info("RUNNING ON ... ? ["+ System.getProperty("file.separator")+"]");
		}

		logger.info("<---- InitServlet.changeFileSystemPermissions()");

	}

	/**
	 * preload the json files to display for intervals
	 * for this we need any data in the database 
	 */
	private void preloadPullBrickJsonFiles() {
		logger.info("----> InitServlet.preloadPullBrickJsonFiles()");
		
		// accepted VALUES for property preloadpullbrickjsonfiles
		// YES 
		// NO
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		// The match is case-insensitive. If the property is missing, equalsIgnoreCase throws
		// NullPointerException. Any value other than YES or NO throws, and that ends run().
		if(preload.equalsIgnoreCase("YES")) {
			logger.debug("yes - preload Pull BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bl = bf.findAllPullBricks();
			// iterate all pull bricks
			Iterator<BricksDataObject> bl_it = bl.iterator();
			while(bl_it.hasNext()) {
				BricksDataObject bdo = bl_it.next();
				
				CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
				String jsonfilename = "data_" + new IDGenerator().comformIDToJS(bdo.getUniqueId()) + ".json";
				logger.debug("creating json file ["+jsonfilename+"] ");
				pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
				
			}
			
		} else if(preload.equalsIgnoreCase("NO")) {
			logger.debug("no we do not preloadPullBrickJsonFiles()");
		} else {
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value ["+preload+"] but only YES | NO is accepted");
		}
		
		logger.info("<---- InitServlet.preloadPullBrickJsonFiles()");
	}
	
	/**
	 * this method will create one min/max/avg json file for every PUSH brick
	 */
	private void preloadPushBrickJsonFiles() {
		logger.info("----> InitServlet.preloadPushBrickJsonFiles()");
		
		// accepted VALUES for property preloadpullbrickjsonfiles
		// YES 
		// NO
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		if(preload.equalsIgnoreCase("YES")) {
			logger.debug("yes - preload Push BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bl = bf.findAllPushBricks();
			// iterate all push bricks
			Iterator<BricksDataObject> bl_it = bl.iterator();
			while(bl_it.hasNext()) {
				BricksDataObject bdo = bl_it.next();
				
				CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
				// The file name follows the same "data_<id>.json" pattern as for pull bricks.
				String jsonfilename = "data_" + new IDGenerator().comformIDToJS(bdo.getUniqueId()) + ".json";
				logger.debug("creating json file ["+jsonfilename+"] ");
				pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
				
			}
			
		} else if(preload.equalsIgnoreCase("NO")) {
			logger.debug("no we do not preloadPushBrickJsonFiles()");
		} else {
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value ["+preload+"] but only YES | NO is accepted");
		}
		
		logger.info("<---- InitServlet.preloadPushBrickJsonFiles()");
	}
	
	
	/**
	 * this method will create one 2 hours window json file for every active PUSH brick,
	 * digital or analog
	 * - we only create JsonFiles if there are values
	 */
	private void preloadPushBrickJsonFilesShortView() {
		logger.info("----> InitServlet.preloadPushBrickJsonFilesShortView()");
		
		// accepted VALUES for property preloadpullbrickjsonfiles
		// YES 
		// NO
		String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
		if(preload.equalsIgnoreCase("YES")) {
			logger.debug("yes - preload Push BrickJsonFiles()");
			BricksFacade bf = new BricksFacade();
			List<BricksDataObject> bl = bf.findAllPushBricks();
			// iterate all push bricks
			Iterator<BricksDataObject> bl_it = bl.iterator();
			BricksValueFacade bvf = new BricksValueFacade();
			while(bl_it.hasNext()) {
				BricksDataObject bdo = bl_it.next();
				
				// Bricks with no stored values are skipped and get no file.
				long count = bvf.countBrickValueByBrickUniqueID(bdo.getUniqueId());
				if(count>0) {
					// only when we have values do we set up a json file to show the data on webrowser
					
					// active digital brick (type "01")
					if(bdo.getStatus()==1 && bdo.getBricktype().equals("01")) {
						CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
						pushit.create2HoursWindowPushDigitalDataJsonFile(bdo);
						
					// active analog brick	
					} else if(bdo.getStatus()==1 && !bdo.getBricktype().equals("01")) {	
						CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
						pushit.create2HoursWindowPushDataJsonFile(bdo);
					
					// status 0 or -1: no json file
					} else if(bdo.getStatus()==0 || bdo.getStatus()==-1) {
						// such bricks are not displayed, so no JSON file is created
					} else {
						// Any status other than 1, 0 or -1 lands here. It aborts the remaining
						// bricks and the rest of run().
						throw new RuntimeException("ERROR: BRICK ["+bdo+"] TYPE IS PUSH AND ACTIVE - BUT IT MUST BE EITHER ANALOG OR DIGITAL");
					}
				}
				
			}
			
		} else if(preload.equalsIgnoreCase("NO")) {
			logger.debug("no we do not preloadPushBrickJsonFiles()");
		} else {
			throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value ["+preload+"] but only YES | NO is accepted");
		}
		
		logger.info("<---- InitServlet.preloadPushBrickJsonFilesShortView()");
	}
	
	
	
	/**
	 * INITIAL STARTUP THREAD FOR VERRY SLOW TASKS - i.e. we do file creatoin for JSON VERRY SLOW 
	 */
	@Override
	public void run() {

		// TIMING 
		long startime = System.currentTimeMillis();
		logger.info("=========================> InitServlet.run()");

		// we can not not just give permissions to write - we need to
		// change file permissions when we are on liunx otherwise writing might
		// not work
		changeFileSystemPermissions();
		
		// Order matters here: the docroot permissions are set first so the JSON files below can be
		// written. Any RuntimeException from a step ends this thread and skips every later step,
		// including the index view and the counter file. init() is not affected.
		preloadPullBrickJsonFiles();
		
		preloadPushBrickJsonFiles();
		
		// shortenes version
		preloadPushBrickJsonFilesShortView();
		
		
		// CREATE INDEX VIEW
		new PrepareIndexView();
		
		
		// update the index counter JSON file
		JSONFileUpdate counterfile = new JSONFileUpdate();
		counterfile.updateIndexCounterJSONFile();
		
		// TIMING
		long endtime = System.currentTimeMillis();
		// Example: 12345 ms gives 12.345 s. DECIMAL32 keeps 7 significant digits, so 123456789 ms
		// is logged as 123456.8 s.
		BigDecimal timeDiffMS = new BigDecimal(endtime-startime);
		// divide by thousend to get sub seconds
		BigDecimal timeDiffS = timeDiffMS.divide(new BigDecimal(1000), MathContext.DECIMAL32);
		
		logger.info("DURATION ="+timeDiffS+" s");
		
		
		
		logger.info("<========================= InitServlet.run()");
	}

}
