package com.jalmefen.sensors.servlets.manage;

import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.sensors.businesslogic.CalibrationCurveCalculator;
import com.jalmefen.sensors.businesslogic.PrepareBricksView;
import com.jalmefen.sensors.businesslogic.PrepareCalibrateView;
import com.jalmefen.sensors.businesslogic.PrepareCalibrationManagerView;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.servlets.JSPAbstractTMOR;
import com.jalmefen.sensors.util.FileHandler;
import com.jalmefen.sensors.validator.InputValidator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationDataObjectForDispl;
import com.jalmefen.util.global.dto.CalibrationHistogramDataObject;
import com.jalmefen.util.global.dto.CalibrationHistogramWrapperDataObject;
import com.jalmefen.util.global.dto.CalibrationReferenceObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;
import com.jalmefen.util.global.dto.HelperCalibrationDetailBrickIDCalibrationID;
import com.jalmefen.util.global.dto.JSPPictureNameDataObject;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet handling the calibration overview page.
 */
public class JSPCalibrationManager extends JSPAbstractTMOR {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(JSPCalibrationManager.class);

	public JSPCalibrationManager(){

	}
	
	private void addNewlyAddedBrickstToList(ArrayList<BricksDataObjectSelected> allBricksForSelection) {

		PrepareBricksView pbv = new PrepareBricksView();
		ArrayList<BricksDataObject> allbricks = (ArrayList<BricksDataObject>)pbv.listAllSensorsOfType("TEMPERATURE");
		
		// if the bricks differ - bricks have been added to, changed in or removed from the DB, even with the same count!!!
		if(!allBricksForSelection.equals(allbricks)) {
			
			// add the bricks of the DB that are not in the local check list yet and update the changed ones!!!
			{
				
				// dont mock around with allbricksselected but change eqals method if needed
				for(int dbCount = 0; dbCount < allbricks.size(); dbCount++) {
					
					// get the db object to check whether it is in the local list
					BricksDataObject bdoDB = allbricks.get(dbCount);
					
					boolean found = false;
					
					// this will spin upt to the current local cache size - if the object is nto found it will pop out here anyhow and we will have no issu there
					for(int lo = 0; lo < allBricksForSelection.size(); lo++) {
						
						BricksDataObjectSelected bdoLo = allBricksForSelection.get(lo);
						
						if(bdoLo.getUniqueId().equals(bdoDB.getUniqueId())) {
							
							// Bricks are matched by technical unique id. An existing entry is
							// updated in place with copy instead of being replaced, so the same
							// object stays in the list.
							boolean isQeual = bdoLo.equals(bdoDB);
							if(!isQeual) {
								// copy all vallues from DB - and set them ot the local datqa obejct - thus updating the DB data here locally
								bdoLo.copy(bdoDB);
							}
							
							found = true;
							break;
						}
					}
					
					if(!found) {
						// this is a new element in the DB that is not in the local list - so we need to add it here to the local cache and merge both datas!!!
						BricksDataObjectSelected newEle = new BricksDataObjectSelected(bdoDB);
						allBricksForSelection.add(newEle);
					}
				}
			}
			// more bricks left in the local check list than in the DB - drop the ones gone from the DB!!!
			if(allbricks.size() < allBricksForSelection.size()) {
				
				
				for(int j = 0; j < allBricksForSelection.size(); j++) {
					
					BricksDataObjectSelected jEle = allBricksForSelection.get(j);
					
					boolean found = false;
					
					for(int k = 0; k < allbricks.size(); k++) {
						
						BricksDataObject kEle = allbricks.get(k);
						
						if(kEle.getUniqueId().equals(jEle.getUniqueId())) {
							//there is still such an element in the DB  - so all is ok
							found = true;
							break;
						}
					}
					
					// Removing shifts all later entries down by one, so j is stepped back after a
					// removal. Without that, the entry that moved into slot j would be skipped:
					// removing index 2 of 5 moves the old index 3 to 2.
					if(!found) {
						//the element jelem has been deleted in the DB - so it needs to be trashed here in the local cache ( also as its not sstill there we dont need to merge here as we need to drop this element from the local cache!!)
						boolean successDelete = allBricksForSelection.remove(jEle);
						
						if(!successDelete) {
							throw new RuntimeException("ERROR: WANTED TO UPDATE allBricksForSelection ARRAY - BUT CANT DELETE ["+jEle+"] FROm IT - ITS NOT IN THE DB ANYMORE - SO IT NEEDS TO BE REMOVED FROm CALIBRATION CHOICE!!! THIS FAILED");
						}
						
						// the next element moved to index j - check it too
						j--;
					}
				}
			}
		}
	}
	
	@Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	logger.info("======>> @ CALIBRATE PAGE doGet");
    	long start = System.currentTimeMillis();
        
        /*
		 * >>>> COMMON SESSION HANDLING!!! <<<<
		 */
		super.doGet(request, response);
		
		HttpSession session = request.getSession(true);
		if(session.getAttribute("JSPCalibrationManager.allBricksForSelection") == null) {
			session.setAttribute("JSPCalibrationManager.allBricksForSelection", new ArrayList<BricksDataObjectSelected>());
			session.setAttribute("JSPCalibrationManager.cdo", new CalibrationDataObject());
		}
		
		// super.doGet has already done the common session handling. A ShowCalibrationDetails
		// command adds the detail view on top of the normal overview, which is still built below.
		String command = request.getParameter("command");
		if((command != null) && (command.equals("ShowCalibrationDetails")) ) {
			
			showCalibrationDetails(request);
			
			request.setAttribute("OutSideMethod","1");
			prepareCalibrationDetailView(request);
			
		}
		
