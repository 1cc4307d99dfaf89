package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.CalibrationFacade;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationHistogramDataObject;
import com.jalmefen.util.global.dto.CalibrationReferenceObject;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The correction curves, histograms of corrections and R² values of a calibration's bricks
 * (technical ids), from those of its values that have a calibration value.
 */
public class CalibrationCurveCalculator {
	private static final int MAX_CLASSES = 20;
	private final List<CalibrationValueDataObject> values;

	public CalibrationCurveCalculator(CalibrationDataBag bag) {
		values = new CalibrationFacade().findCalibrationValuesByCalibrationID(bag.getCalibration().getUniqueId());
		values.removeIf(v -> v.getCalibrationvalue() == null);
	}

	private List<CalibrationValueDataObject> ofBrick(String brickTechId) {
		return values.stream().filter(v -> v.getBrickstuniqueId().equals(brickTechId)).collect(Collectors.toList());
	}

	/** the brick's corrections in classes (square root rule, at most 20; corrections all alike give one class of width 1) */
	public ArrayList<CalibrationHistogramDataObject> buildDataStructureForBrickHistogram(String brickTechId) {
		double[] corrections = ofBrick(brickTechId).stream().mapToDouble(v -> v.getCalibrationvalue().doubleValue()).toArray();
		ArrayList<CalibrationHistogramDataObject> histogram = new ArrayList<CalibrationHistogramDataObject>();
		if (corrections.length == 0) {
			return histogram;
		}
		double min = Arrays.stream(corrections).min().getAsDouble(), max = Arrays.stream(corrections).max().getAsDouble();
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
		return ofBrick(brickTechId).stream().map(v -> new CalibrationReferenceObject(v.getReadingvalue(), v.getReferencevalue()))
				.sorted(Comparator.comparing(CalibrationReferenceObject::getMeasuredValue)).collect(Collectors.toCollection(ArrayList::new));
	}

	/** how well a straight line gives the correction by measured value: R² of that line */
	public BigDecimal calcRSquare_HISTO_ForBrick(ArrayList<CalibrationReferenceObject> curve) {
		return rSquare(curve.stream().mapToDouble(p -> p.getMeasuredValue().doubleValue()).toArray(),
				curve.stream().mapToDouble(p -> p.getCorrectionValue().doubleValue()).toArray());
	}

	/** how much of the variation of the brick's readings over time the reference explains: R² of the straight line */
	public BigDecimal calcR_TIME_SERIES_ForBrick(String brickTechId) {
		List<CalibrationValueDataObject> ofBrick = ofBrick(brickTechId);
		return rSquare(ofBrick.stream().mapToDouble(v -> v.getReferencevalue().doubleValue()).toArray(),
				ofBrick.stream().mapToDouble(v -> v.getReadingvalue().doubleValue()).toArray());
	}

	/** R² of the least squares line of y by x: 1 when y does not vary, 0 when only y varies */
	private static BigDecimal rSquare(double[] x, double[] y) {
		double mx = Arrays.stream(x).average().orElse(0), my = Arrays.stream(y).average().orElse(0), sxx = 0, syy = 0, sxy = 0;
		for (int i = 0; i < x.length; i++) {
			sxx += (x[i] - mx) * (x[i] - mx);
			syy += (y[i] - my) * (y[i] - my);
			sxy += (x[i] - mx) * (y[i] - my);
		}
		double r2 = syy == 0 ? 1 : sxx == 0 ? 0 : sxy * sxy / (sxx * syy);
		return BigDecimal.valueOf(Math.min(1, r2)).setScale(4, RoundingMode.HALF_UP);
	}
}
