/*
 * Turns one brick's already computed calibration results into three chart files: its correction
 * curve, the histogram of its corrections and its readings over time, with the R² values in the
 * titles. The caller supplies the curve, timeline, histograms and R² values, and
 * prepareMotherCalibrationChartForBrick only converts them to [x, y] point lists. Each list goes
 * to PrepareValuesView.writeChart, and the script tag for each chart is appended to the caller's
 * list. findAllCalibrationValuesByBrick supplies a timeline by filtering the calibration's values.
 */
package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationHistogramDataObject;
import com.jalmefen.util.global.dto.CalibrationHistogramWrapperDataObject;
import com.jalmefen.util.global.dto.CalibrationReferenceObject;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The charts of a calibration's details, three per brick (<calibration>_<brick> in the names):
 * its correction curve (js/custom_calibration_template_zoom_corrections_...), its histogram of
 * corrections (js/custom_calibration_histogram_...) and its readings over time
 * (js/all_your_sensor_data_mother_row_defs_for_history_correction_...); their titles give the R²
 * values.
 */
public class PrepareCalibrationManagerView {

	/** the values of the brick in the calibration, oldest first */
	public ArrayList<CalibrationValueDataObject> findAllCalibrationValuesByBrick(BricksDataObject brick, CalibrationDataBag bag) {
		ArrayList<CalibrationValueDataObject> retval = new ArrayList<CalibrationValueDataObject>();
		// Loads every value of the calibration and keeps those whose brick id equals the brick's;
		// the order is the one the facade returns.
		for (CalibrationValueDataObject value : new CalibrationFacade().findCalibrationValuesByCalibrationID(bag.getCalibration().getUniqueId())) {
			if (value.getBrickstuniqueId().equals(brick.getUniqueId())) {
				retval.add(value);
			}
		}
		return retval;
	}

	/** writes the three charts of the brick at brickIndex of the bag and adds their script tags to jsfilenames */
	public void prepareMotherCalibrationChartForBrick(int brickIndex, CalibrationDataBag bag, ArrayList<CalibrationReferenceObject> curve,
			ArrayList<CalibrationValueDataObject> timeLine, ArrayList<String> jsfilenames, BigDecimal r2Time, BigDecimal r2Histo,
			ArrayList<CalibrationHistogramWrapperDataObject> frequencyHistograms) {
		// brickIndex must be valid in both bag.getBricks() and frequencyHistograms, which must
		// list the bricks in the same order, or the wrong histogram is drawn or an
		// IndexOutOfBoundsException is thrown.
		BricksDataObject brick = bag.getBricks().get(brickIndex);
		// ids makes the file names unique per calibration and brick, e.g. calibration 7 and brick
		// 12 give 7_12.
		String ids = bag.getCalibration().getUniqueId() + "_" + brick.getUniqueId(), title = brick.getUserdescription();
		List<double[]> corrections = new ArrayList<double[]>(), histogram = new ArrayList<double[]>(), readings = new ArrayList<double[]>();
		for (CalibrationReferenceObject point : curve) {
			corrections.add(new double[] { point.getMeasuredValue().doubleValue(), point.getCorrectionValue().doubleValue() });
		}
		// Each histogram class becomes [class center, count].
		for (CalibrationHistogramDataObject c : frequencyHistograms.get(brickIndex).getHistogram()) {
			histogram.add(new double[] { c.getClassCenter(), c.getCount() });
		}
		for (CalibrationValueDataObject value : timeLine) {
			// The time axis is epoch milliseconds of the value's created timestamp.
			readings.add(new double[] { value.getCreatedtimestamp().getTime(), value.getReadingvalue().doubleValue() });
		}
		chart(jsfilenames, "js/custom_calibration_template_zoom_corrections_" + ids,
				title + ": correction by measured value, R2 of its straight line " + r2Histo, corrections);
		chart(jsfilenames, "js/custom_calibration_histogram_" + ids, title + ": number of corrections by correction", histogram);
		chart(jsfilenames, "js/all_your_sensor_data_mother_row_defs_for_history_correction_" + ids,
				title + ": readings over time, R2 to the reference " + r2Time, readings);
	}

	private static void chart(ArrayList<String> jsfilenames, String name, String title, List<double[]> points) {
		PrepareValuesView.writeChart(name, title, points);
		// The tag points at name plus .js, while name itself goes to writeChart without an
		// extension.
		jsfilenames.add("<script src=\"" + name + ".js\"></script>");
	}
}
