package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.DataProducerSummaryDataObject;
import com.jalmefen.util.global.dto.DataProducerSummaryDataObject.Producer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The data producers page: which bricks delivered how many data points.
 */
public class PrepareDataProducerView {
	/** the chart data of the page, in the docroot */
	private static final String TOP_JSON_FILE = "data-points-total-top.json";

	/**
	 * all producers, most data points first, and data-points-total-top.json: the data points of
	 * the top producers by rank 1..top and, as rank top + 1, those of all others. Without any
	 * data point the first producer is missing: IndexOutOfBoundsException.
	 */
	public DataProducerSummaryDataObject createJsonFileDataPointsTotalForTop(int top) {
		List<Object[]> rows = new BricksValueFacade().countBrickValuesByBrick();
		Date start = (Date) rows.get(0)[2], end = (Date) rows.get(0)[3];
		BricksFacade bf = new BricksFacade();
		List<Producer> producers = new ArrayList<Producer>();
		long total = 0, others = 0;
		StringBuilder json = new StringBuilder("[");
		for (Object[] row : rows) {
			long count = (Long) row[1];
			start = start.before((Date) row[2]) ? start : (Date) row[2];
			end = end.after((Date) row[3]) ? end : (Date) row[3];
			producers.add(new Producer((String) row[0], bf.findBrickByUniqueId((String) row[0]), count));
			total += count;
			if (producers.size() <= top) {
				json.append(json.length() > 1 ? "," : "").append('[').append(producers.size()).append(',').append(count).append(']');
			} else {
				others += count;
			}
		}
		json.append(json.length() > 1 ? "," : "").append('[').append(Math.min(top, producers.size()) + 1).append(',').append(others).append("]]");
		JSONFileUpdate.writeDocrootFile(TOP_JSON_FILE, json.toString());
		return new DataProducerSummaryDataObject(producers, start, end, total);
	}
}