		readUploadFolderAndWriteFileList(request);
		
		/*
		 * ====>> reads all TEMPERATURE SENSORS
		 * 
		 * MIGHT HAVE CHANGED IN DB
		 * 
		 */
		addNewlyAddedBrickstToList((ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPCalibrationManager.allBricksForSelection"));
		
		// Builds the overview list in the session. A calibration whose reference brick cannot be
		// found throws DataInconsistentRuntimeException, and the page is not shown.
		showAllCalibrations(request);
		
		////// TODO THIS
		// command sendUpdateCalibrationWorkinProgressCharts --> will call PrepareCalibrateView.createJSONFiles(allBricksForSelection);
		
		resetErrorMsgs(request);
		
		
		request.getRequestDispatcher("calibration_manager.jsp").forward(request, response);
		long end = System.currentTimeMillis();
		long time = end - start;
		logger.info("<<====== @ CALIBRATE PAGE doGet time="+time);
	}

	public void prepareCalibrationDetailView(HttpServletRequest request) {
	
		ArrayList<String> jsfilenames = new ArrayList<String>();
		ArrayList<HelperCalibrationDetailBrickIDCalibrationID> jspChartIncludes = new ArrayList<HelperCalibrationDetailBrickIDCalibrationID>();
		
		// ADD INFO FOR SHOWING THE FREQUENCY HISTOGRAMS INCLUDED INTO PAGE!!!
		ArrayList<CalibrationHistogramWrapperDataObject> frequencyHistograms = new ArrayList<CalibrationHistogramWrapperDataObject>();
		

		CalibrationFacade cf = new CalibrationFacade();

		// calibrationUID is passed on unchecked here. In doGet, showCalibrationDetails runs first
		// and throws when it is null or empty.
		String calibrationIDFromPage = request.getParameter("calibrationUID");
		
		/*
		 * We first get all bricks for ONE calibration and then read out all timeline data for all bricks involved!!!
		 */
		CalibrationDataBag cBag = cf.findCalibrationByUniqueIdReturnBag(calibrationIDFromPage); 
		
		// The curve is built once from the whole bag. All histograms are built in a first pass, so
		// frequencyHistograms is complete before any brick's chart is prepared in the second pass,
		// which receives the full list every time.
		CalibrationCurveCalculator curve = new CalibrationCurveCalculator(cBag);

		/*
		 * -----> transfer histograms from the values and add them to the HELPER ONCE for all bricks!!
		 */
		for(int i = 0; i < cBag.getBricks().size(); i++ ) {
			
			String brickId = cBag.getBricks().get(i).getUniqueId();
			
			ArrayList<CalibrationHistogramDataObject> histoForThisBrick = curve.buildDataStructureForBrickHistogram(brickId); 
					
			for(int hh = 0; hh < histoForThisBrick.size(); hh++) {
				System.out.println("["+hh+"]\t "+histoForThisBrick.get(hh));
			}
			
			frequencyHistograms.add(new CalibrationHistogramWrapperDataObject(brickId,histoForThisBrick,brickId));
		}
		
		
		
		// Second pass, one chart per brick in bag order. The index i and the shared jsfilenames
		// list go to prepareMotherCalibrationChartForBrick, and jsfilenames is published as a
		// request attribute after the loop.
		for(int i = 0; i < cBag.getBricks().size(); i++ ) {
			
			String brickId = cBag.getBricks().get(i).getUniqueId();
			
			ArrayList<CalibrationHistogramDataObject> histoForThisBrick = curve.buildDataStructureForBrickHistogram(brickId); 
					
			for(int hh = 0; hh < histoForThisBrick.size(); hh++) {
				System.out.println("["+hh+"]\t "+histoForThisBrick.get(hh));
			}

			
			/*
			 * ================>>>>>>>>>>>>>>>>>> building the macro cycle correction curve dataset here!!!!
			 */
			
			/*
			 * create here the datastruct to pass us to the custom_calibration_template_zoom_corrections.js into the jsp so that the template can fill the div "correctioncurves" with appropriate chart
			 */
			ArrayList<CalibrationReferenceObject> aCurve = curve.buildDataStructureForBrick(brickId);
			
			/*
			 * ============>>>> all_your_sensor_data_mother_row_defs_for_history_correction.js <<=====
			 */
			Iterator<CalibrationReferenceObject> aCurve_it = aCurve.iterator();
			// Every point gets its correction values and the brick id here, before aCurve is
			// handed to calcRSquare_HISTO_ForBrick and to the chart preparation below.
			while(aCurve_it.hasNext()) {
				
				
				CalibrationReferenceObject cu = aCurve_it.next();
				
				// stores all correctionsdata for one point from coordinates X and Y - and db object
				cu.calculateCorrectionValues();
				cu.setBrickUID(brickId); 

				System.out.println(cu);
			}
			
			/*
			 * ================<<<<<<<<<<<<<<<<<< building the macro cycle correction curve dataset here!!!!
			 */
			
			//BRIKC HISTOGRAM CALCULATION!!!
			BigDecimal r2Histo =  curve.calcRSquare_HISTO_ForBrick(aCurve);
			
			
			PrepareCalibrationManagerView pcmView = new PrepareCalibrationManagerView();

			
			
			// ===> this is the overview which bricks are ready - with some details and the calibration
			HelperCalibrationDetailBrickIDCalibrationID helper = new HelperCalibrationDetailBrickIDCalibrationID(cBag.getBricks().get(i),cBag.getCalibration());

			helper.setBrickLabel(cBag.getBricks().get(i).getUserdescription());
			helper.setBrickUniqueId(cBag.getBricks().get(i).getBrickuniqueid());
			helper.setBrickUserDescription(cBag.getBricks().get(i).getUserdescription());
			
			jspChartIncludes.add(helper);
			
			//TIME SERIES FORM THE CHART!!!!
			BigDecimal r2Time = curve.calcR_TIME_SERIES_ForBrick(brickId);
			ArrayList<CalibrationValueDataObject> timeLineData = pcmView.findAllCalibrationValuesByBrick(cBag.getBricks().get(i),cBag);
		
			
			// ========> THIS CAN NTO BE MOVED UP AS IT TAKES ARE MOST ALL OF THE VALUES OF ALL BRICKS AND PRINTS THEM OUT INTO ONE LARGE CHART
			pcmView.prepareMotherCalibrationChartForBrick(i,cBag, aCurve,timeLineData, jsfilenames,r2Time,r2Histo,frequencyHistograms);
		}

		
		request.setAttribute("jsfilenames",jsfilenames);
		request.setAttribute("brickCalibraionIDHelper",jspChartIncludes);
		
	}

	private void showAllCalibrations(HttpServletRequest request) {
		
		CalibrationFacade cf = new CalibrationFacade();
		
		ArrayList<CalibrationDataBag> cdbList = cf.findAllCalibrations();
		
		ArrayList<CalibrationDataObject> cdoList = cf.manipulateDataBags(cdbList);
		
		ArrayList<CalibrationDataObjectForDispl> cdoListForDispl = new ArrayList<CalibrationDataObjectForDispl>();
		
		for(int i = 0; i < cdoList.size(); i++) {
			
			
			CalibrationDataObjectForDispl displ = new CalibrationDataObjectForDispl(cdoList.get(i));
			
			for(int j = 0; j < cdbList.size(); j++) {
				
				// Each display object is paired with its bag by calibration unique id. Only paired
				// objects reach cdoListForDispl, and the break stops after the first pair.
				CalibrationDataBag bag = cdbList.get(j);
				
				// for extra data display on page!!!
				if(bag.getCalibration().getUniqueId().equals(displ.getUniqueId())) {
				
					long calibrationTotalDataCount = cf.countCalibrationValuesByCalibrationBag(bag); 
					displ.setCalibrationTotalDataCount(calibrationTotalDataCount);
					
					// get the bricks unique id to show it on the page!!
					// the reference is set all the time ASIS!!! average and median are kept - and bricks technical db obj IDs are stored for the reference!!!!
					boolean foundBrickIdNameForRef = false;
					// The reference holds either the keyword average or median, or the technical
					// id of one brick in this calibration, which is shown by its brick unique id.
					if((displ.getReference().equals("average")) || displ.getReference().equals("median")) {
						// we deal with average or median - no further action needed for that - the average and median names hold the instructions.. thus all ok so far!!!
						foundBrickIdNameForRef = true;
					} else {
								
						for(int ij = 0; ij < bag.getBricks().size(); ij++) {
							
							BricksDataObject theBrickInThisCalib = bag.getBricks().get(ij);
							// then set the reference sensor name FOR DISPLAY!!!
							if(theBrickInThisCalib.getUniqueId().equals(displ.getReference())) {
								
								displ.setReferenceSensorName(theBrickInThisCalib.getBrickuniqueid());
								foundBrickIdNameForRef = true;
								break;
							} 
						}
					}
					
					if(!foundBrickIdNameForRef) {
						throw new DataInconsistentRuntimeException("ERROR: CAN NOT FIND THE BRICK ID FOR THE BRICK WITH THE TECHNICAL DB KEY ["+displ.getReference()+"]");
					}
					
					
					BigDecimal maxValue = cf.findMaxCalibrationValueByCalibrationID(bag.getCalibration().getUniqueId());

					BigDecimal minValue = cf.findMinCalibrationValueByCalibrationID(bag.getCalibration().getUniqueId());
					
					// display related info on MIN and MAX!!
					displ.setMaxValue(maxValue);
					displ.setMinValue(minValue);
					
					cdoListForDispl.add(displ);
					
					break;
				}
			}
		}

		// getSession(true) creates a session if none exists, so the list is always stored.
		HttpSession session = request.getSession(true);
		session.setAttribute("allCalibrationsList", cdoListForDispl);
	}
	
	/**
	 * Looks the reference up by brick unique id among selected bricks only. A reference brick that
	 * is not ticked, or not found at all, throws a RuntimeException and aborts the request.
	 */
	private BricksDataObjectSelected findWithinSelectedBricks(String brickUniqueID, ArrayList<BricksDataObjectSelected> allBricksForSelection) {
		
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		
		BricksDataObjectSelected retVal = null;
		
		for(int j = 0; j < allBricksForSelection.size(); j++) {
			
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			
			if(bdos.getSelected()) {
				selectedBricks.add(bdos);
			}
		}
		
		for(int j = 0; j < selectedBricks.size(); j++) {
			
			BricksDataObjectSelected bdos = selectedBricks.get(j);
			
			if(bdos.getBrickuniqueid().equals(brickUniqueID)) {
				retVal = bdos;
				break;
			}
		}
		
		if(retVal == null) {
			throw new RuntimeException("ERROR: NO BRICK WITH BRUCKUNIQUEID ["+brickUniqueID+"] WAS FOUND IN LIST");
		}
		
		return retVal;
	}
	
	/**
	 * Reference lookup used once a calibration has been created or loaded. It tries the brick
	 * unique id first and then the technical id. A stored reference is compared against technical
	 * ids (see showAllCalibrations), while a reference taken from the step 4 dropdown is matched
	 * by brick unique id. Only selected bricks are searched, and no match throws.
	 */
	private BricksDataObjectSelected findWithinSelectedBricksForIDTHenBricksUniqueId(String brickUniqueID, ArrayList<BricksDataObjectSelected> allBricksForSelection) {
		
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		
		BricksDataObjectSelected retVal = null;
		
		for(int j = 0; j < allBricksForSelection.size(); j++) {
			
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			
			if(bdos.getSelected()) {
				selectedBricks.add(bdos);
			}
		}
		
		// FIRST we try to find it via the brick unique id
		for(int j = 0; j < selectedBricks.size(); j++) {
			
			BricksDataObjectSelected bdos = selectedBricks.get(j);
			
			if(bdos.getBrickuniqueid().equals(brickUniqueID)) {
				retVal = bdos;
				break;
			}
		}
		
		if(retVal == null) {
			// NOT FOUND VIA THE BRICK UNIQUE ID - SEARCH IN THE TECHNICAL IDS THEN!!!
			for(int j = 0; j < selectedBricks.size(); j++) {
				
				BricksDataObjectSelected bdos = selectedBricks.get(j);
				
				if(bdos.getUniqueId().equals(brickUniqueID)) {
					retVal = bdos;
					break;
				}
			}
		}
		
		// ABSOLUTELY SHOUDLKNT BE THE CASE - AS  BRICKUNIQUE ID MUST BE FOUND IN SELECTED BRICKS SHOWING A CALIBRATION!!!
		if(retVal == null) {
			throw new RuntimeException("ERROR: SEARCHED FOR BricksUniqueID and then for the technical ID within the selected Bricks but can not Find anything with ID ["+brickUniqueID+"]");
		}
		
		return retVal;
	}
	
	
	private ArrayList<BricksDataObjectSelected> condenseSelectedBricks(ArrayList<BricksDataObjectSelected> allBricksForSelection) {
		
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		
		for(int j = 0; j < allBricksForSelection.size(); j++) {
			
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			
			if(bdos.getSelected()) {
				selectedBricks.add(bdos);
			}
		}
		
		return selectedBricks;
	}
	
	/**
	 * Returns new BricksDataObject objects built from the selected wrappers, for the
	 * measured-values list on the page.
	 */
	private ArrayList<BricksDataObject> returnSelectedBricksAsBricks(ArrayList<BricksDataObjectSelected> allBricksForSelection) {
		
		ArrayList<BricksDataObject> selected = new ArrayList<BricksDataObject>();
		
		for(int k = 0; k < allBricksForSelection.size(); k++) {
			
			BricksDataObjectSelected bs = allBricksForSelection.get(k);
			
			if(bs.isSelected()) {
				selected.add(new BricksDataObject(bs));
			}
		}
		
		return selected;
	}
	
	
	/**
	 * Same filtering as condenseSelectedBricks(), and it also publishes the selected bricks as
	 * brickssensorlistselected for the page.
	 */
	private ArrayList<BricksDataObjectSelected> condenseSelectedBricks(HttpServletRequest request) {
		
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrationManager.allBricksForSelection");
		ArrayList<BricksDataObjectSelected> selectedBricks = new ArrayList<BricksDataObjectSelected>();
		
		
		for(int j = 0; j < allBricksForSelection.size(); j++) {
			
			BricksDataObjectSelected bdos = allBricksForSelection.get(j);
			
			if(bdos.getSelected()) {
				selectedBricks.add(bdos);
			}
		}
		
		request.setAttribute("brickssensorlistselected", selectedBricks);
		
		return selectedBricks;
	}
	
	
	
	/**
	 * The timestamp is set on cdo only when absent, so repeated calls within one flow show the
	 * same value; gotoStep4 always sets a fresh one. The pattern always yields 23 characters, down
	 * to milliseconds.
	 */
	private String calculateUsedTimeStamp(CalibrationDataObject cdo) {
		Timestamp thistimestamp = cdo.getCreatedtimestamp();
		
		// No Time Stamp SET YET!!
		if(thistimestamp == null) {
			cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
			thistimestamp = cdo.getCreatedtimestamp();
		}
		
		SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
        return dt1.format(thistimestamp);
	}

	
	
	private String showStep4ReviewReadyForStartProcess(HttpServletRequest request) {
		
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrationManager.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrationManager.cdo");
		String step = request.getParameter("processStep");
		if((step != null) && !step.isEmpty()) {
			
			 if(step.equals("4DisplaySelectionToStartConfirm")) {
 
				request.setAttribute("userFlowStep1","0");
	 			request.setAttribute("userFlowStep2","0");
	 			request.setAttribute("userFlowStep3","0");
	 			request.setAttribute("userFlowStep4","1");
	 			
	 			// Appending "" turns a null field into the text "null" instead of a null
	 			// attribute.
	 			request.setAttribute("timestampUsed",calculateUsedTimeStamp(cdo)+"");
	 			request.setAttribute("calibrationReferenceUsed",cdo.getReference()+"");
	 			request.setAttribute("descriptionUsed",cdo.getUserdescription()+"");
	 			request.setAttribute("calibrationIDUsed",cdo.getStatus()+"");
	 			
	 			ArrayList<BricksDataObjectSelected> selectedBricks = condenseSelectedBricks(request);
 			
	 			//TODO HERE CHECK FOR NO BRICKS SELECTED BEFOR ALLOWING THE START!!!
	 			
	 			request.setAttribute("hasCalibrationStarted","0");
	 			request.setAttribute("calibrationIDToStop",cdo.getUniqueId());
	 			
	 			
	 			// Any reference other than the two keywords is a brick id and is resolved to that
	 			// brick's user description. For average or median the text counts the selected
	 			// sensors instead, e.g. "of the 3 Sensors".
	 			if((!cdo.getReference().equals("average")) && (!cdo.getReference().equals("median"))) {

	 				// resolve the name of the reference sensor for the info text on the page
	 				request.setAttribute("calibrationReferenceUsedExpl",findWithinSelectedBricks(cdo.getReference(), allBricksForSelection).getUserdescription()+"");
	 			} else {
	 				request.setAttribute("calibrationReferenceUsedExpl","of the "+condenseSelectedBricks(allBricksForSelection).size()+" Sensors");
	 			}
	 			 
			 }
		
		} else {
			// No processStep means the flow starts over at step 1. A processStep with any other
			// value sets no step flags at all.
			request.setAttribute("userFlowStep1","1");
			request.setAttribute("userFlowStep2","0");
		}
		
		return "";
	}
	
	private String showStep5Calibrate(HttpServletRequest request) {
		
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrationManager.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrationManager.cdo");
		String step = request.getParameter("processStep");
		if((step != null) && !step.isEmpty()) {
			
			 if(step.equals("5StartCalibration")) {
 
				request.setAttribute("userFlowStep1","0");
	 			request.setAttribute("userFlowStep2","0");
	 			request.setAttribute("userFlowStep3","0");
	 			request.setAttribute("userFlowStep4","1");
	 			request.setAttribute("userFlowStep5","1");
	 
	 			request.setAttribute("timestampUsed",calculateUsedTimeStamp(cdo)+"");
	 			request.setAttribute("calibrationReferenceUsed",cdo.getReference()+"");
	 			request.setAttribute("descriptionUsed",cdo.getUserdescription()+"");
	 			request.setAttribute("calibrationIDUsed",cdo.getStatus()+"");
	 			
	 			ArrayList<BricksDataObjectSelected> selectedBricks = condenseSelectedBricks(request);
 			
	 			//TODO HERE CHECK FOR NO BRICKS SELECTED BEFOR ALLOWING THE START!!!
	 			
	 			request.setAttribute("hasCalibrationStarted","1");
	 			request.setAttribute("calibrationIDToStop",cdo.getUniqueId());
	 			
	 			PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
	 			
	 			/*
	 			 * builds the chart JS file list using the template with the zoom option
	 			 */
	 			ArrayList<String> jsfiles = pcv.prepareJSFiles(allBricksForSelection,"custom_calibration_template_zoom.js");
	 			request.setAttribute("jsfilenames",jsfiles);
	 			
	 			// THIS THE DETAILED LIST OF MEASURED VALUES!!!!
	 			request.setAttribute("currentCalibrationProgressMeasuredValuesToReference",returnSelectedBricksAsBricks(allBricksForSelection));
	 			
	 			if((!cdo.getReference().equals("average")) && (!cdo.getReference().equals("median"))) {

	 				// resolve the name of the reference sensor for the info text on the page
	 				request.setAttribute("calibrationReferenceUsedExpl",findWithinSelectedBricksForIDTHenBricksUniqueId(cdo.getReference(), allBricksForSelection).getUserdescription()+"");
	 			} else {
	 				request.setAttribute("calibrationReferenceUsedExpl","of the "+condenseSelectedBricks(allBricksForSelection).size()+" Sensors");
	 			}
	 			
	 		 
			 }
		
		} else {
			request.setAttribute("userFlowStep1","1");
			request.setAttribute("userFlowStep2","0");
		}
		
		return "";
	}

	private String showCalibrationDetails(HttpServletRequest request) {
		
		String calibrationUID = request.getParameter("calibrationUID");
		// Without a calibrationUID this throws, on both the GET and the POST paths that call it.
		if((calibrationUID != null) && !calibrationUID.isEmpty()) {
			
			CalibrationFacade cf = new CalibrationFacade();
			
			// The loaded calibration replaces the session's cdo, so the step views and gotoStep5 that
			// follow work on it.
			CalibrationDataBag cBag = cf.findCalibrationByUniqueIdReturnBag(calibrationUID); 
			
			// SET THE MASTER CALIBRATION!!!
			CalibrationDataObject cdo = cBag.getCalibration();	
			request.getSession().setAttribute("JSPCalibrationManager.cdo", cdo);
			ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrationManager.allBricksForSelection");
			 
			request.setAttribute("calibrationReference",cdo.getReference()); 
			
			/*
			 * THESE ARE THE BRICKS FOR DETAIL VIEW!!!
			 */
			request.setAttribute("detailBrickssensorlist",cBag.getBricks());
			request.setAttribute("InsideSideMethod","1");
			request.setAttribute("userFlowStep2ShowCalibrationDetails","1");
			
			request.setAttribute("timestampUsed",calculateUsedTimeStamp(cdo)+"");
			request.setAttribute("calibrationReferenceUsed",cdo.getReference()+"");
			request.setAttribute("descriptionUsed",cdo.getUserdescription()+"");
			request.setAttribute("calibrationIDUsed",cdo.getStatus()+"");
			
			ArrayList<BricksDataObjectSelected> selectedBricks = condenseSelectedBricks(request);
 			
 			request.setAttribute("hasCalibrationStarted","1");
 			request.setAttribute("calibrationIDToStop",cdo.getUniqueId());
 			
 			PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
 			
 			/*
 			 * builds the chart JS file list using the template with the zoom option
 			 */
 			ArrayList<String> jsfiles = pcv.prepareJSFiles(allBricksForSelection,"custom_calibration_template_zoom.js");
 			request.setAttribute("jsfilenames",jsfiles);
 			
 			// THIS THE DETAILED LIST OF MEASURED VALUES!!!!
 			request.setAttribute("currentCalibrationProgressMeasuredValuesToReference",returnSelectedBricksAsBricks(allBricksForSelection));
 			
 
 			// Only the keyword references get an explanation text here. A sensor reference leaves
 			// calibrationReferenceUsedExpl unset.
 			if((cdo.getReference().equals("average")) || (cdo.getReference().equals("median"))) {

 				request.setAttribute("calibrationReferenceUsedExpl","of the "+condenseSelectedBricks(allBricksForSelection).size()+" Sensors");
 			}
			
		} else {
			
			throw new RuntimeException("ERROR: NO CALIBRATION FOR DETAILS SELECTED");
			
		}
		
		return "";
	}
	
	
	
	private void resetErrorMsgs(HttpServletRequest request) {
		
		// hide the error messages
		request.setAttribute("error_message_Brickunique_ID_leght_not_valid","display: none;");
		request.setAttribute("error_message_internal_error","display: none;");
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		logger.info("======>> @ CALIBRATE PAGE doPost");
		long start = System.currentTimeMillis();
		
		HttpSession session = request.getSession(true);
		if(session.getAttribute("JSPCalibrationManager.allBricksForSelection") == null) {
			session.setAttribute("JSPCalibrationManager.allBricksForSelection", new ArrayList<BricksDataObjectSelected>());
			session.setAttribute("JSPCalibrationManager.cdo", new CalibrationDataObject());
		}
		
		String command = request.getParameter("command");
		
		if((command != null) && !command.isEmpty()) {
			
			if(command.equals("sendSelectedSensorsValue")) {
				
				String sensorAddress = request.getParameter("sensorAddress");		// THIS COULD CONTAIN ONES YOUR CHECKED EXTENSION!!
				String valueChangedTo = request.getParameter("valueChangedTo");		// THIS CAN BE 1 or 0 --- WE GOT THE VALUE FORM THE CHECKBOX TO HERE !!!!
				System.out.println("ADDRESS: "+sensorAddress+"\tVALUE: "+valueChangedTo);
				
				if((valueChangedTo != null) && !valueChangedTo.isEmpty()) {
				
					// Only 0 and 1 are accepted. 0 clears and 1 sets the selection of the matching
					// brick.
					if(valueChangedTo.equals("0") || valueChangedTo.equals("1")) {
					
						// THE ADDRESS NEEDS PARSING OUT THE CHECKED - ONLY DO THIS FOR THAT CASE TOO!!!
						int pos = sensorAddress.indexOf("Checked");
						if(pos >= 0) {
							
							// sensorAddress is the checkbox id: the brick unique id followed by
							// "Checked". Only the part before the first "Checked" is kept, e.g.
							// "AB_7Checked" gives "AB_7". That part must contain an underscore.
							String realSensorAddress = sensorAddress.substring(0, pos);
							
							if(realSensorAddress.indexOf("_") >= 0) {
							
								ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) session.getAttribute("JSPCalibrationManager.allBricksForSelection");
								Iterator<BricksDataObjectSelected> bdos_it = allBricksForSelection.iterator();
								
								boolean found = false;
								while(bdos_it.hasNext()){
									
									BricksDataObjectSelected bdos = bdos_it.next();
									// The address is matched against brickuniqueid, not the
									// technical id. The first match wins and an unknown address
									// throws.
									if(bdos.getBrickuniqueid().equals(realSensorAddress)){
										
										found = true;
										if(valueChangedTo.equals("0")){
											//REMOVE IT ASW ELL FROM THE SELECTED CHOICE!!!
											bdos.setSelected(false);
										} else {
											//ADD IT TO THE SELECTED CHOICE!!!
											bdos.setSelected(true);
										}
										
										break;
									}

								}
								
								if(!found) {
									
									throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress [" + realSensorAddress + "] WAS NOT FOUND IN THE LIST");
								}
								
							}else {
								throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress DOES NOT CONTAIN CHARACTER _ - CHECK JSPCalibrate PROPERTY allBricksForSelection");
							}
						}	
						else {
							throw new BadDataInputRuntimeException("ERROR: PARAMETER sensorAddress DOES NOT CONTAIN CHECK KEYWORD - CHECK calibrate.jsp and snippet_calibrate_all_your_sensor_tablerow_select.jsp ");
						}
					} else {
						throw new BadDataInputRuntimeException("ERROR: PARAMETER valueChangedTo MUST BE 0 or 1 - BUT IS ["+valueChangedTo+"] ");
					}
				} else {
					throw new BadDataInputRuntimeException("ERROR: PARAMETER valueChangedTo MUST BE 0 or 1 - BUT IS EMPTY OR NULL ");
				}
				 
			} else if(command.equals("GoToReViewAndStart")) {
				gotoStep4(request);
				
				showStep4ReviewReadyForStartProcess(request);
				
				resetErrorMsgs(request);
	 			
			} else if(command.equals("5StartCalibration")) {
				
				gotoStep5(request);
				
				showStep5Calibrate(request);
				
				resetErrorMsgs(request);
				
			} else if(command.equals("stopCalibration")) {
				
				// Stop and delete both read their id from calibrationIDToStop.
				String calibrationIDFromPage = request.getParameter("calibrationIDToStop");
				sendStopCalibration(calibrationIDFromPage);
				
			} else if(command.equals("deleteCalibration")) {
				
				String calibrationIDFromPage = request.getParameter("calibrationIDToStop");
				sendDeleteCalibration(calibrationIDFromPage);
				
			} else if(command.equals("ShowCalibrationDetails")) {
				
				String calibrationUID = request.getParameter("calibrationUID");
				showCalibrationDetails(request);
				
			} else if(command.equals("setNewPicture")){
				
				String newpicName = request.getParameter("pictureName");
				String calibrationID = request.getParameter("calibrationID");
				
				InputValidator.validateInputStringBasic(newpicName,"pictureName",true);
				InputValidator.validateInputStringBasic(calibrationID,"calibrationID",true);
				
				CalibrationFacade cf = new CalibrationFacade();
				
				// This cdo is local, so changing the picture does not touch the
				// calibration held in the session.
				CalibrationDataObject cdo = cf.findCalibrationByUniqueId(calibrationID);
				
				if(cdo != null) {
					
					// The stored name gets the upload path prefixed, e.g. "pic.JPG" becomes
					// "./upload/pic.JPG".
					CalibrationUpdateObject cuo = new CalibrationUpdateObject(cdo);
					//add the upload folder path here
					cuo.setPicturename("./upload/"+newpicName);
					
					cf.updateCalibration(cuo);
					
				}else {
					throw new BadDataInputRuntimeException("ERROR: CHANGING tHE PIC IN CALIBRATION DATA OBJECT ["+calibrationID+"] NOT POSSIBLE AS NO CALIBration WITH THIS ID WAS FOUND IN THE DB");
				}
				
				// This reads calibrationUID, not calibrationID, so the form must send both.
				// Otherwise this throws after the picture update has already been saved.
				showCalibrationDetails(request);
				
			} else {
				throw new BadDataInputRuntimeException("ERROR: THE POST REQUEST ["+command+"] FOR CALIBRATION MANAGER CAN NOT BE PROCESSED - IT IS NOT IMPLEMENTED (YET)");
			}
			
			// Every handled command ends on the same page. Errors leave by exception before the
			// forward.
			request.getRequestDispatcher("calibration_manager.jsp").forward(request, response);
			long end = System.currentTimeMillis();
			long time = end - start;
			logger.info("<<====== @ CALIBRATE PAGE doPost time="+time);
			
		} else {
			throw new BadDataInputRuntimeException("ERROR: PARAMETER command in the doPost RQEUEST IS EITHER NULL OR EMPTY - CHECK calibrate.jsp JS ");
		}	
	}
	
	
	
