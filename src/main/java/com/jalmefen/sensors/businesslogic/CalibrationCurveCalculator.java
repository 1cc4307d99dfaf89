package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationHistogramDataObject;
import com.jalmefen.util.global.dto.CalibrationReferenceObject;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The correction curves, histograms of corrections and R² values of a calibration's bricks
 * (technical ids), from those of its values that have a calibration value.
 */
public class CalibrationCurveCalculator {
	private static final int MAX_CLASSES = 20;
	private final List<CalibrationValueDataObject> values = new ArrayList<CalibrationValueDataObject>();

	public CalibrationCurveCalculator(CalibrationDataBag bag) {
		for (CalibrationValueDataObject value : new CalibrationFacade().findCalibrationValuesByCalibrationID(bag.getCalibration().getUniqueId())) {
			if (value.getCalibrationvalue() != null) {
				values.add(value);
			}
		}
	}

	private List<CalibrationValueDataObject> ofBrick(String brickTechId) {
		List<CalibrationValueDataObject> ofBrick = new ArrayList<CalibrationValueDataObject>();
		for (CalibrationValueDataObject value : values) {
			if (value.getBrickstuniqueId().equals(brickTechId)) {
				ofBrick.add(value);
			}
		}
		return ofBrick;
	}

	/** the brick's corrections in classes (square root rule, at most 20; corrections all alike give one class of width 1) */
	public ArrayList<CalibrationHistogramDataObject> buildDataStructureForBrickHistogram(String brickTechId) {
		List<CalibrationValueDataObject> ofBrick = ofBrick(brickTechId);
		ArrayList<CalibrationHistogramDataObject> histogram = new ArrayList<CalibrationHistogramDataObject>();
		if (ofBrick.isEmpty()) {
			return histogram;
		}
		double[] corrections = new double[ofBrick.size()];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < corrections.length; i++) {
			corrections[i] = ofBrick.get(i).getCalibrationvalue().doubleValue();
			min = Math.min(min, corrections[i]);
			max = Math.max(max, corrections[i]);
		}
		int classes = max > min ? Math.min(MAX_CLASSES, (int) Math.ceil(Math.sqrt(corrections.length))) : 1;
		double width = max > min ? (max - min) / classes : 1;
		double low = max > min ? min : min - 0.5;
		int[] counts = new int[classes];
		for (double correction : corrections) {
			counts[Math.min(classes - 1, (int) ((correction - low) / width))]++;
		}
		for (int c = 0; c < classes; c++) {
			histogram.add(new CalibrationHistogramDataObject(low + (c + 0.5) * width, counts[c]));
		}
		return histogram;
	}

	/** the points (measured value, reference) of the brick's correction curve, by measured value */
	public ArrayList<CalibrationReferenceObject> buildDataStructureForBrick(String brickTechId) {
		ArrayList<CalibrationReferenceObject> curve = new ArrayList<CalibrationReferenceObject>();
		for (CalibrationValueDataObject value : ofBrick(brickTechId)) {
			curve.add(new CalibrationReferenceObject(value.getReadingvalue(), value.getReferencevalue()));
		}
		Collections.sort(curve, new Comparator<CalibrationReferenceObject>() {
			@Override
			public int compare(CalibrationReferenceObject a, CalibrationReferenceObject b) {
				return a.getMeasuredValue().compareTo(b.getMeasuredValue());
			}
		});
		return curve;
	}

	/** how well a straight line gives the correction by measured value: R² of that line */
	public BigDecimal calcRSquare_HISTO_ForBrick(ArrayList<CalibrationReferenceObject> curve) {
		double[] measured = new double[curve.size()];
		double[] corrections = new double[curve.size()];
		for (int i = 0; i < curve.size(); i++) {
			measured[i] = curve.get(i).getMeasuredValue().doubleValue();
			corrections[i] = curve.get(i).getCorrectionValue().doubleValue();
		}
		return rSquare(measured, corrections);
	}

	/** how much of the variation of the brick's readings over time the reference explains: R² of the straight line */
	public BigDecimal calcR_TIME_SERIES_ForBrick(String brickTechId) {
		List<CalibrationValueDataObject> ofBrick = ofBrick(brickTechId);
		double[] references = new double[ofBrick.size()];
		double[] readings = new double[ofBrick.size()];
		for (int i = 0; i < ofBrick.size(); i++) {
			references[i] = ofBrick.get(i).getReferencevalue().doubleValue();
			readings[i] = ofBrick.get(i).getReadingvalue().doubleValue();
		}
		return rSquare(references, readings);
	}

	/** R² of the least squares line of y by x: 1 when y does not vary, 0 when only y varies */
	private static BigDecimal rSquare(double[] x, double[] y) {
		double mx = 0, my = 0, sxx = 0, syy = 0, sxy = 0;
		for (int i = 0; i < x.length; i++) {
			mx += x[i] / x.length;
			my += y[i] / y.length;
		}
		for (int i = 0; i < x.length; i++) {
			sxx += (x[i] - mx) * (x[i] - mx);
			syy += (y[i] - my) * (y[i] - my);
			sxy += (x[i] - mx) * (y[i] - my);
		}
		double r2 = syy == 0 ? 1 : sxx == 0 ? 0 : sxy * sxy / (sxx * syy);
		return BigDecimal.valueOf(Math.min(1, r2)).setScale(4, RoundingMode.HALF_UP);
	}
}
