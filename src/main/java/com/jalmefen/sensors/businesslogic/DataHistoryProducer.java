package com.jalmefen.sensors.businesslogic;

import com.blueline.serverside.hibernate.facade.BricksFacade;
import com.blueline.serverside.hibernate.facade.BricksHistoValueFacade;
import com.blueline.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * The daily history of the bricks' values: one row per brick and day (days of the server's time
 * zone) with the number of that day's values, their minimum, maximum, average, standard deviation
 * and 20, 40, 50, 60 and 80 percentiles (linear between the two nearest values). Today is left
 * out, its values are not complete yet; a day without values gets no row.
 */
public class DataHistoryProducer {
	private static Logger logger = Logger.getLogger(DataHistoryProducer.class);

	/** the history of every brick */
	public void produceHistory() {
		for (BricksDataObject brick : new BricksFacade().findAllBricks()) {
			produceHistory(brick);
		}
	}

	/** the rows of the days from the brick's first value to yesterday that have none yet */
	public void produceHistory(BricksDataObject brick) {
		BricksValueDataObject oldest = new BricksValueFacade().findBrickValueOldestByBrickUniqueID(brick.getUniqueId());
		if (oldest == null) {
			return;
		}
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		for (LocalDate day = oldest.getCreatedtimestamp().toLocalDateTime().toLocalDate(); day.isBefore(LocalDate.now()); day = day.plusDays(1)) {
			if (bhvf.findHistoryDataByBrickUniqueIdAndDate(brick.getUniqueId(), day.toString()).isEmpty()) {
				produceDay(brick.getUniqueId(), day.toString());
			}
		}
	}

	/** replaces the brick's row of the day (yyyy-MM-dd) by one of its values now */
	public void produceHistorySingleDay(String day, String brickTechId) {
		BricksHistoValueFacade bhvf = new BricksHistoValueFacade();
		for (BricksHistoValueDataObject row : bhvf.findHistoryDataByBrickUniqueIdAndDate(brickTechId, day)) {
			bhvf.deleteHistoryDataRecordByUniqueID(row.getUniqueId());
		}
		produceDay(brickTechId, day);
	}

	private void produceDay(String techId, String day) {
		Collection<BricksValueDataObject> ofDay = new BricksValueFacade().findBrickValueByBrickUniqueIDAndDate(techId, day);
		if (ofDay.isEmpty()) {
			return;
		}
		double[] values = new double[ofDay.size()];
		double sum = 0;
		int i = 0;
		for (BricksValueDataObject value : ofDay) {
			values[i] = value.getReadingvalue().doubleValue();
			sum += values[i++];
		}
		Arrays.sort(values);
		double avg = sum / values.length;
		double squares = 0;
		for (double value : values) {
			squares += (value - avg) * (value - avg);
		}
		BricksHistoValueDataObject row = new BricksHistoValueDataObject();
		row.setBrickstuniqueId(techId);
		row.setHistorydate(Date.valueOf(day));
		row.setReadingcount(values.length);
		row.setReadingmin(decimal(values[0]));
		row.setReadingmax(decimal(values[values.length - 1]));
		row.setReadingavg(decimal(avg));
		row.setReadingstddev(decimal(Math.sqrt(squares / values.length)));
		row.setPrctl20(percentile(values, 0.2));
		row.setPrctl40(percentile(values, 0.4));
		row.setPrctl50(percentile(values, 0.5));
		row.setPrctl60(percentile(values, 0.6));
		row.setPrctl80(percentile(values, 0.8));
		new BricksHistoValueFacade().createHistoryDataRecord(row);
		logger.debug("HISTORY PRODUCED " + row);
	}

	private static BigDecimal percentile(double[] sorted, double p) {
		double rank = p * (sorted.length - 1);
		int below = (int) rank;
		return decimal(below + 1 < sorted.length ? sorted[below] + (rank - below) * (sorted[below + 1] - sorted[below]) : sorted[below]);
	}

	private static BigDecimal decimal(double value) {
		return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP);
	}
}