	/*
	 * TODO THIS - CALL FROM EXTRA BUTTON ON UI
	 * 
	 * will call PrepareCalibrateView.createJSONFiles(allBricksForSelection) WITHIN IT !!!
	 * 
	 */
	private void sendUpdateCalibrationWorkinProgressCharts(HttpServletRequest request) {
		
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrationManager.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrationManager.cdo");
		logger.info("----> sendUpdateCalibrationWorkinProgressCharts");
		PrepareCalibrateView pcv = new PrepareCalibrateView(cdo);
		pcv.createJSONFiles(allBricksForSelection);
		
		logger.info("<---- sendUpdateCalibrationWorkinProgressCharts");
	}
	
	
	private void sendStopCalibration(String caliID) {
		
		logger.info("----> sendStopCalibration("+caliID+")");
		// The view is built from the id alone, not from the session's cdo, so stopping or deleting
		// does not depend on which calibration cdo currently holds.
		PrepareCalibrateView pcv = new PrepareCalibrateView(caliID);
		pcv.sendStopCalibration(caliID);
		logger.info("<---- sendStopCalibration("+caliID+")");
	}
	
	
	private void sendDeleteCalibration(String caliID) {
		
		logger.info("----> sendDeleteCalibration("+caliID+")");
		PrepareCalibrateView pcv = new PrepareCalibrateView(caliID);
		pcv.sendDeleteCalibration(caliID);
		logger.info("<---- sendDeleteCalibration("+caliID+")");
	}
	
	
	private void gotoStep4(HttpServletRequest request) {
		
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrationManager.cdo");
		String calibrationIDSelected = request.getParameter("calibrationIDSelected");
		String userdescriptionCalibration = request.getParameter("userdescriptionCalibration");
		String selectRefValueType = request.getParameter("selectRefValueType");
		String selectRefSensor = request.getParameter("selectRefSensor");
		
		System.out.println(calibrationIDSelected+"\t"+selectRefValueType+"\t"+userdescriptionCalibration+"\t"+selectRefSensor);
		
		// These three fields change before the reference is checked. A rejected reference still
		// leaves the new description, timestamp and status on cdo.
		cdo.setUserdescription(userdescriptionCalibration);
		cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		cdo.setStatus(calibrationIDSelected);
		
		if(selectRefValueType != null && !selectRefValueType.isEmpty()) {
			
			boolean success = false;
			// otherSensor stores the chosen sensor id as the reference. Average and median store
			// the keyword itself, which later code compares against literally.
			if(selectRefValueType.equals("otherSensor")) {
				
				boolean valid = true;
				
				if(selectRefSensor != null && !selectRefSensor.isEmpty()) {
					
					cdo.setReference(selectRefSensor);
					
					success = true;
				} else {
					valid = false;
				}
				
				if(valid == false) {
					
					throw new BadDataInputRuntimeException("ERROR: Field selectRefSensor cannot be EMPTY!!! - ITS A DROPDOWN");
				}
				
			} else if(selectRefValueType.equals("average")) {
				
				cdo.setReference("average");
				success = true;
			} else if(selectRefValueType.equals("median")) {
				
				cdo.setReference("median");
				success = true;
			}
			
			if(!success) {
				throw new BadDataInputRuntimeException("ERROR: Field selectRefSensor MUST BE average, median sensor ID but cannot be ["+selectRefValueType+"]");
			}
			 
		} else {
			throw new BadDataInputRuntimeException("ERROR: Field selectRefValueType cannot be EMPTY!!! - ITS A DROPDOWN");
		}
	}
	
	
	
