package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.exceptions.BadDataInputRuntimeException;
import com.jalmefen.exceptions.DataInconsistentRuntimeException;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksDataObjectSelected;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A calibration while it runs: the charts of the readings its selected bricks gave so far, each
 * js/<template>_<calibration>_<brick>.js with its series js/custom_calibration_<calibration>_<brick>.json;
 * stopping it, which computes the calibration values against the reference; deleting it.
 */
public class PrepareCalibrateView {
	private static final int REFRESH_SECONDS = 10;
	private final CalibrationDataObject cdo;

	public PrepareCalibrateView(CalibrationDataObject cdo) {
		this.cdo = cdo;
	}

	public PrepareCalibrateView(String calibrationUniqueId) {
		cdo = new CalibrationFacade().findCalibrationByUniqueId(calibrationUniqueId);
		if (cdo == null) {
			throw new BadDataInputRuntimeException("ERROR: THERE IS NO CALIBRATION WITH ID [" + calibrationUniqueId + "]");
		}
	}

	/** writes the chart of each selected brick from the template name; returns their script tags */
	public ArrayList<String> prepareJSFiles(ArrayList<BricksDataObjectSelected> bricks, String templateName) {
		createJSONFiles(bricks);
		ArrayList<String> tags = new ArrayList<String>();
		for (BricksDataObjectSelected brick : bricks) {
			if (brick.isSelected()) {
				String js = "js/" + templateName.replace(".js", "_") + cdo.getUniqueId() + "_" + brick.getUniqueId() + ".js";
				PrepareChartView.writeChartScript(js, seriesName(brick), brick.getUserdescription() + ": readings of calibration " + cdo.getStatus(),
						REFRESH_SECONDS);
				tags.add("<script src=\"" + js + "\"></script>");
			}
		}
		return tags;
	}

	/** writes the series of the readings each selected brick gave for the calibration so far */
	public void createJSONFiles(ArrayList<BricksDataObjectSelected> bricks) {
		ArrayList<CalibrationValueDataObject> values = new CalibrationFacade().findCalibrationValuesByCalibrationID(cdo.getUniqueId());
		for (BricksDataObjectSelected brick : bricks) {
			if (brick.isSelected()) {
				List<BricksValueDataObject> points = new ArrayList<BricksValueDataObject>();
				for (CalibrationValueDataObject value : values) {
					if (value.getBrickstuniqueId().equals(brick.getUniqueId())) {
						points.add(PrepareChartView.point(value.getCreatedtimestamp(), value.getReadingvalue()));
					}
				}
				JSONFileUpdate.writeDocrootFile(seriesName(brick), JSONFileUpdate.toSeries(points));
			}
		}
	}

	private String seriesName(BricksDataObject brick) {
		return "js/custom_calibration_" + cdo.getUniqueId() + "_" + brick.getUniqueId() + ".json";
	}

	/**
	 * The readings of the bricks, each brick's oldest first, are taken as measured at the same
	 * points: the i-th of each brick at point i. The reference of a point is the average or the
	 * median of its readings, or the reading of the reference brick. Each reading of the points
	 * all bricks reached gets the reference and its calibration value, reference minus reading.
	 */
	public void parseAndCalculateValuesINChronologicalOrder(ArrayList<CalibrationValueDataBagByBrick> valuesByBrick, CalibrationDataObject cali) {
		int points = valuesByBrick.isEmpty() ? 0 : Integer.MAX_VALUE;
		for (CalibrationValueDataBagByBrick ofBrick : valuesByBrick) {
			points = Math.min(points, ofBrick.getCalibrationValuesList().size());
		}
		List<CalibrationValueDataObject> computed = new ArrayList<CalibrationValueDataObject>();
		for (int i = 0; i < points; i++) {
			List<CalibrationValueDataObject> point = new ArrayList<CalibrationValueDataObject>();
			for (CalibrationValueDataBagByBrick ofBrick : valuesByBrick) {
				point.add(ofBrick.getCalibrationValuesList().get(i));
			}
			BigDecimal reference = reference(point, cali.getReference());
			for (CalibrationValueDataObject value : point) {
				value.setReferencevalue(reference);
				value.setCalibrationvalue(reference.subtract(value.getReadingvalue()));
			}
			computed.addAll(point);
		}
		new CalibrationFacade().updateCalibrationValues(computed);
	}

	private static BigDecimal reference(List<CalibrationValueDataObject> point, String reference) {
		List<BigDecimal> readings = new ArrayList<BigDecimal>();
		BigDecimal sum = BigDecimal.ZERO;
		for (CalibrationValueDataObject value : point) {
			readings.add(value.getReadingvalue());
			sum = sum.add(value.getReadingvalue());
		}
		Collections.sort(readings);
		int n = readings.size();
		if (reference.equals("average")) {
			return sum.divide(BigDecimal.valueOf(n), 4, RoundingMode.HALF_UP);
		}
		if (reference.equals("median")) {
			return readings.get((n - 1) / 2).add(readings.get(n / 2)).divide(BigDecimal.valueOf(2), 4, RoundingMode.HALF_UP);
		}
		for (CalibrationValueDataObject value : point) {
			if (value.getBrickstuniqueId().equals(reference)) {
				return value.getReadingvalue();
			}
		}
		throw new DataInconsistentRuntimeException("ERROR: THE REFERENCE BRICK [" + reference + "] IS NOT ONE OF THE CALIBRATION");
	}

	/** sets the status to 0 (done) and computes the calibration values */
	public void sendStopCalibration(String caliID) {
		cdo.setStatus(0);
		CalibrationFacade cf = new CalibrationFacade();
		cf.updateCalibration(new CalibrationUpdateObject(cdo));
		CalibrationDataBag bag = cf.findCalibrationByUniqueIdReturnBag(caliID);
		parseAndCalculateValuesINChronologicalOrder(cf.manipulateDataBags(bag, cf.findAllCalibrationValuesWithCalibrationValueNull()), bag.getCalibration());
	}

	/** deletes the calibration with its bricks and values */
	public void sendDeleteCalibration(String caliID) {
		new CalibrationFacade().deleteCalibration(caliID);
	}
}
