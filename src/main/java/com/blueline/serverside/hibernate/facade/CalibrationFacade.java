package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.CalibrationDataBag;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationUpdateBag;
import com.jalmefen.util.global.dto.CalibrationUpdateObject;
import com.jalmefen.util.global.dto.CalibrationValueDataBagByBrick;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The calibrations (table calibrationt, their bricks in calibrationbrickt) and the readings taken
 * while they run (calibrationvaluet). Calibration ids are technical ids.
 */
public class CalibrationFacade {
	private static final String VALUES = "from CalibrationValueDataObject where calibrationuniqueId = ?1 ";

	public ArrayList<CalibrationDataObject> findCalibrationWithStatus(int status) {
		return new ArrayList<CalibrationDataObject>(list(CalibrationDataObject.class, "from CalibrationDataObject where status = ?1", status));
	}

	public CalibrationDataObject findCalibrationByUniqueId(String calibrationID) {
		return HibernateUtil.get(CalibrationDataObject.class, calibrationID);
	}

	/** the calibration with its bricks, or null */
	public CalibrationDataBag findCalibrationByUniqueIdReturnBag(String calibrationUniqueId) {
		CalibrationDataObject cdo = findCalibrationByUniqueId(calibrationUniqueId);
		return cdo == null ? null : bag(cdo);
	}

	/** all calibrations with their bricks, oldest first */
	public ArrayList<CalibrationDataBag> findAllCalibrations() {
		ArrayList<CalibrationDataBag> bags = new ArrayList<CalibrationDataBag>();
		for (CalibrationDataObject cdo : list(CalibrationDataObject.class, "from CalibrationDataObject order by createdtimestamp, uniqueId")) {
			bags.add(bag(cdo));
		}
		return bags;
	}

	private static CalibrationDataBag bag(CalibrationDataObject cdo) {
		CalibrationDataBag bag = new CalibrationDataBag(cdo);
		for (String techId : cdo.getBrickids()) {
			BricksDataObject brick = new BricksFacade().findBrickByUniqueId(techId);
			if (brick != null) {
				bag.getBricks().add(brick);
			}
		}
		return bag;
	}

	/**
	 * stores the calibration with the bricks of the bag; a reference brick given by its
	 * brickuniqueid is stored by its technical id
	 */
	public CalibrationDataBag createCalibration(CalibrationUpdateBag cub) {
		CalibrationDataObject cdo = new CalibrationDataObject(cub.getCalibration());
		cdo.setUniqueId(new IDGenerator().getNewID());
		if (cdo.getCreatedtimestamp() == null) {
			cdo.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		}
		cdo.getBrickids().clear();
		for (BricksDataObject brick : cub.getBricks()) {
			cdo.getBrickids().add(brick.getUniqueId());
			if (brick.getBrickuniqueid().equals(cdo.getReference())) {
				cdo.setReference(brick.getUniqueId());
			}
		}
		return bag(HibernateUtil.save(cdo));
	}

	public CalibrationDataObject updateCalibration(CalibrationUpdateObject cuo) {
		return HibernateUtil.merge(new CalibrationDataObject(cuo));
	}

	/** the calibrations of the bags, in their order */
	public ArrayList<CalibrationDataObject> manipulateDataBags(ArrayList<CalibrationDataBag> bags) {
		ArrayList<CalibrationDataObject> calibrations = new ArrayList<CalibrationDataObject>();
		for (CalibrationDataBag bag : bags) {
			calibrations.add(bag.getCalibration());
		}
		return calibrations;
	}

	/** the values of the bag's calibration among the values given, per brick of the bag in its order */
	public ArrayList<CalibrationValueDataBagByBrick> manipulateDataBags(CalibrationDataBag bag, ArrayList<CalibrationValueDataObject> values) {
		ArrayList<CalibrationValueDataBagByBrick> byBrick = new ArrayList<CalibrationValueDataBagByBrick>();
		for (BricksDataObject brick : bag.getBricks()) {
			CalibrationValueDataBagByBrick ofBrick = new CalibrationValueDataBagByBrick();
			for (CalibrationValueDataObject value : values) {
				if (value.getCalibrationuniqueId().equals(bag.getCalibration().getUniqueId())
						&& value.getBrickstuniqueId().equals(brick.getUniqueId())) {
					ofBrick.getCalibrationValuesList().add(value);
				}
			}
			byBrick.add(ofBrick);
		}
		return byBrick;
	}

	/** the values of all calibrations that have no calibration value yet, oldest first */
	public ArrayList<CalibrationValueDataObject> findAllCalibrationValuesWithCalibrationValueNull() {
		return new ArrayList<CalibrationValueDataObject>(list(CalibrationValueDataObject.class,
				"from CalibrationValueDataObject where calibrationvalue is null order by createdtimestamp, uniqueId"));
	}

	public long countCalibrationValuesByCalibrationBag(CalibrationDataBag bag) {
		return HibernateUtil.first(Long.class, "select count(*) " + VALUES, bag.getCalibration().getUniqueId());
	}

	/** the highest reading of the calibration, or null */
	public BigDecimal findMaxCalibrationValueByCalibrationID(String calibrationUniqueId) {
		return HibernateUtil.first(BigDecimal.class, "select max(readingvalue) " + VALUES, calibrationUniqueId);
	}

	/** the lowest reading of the calibration, or null */
	public BigDecimal findMinCalibrationValueByCalibrationID(String calibrationUniqueId) {
		return HibernateUtil.first(BigDecimal.class, "select min(readingvalue) " + VALUES, calibrationUniqueId);
	}

	/** the values of the calibration, oldest first */
	public ArrayList<CalibrationValueDataObject> findCalibrationValuesByCalibrationID(String calibrationUniqueId) {
		return new ArrayList<CalibrationValueDataObject>(
				list(CalibrationValueDataObject.class, VALUES + "order by createdtimestamp, uniqueId", calibrationUniqueId));
	}

	/** records the stored reading for each running calibration (status other than 0) of its brick */
	public void createCalibrationValues(BricksValueDataObject reading) {
		for (String calibrationId : list(String.class, "select c.uniqueId from CalibrationDataObject c join c.brickids b where c.status <> 0 and b = ?1",
				reading.getBrickstuniqueId())) {
			CalibrationValueDataObject value = new CalibrationValueDataObject();
			value.setUniqueId(new IDGenerator().getNewID());
			value.setCalibrationuniqueId(calibrationId);
			value.setBrickstuniqueId(reading.getBrickstuniqueId());
			value.setReadingvalue(reading.getReadingvalue());
			value.setCreatedtimestamp(reading.getCreatedtimestamp());
			HibernateUtil.save(value);
		}
	}

	public void updateCalibrationValues(List<CalibrationValueDataObject> values) {
		HibernateUtil.inSession(s -> {
			for (CalibrationValueDataObject value : values) {
				s.merge(value);
			}
			return null;
		});
	}

	/** deletes the calibration, its bricks and its values */
	public void deleteCalibration(String calibrationUniqueId) {
		HibernateUtil.execute("delete from CalibrationValueDataObject where calibrationuniqueId = ?1", calibrationUniqueId);
		HibernateUtil.inSession(s -> {
			s.delete(s.get(CalibrationDataObject.class, calibrationUniqueId));
			return null;
		});
	}
}