	// CREATES THE OVERALL CALIBRATION RECORD AND ALL ITS CHILDS
	private void gotoStep5(HttpServletRequest request) {
		
		ArrayList<BricksDataObjectSelected> allBricksForSelection = (ArrayList<BricksDataObjectSelected>) request.getSession().getAttribute("JSPCalibrationManager.allBricksForSelection");
		CalibrationDataObject cdo = (CalibrationDataObject) request.getSession().getAttribute("JSPCalibrationManager.cdo");
		// first check the DB which number of calibrations is already existing - so i can devs if there might nto be stupid flows in this method!!
		CalibrationFacade cf = new CalibrationFacade();
		// The counts before and after creation are only printed to the console; they do not affect
		// the flow.
		ArrayList<CalibrationDataBag> cdBagFound = cf.findAllCalibrations();
		System.out.println("1. cdBagFound: "+cdBagFound.size());
		
		// Every brick in the list, selected or not, is passed to addSelectedBrick.
		CalibrationDataBag cdb = new CalibrationDataBag(cdo);
		
		for(int i = 0; i < allBricksForSelection.size(); i++) {

			cdb.addSelectedBrick(allBricksForSelection.get(i));
			
		}
		
		CalibrationUpdateBag cuBag = new CalibrationUpdateBag(cdb);
		
		// The calibration returned here replaces cdo, so afterwards cdo carries the stored
		// calibration's ids. showStep5Calibrate uses them for calibrationIDToStop and for the
		// reference lookup.
		cdb = cf.createCalibration(cuBag);

		/*
		 * ===> UPDATES THE MASTER CALIBRATION!!!!
		 */
		cdo = cdb.getCalibration();
		request.getSession().setAttribute("JSPCalibrationManager.cdo", cdo);
		
		// check the number of calibrations again after creating the new one
		ArrayList<CalibrationDataBag> cdBagFoundAfter = cf.findAllCalibrations();
		System.out.println("1. cdBagFoundAfter: "+cdBagFoundAfter.size());
		
	}

