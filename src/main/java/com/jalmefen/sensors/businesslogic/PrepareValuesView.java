package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.JSPValuesViewCompositeDataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The values page of one brick and its charts: the latest values over time; the histogram, the
 * probability density and the time weight (hours at each value until the next value) of all its
 * values, in value classes; for a digital brick (type 01) also, per value, each period at that
 * value: when it began and how many hours it lasted. The argument is the technical id of the brick.
 */
public class PrepareValuesView {
	private static final int MAX_CLASSES = 20;
	private static final double HOUR_MS = 60 * 60 * 1000;

	/** js/custom_brickvalue_<id>.json: the latest values, oldest first; returns their number */
	public int createJsonFileBrickValue(String techId) {
		List<BricksValueDataObject> values = latestValues(techId);
		Collections.reverse(values);
		JSONFileUpdate.writeDocrootFile(fileName("custom_brickvalue_", techId) + ".json", JSONFileUpdate.toSeries(values));
		return values.size();
	}

	/** js/custom_brickvalue_<id>.js, the chart of the series createJsonFileBrickValue writes */
	public void createJSFilesForBrickValueList(String techId) {
		String name = fileName("custom_brickvalue_", techId);
		PrepareChartView.writeChartScript(name + ".js", name + ".json", new BricksFacade().findBrickByUniqueId(techId).getUserdescription() + ": latest values", 0);
	}

	/**
	 * writes the histogram, probability density and time weight charts, and for a digital brick the
	 * periods of each value; returns the names (below js/) of the charts of the periods
	 */
	public ArrayList<String> prepareHistogram(String techId) {
		List<BricksValueDataObject> values = new ArrayList<BricksValueDataObject>(
				new BricksValueFacade().findBrickValueForBrickUniqueIDAfterTimestamp(techId, new Timestamp(0)));
		BricksDataObject brick = new BricksFacade().findBrickByUniqueId(techId);
		String title = brick.getUserdescription();
		double min = values.isEmpty() ? 0 : Double.MAX_VALUE, max = values.isEmpty() ? 0 : -Double.MAX_VALUE;
		for (BricksValueDataObject value : values) {
			min = Math.min(min, value(value));
			max = Math.max(max, value(value));
		}
		// square root rule; values all alike give one class of width 1 around them
		int classes = max > min ? Math.min(MAX_CLASSES, (int) Math.ceil(Math.sqrt(values.size()))) : 1;
		double width = max > min ? (max - min) / classes : 1;
		double low = max > min ? min : min - 0.5;
		double[] counts = new double[classes], hours = new double[classes];
		for (int i = 0; i < values.size(); i++) {
			int c = Math.min(classes - 1, (int) ((value(values.get(i)) - low) / width));
			counts[c]++;
			if (i + 1 < values.size()) {
				hours[c] += hoursBetween(values.get(i), values.get(i + 1));
			}
		}
		List<double[]> histo = new ArrayList<double[]>(), density = new ArrayList<double[]>(), timeweight = new ArrayList<double[]>();
		for (int c = 0; c < classes; c++) {
			double center = low + (c + 0.5) * width;
			histo.add(new double[] { center, counts[c] });
			density.add(new double[] { center, counts[c] / (values.size() * width) });
			timeweight.add(new double[] { center, hours[c] });
		}
		writeChart(fileName("custom_brickvalue_histo_", techId), title + ": number of values by value", histo);
		writeChart(fileName("custom_brickvalue_probabilitydensity_", techId), title + ": probability density by value", density);
		writeChart(fileName("custom_brickvalue_timeweight_", techId), title + ": hours by value", timeweight);

		ArrayList<String> perValue = new ArrayList<String>();
		if ("01".equals(brick.getBricktype())) {
			// value -> [begin, hours] of each period at it that ended; the last one still lasts
			Map<String, List<double[]>> periods = new TreeMap<String, List<double[]>>();
			for (int start = 0, i = 1; i <= values.size(); i++) {
				if (i == values.size() || value(values.get(i)) != value(values.get(start))) {
					String key = values.get(start).getReadingvalue().stripTrailingZeros().toPlainString();
					if (!periods.containsKey(key)) {
						periods.put(key, new ArrayList<double[]>());
					}
					List<double[]> ofValue = periods.get(key);
					if (i < values.size()) {
						ofValue.add(new double[] { values.get(start).getCreatedtimestamp().getTime(), hoursBetween(values.get(start), values.get(i)) });
					}
					start = i;
				}
			}
			for (Map.Entry<String, List<double[]>> ofValue : periods.entrySet()) {
				String name = fileName("custom_brickvalue_timeweight_", techId + "_" + ofValue.getKey());
				writeChart(name, title + ": hours at " + ofValue.getKey() + " by begin", ofValue.getValue());
				perValue.add(name.substring("js/".length()) + ".js");
			}
		}
		return perValue;
	}

	/** the brick, the number of its values and the latest of them, newest first */
	public JSPValuesViewCompositeDataObject listAllValuesForBrick(String techId) {
		return new JSPValuesViewCompositeDataObject(new BricksFacade().findBrickByUniqueId(techId),
				new BricksValueFacade().countBrickValueByBrickUniqueID(techId), latestValues(techId));
	}

	/** the latest jspvalues.bricklatestXvaluesList.listlength values, newest first */
	private static List<BricksValueDataObject> latestValues(String techId) {
		return new BricksValueFacade().findLatestBrickValuesForBrick(techId,
				PropertiesFileReader.getInstance().getPropertyAsInt("jspvalues.bricklatestXvaluesList.listlength"));
	}

	private static double value(BricksValueDataObject value) {
		return value.getReadingvalue().doubleValue();
	}

	private static double hoursBetween(BricksValueDataObject from, BricksValueDataObject to) {
		return (to.getCreatedtimestamp().getTime() - from.getCreatedtimestamp().getTime()) / HOUR_MS;
	}

	private static String fileName(String prefix, String id) {
		return "js/" + prefix + new IDGenerator().comformIDToJS(id);
	}

	/** the series [[x, y], ...] and its chart */
	public static void writeChart(String name, String title, List<double[]> points) {
		StringBuilder json = new StringBuilder("[");
		for (double[] point : points) {
			json.append(json.length() > 1 ? "," : "").append('[').append(point[0]).append(',').append(point[1]).append(']');
		}
		JSONFileUpdate.writeDocrootFile(name + ".json", json.append(']').toString());
		PrepareChartView.writeChartScript(name + ".js", name + ".json", title, 0);
	}
}