	/**
	 * As we can select more than 1 calibration sensor - all sensors have a list of measured values - but they must come in a certain order as they are measured for the same points
	 * 
	 *
	 * @param valuesByBrick
	 * @param cali
	 */
	private void parseAndCalculateValuesINChronologicalOrder(ArrayList<CalibrationValueDataBagByBrick> valuesByBrick, CalibrationDataObject cali ) {
		
		// valuesByBrick must not be empty. The first list is the length reference, and get(0)
		// throws IndexOutOfBoundsException on an empty list.
		List<List<CalibrationValueDataObject>> listOfCalibrationValueList = new ArrayList<List<CalibrationValueDataObject>>();

		// first compare all of the lists - all lists should have same size if same sensors are used in the calculations
		boolean listHasSameLength = true;
		
		for(int g = 0; g < valuesByBrick.size(); g++) {
			
			/// add the list of the brick e.g. add all values for one sensor - a List typed valuelist of the form T1-value
			CalibrationValueDataBagByBrick cvBagByBrick = valuesByBrick.get(g);

			listOfCalibrationValueList.add(cvBagByBrick.getCalibrationValuesList());
		}
		
		// easy check - all other lists must have the same length as the first
		int valuecount = listOfCalibrationValueList.get(0).size();
		
		for(int j = 0; j < listOfCalibrationValueList.size(); j++) {
			
			
			int otherValuecount = listOfCalibrationValueList.get(j).size();
			
			if(otherValuecount != valuecount) {
				listHasSameLength = false;
			}
		}
		
	}
	
	
	
	/*
	 * ================= START UPLOAD SECTION ============>>>>>>>>>>>>>>>>>>
	 * 
	 * reads all files in the upload folder and sets the list as request attribute
	 * 
	 */

	private ArrayList<JSPPictureNameDataObject> readUploadFolderAndWriteFileList(HttpServletRequest request) {
		
		ArrayList<JSPPictureNameDataObject> picList = readUploadFolderAndWriteFileList();
		
		request.setAttribute("uploadpics",picList);
		
		return picList;
	}
	
	
	/*
	 * READS ALL PICS AND RETURNS THE LIST - ONLY THE COMPRESSED VERSIONS ARE LISTED, EACH WITH THE NAME OF ITS UNCOMPRESSED ORIGINAL!!!
	 */
	private ArrayList<JSPPictureNameDataObject> readUploadFolderAndWriteFileList() {
		
		ArrayList<JSPPictureNameDataObject> picList = new ArrayList<JSPPictureNameDataObject>();
		
		// docroot is concatenated without a separator, so the property must end with one, e.g.
		// "/srv/app/" gives "/srv/app/upload".
		String fileLocation = PropertiesFileReader.getInstance().getProperty("docroot")+"upload";
		
		// listFiles returns null when the folder does not exist or cannot be read: no pictures then.
		File[] files = new File(fileLocation).listFiles();

		for (File file : files == null ? new File[0] : files) {
		    if (file.isFile()) {
		       
		    	if(FileHandler.isAPictureFile(file.getName())) {
		    		
		    		// The suffix check is case-sensitive. Only names ending in exactly
		    		// "_COMPRESSED.JPG" are listed, e.g. "a_COMPRESSED.JPG" appears as "a.JPG".
		    		if(file.getName().endsWith("_COMPRESSED.JPG")) {
		    			String name = file.getName();
		    			String purifiedname = name.replace("_COMPRESSED.JPG", ".JPG");
		    					
		    			JSPPictureNameDataObject ele = new JSPPictureNameDataObject();
		    			ele.setPicturenamesimple(purifiedname);
		    			ele.setPicturenamewithCompressed(name);
		    			picList.add(ele);
		    		}
		    	}
		       
		    }
		}
		
		return picList;
	
	}
	
	/*
	 * ================= END UPLOAD SECTION ============>>>>>>>>>>>>>>>>>>
	 * 
	 */
	
}
