package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

/**
 * The daily history of the bricks' values, table brickshistovaluet. brickUniqueId arguments are
 * technical ids of bricks; days are given as yyyy-MM-dd.
 */
public class BricksHistoValueFacade {
	private static final String FROM = "from BricksHistoValueDataObject where brickstuniqueId = ?1 ";

	public BricksHistoValueDataObject createHistoryDataRecord(BricksHistoValueDataObject row) {
		row.setUniqueId(new IDGenerator().getNewID());
		row.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(row);
	}

	/** the rows of the brick, oldest day first */
	public List<BricksHistoValueDataObject> findHistoryDataByBrickUniqueId(String techId) {
		return list(BricksHistoValueDataObject.class, FROM + "order by historydate", techId);
	}

	/** the technical ids of the bricks that have rows */
	public List<String> findBricksWithHistoRecords() {
		return list(String.class, "select distinct brickstuniqueId from BricksHistoValueDataObject");
	}

	public List<BricksHistoValueDataObject> findHistoryDataByBrickUniqueIdAndDate(String techId, String day) {
		return list(BricksHistoValueDataObject.class, FROM + "and historydate = ?2", techId, Date.valueOf(day));
	}

	public void moveAllBrickHistoValueFromBrickTo(String fromTechId, String toTechId) {
		HibernateUtil.execute("update BricksHistoValueDataObject set brickstuniqueId = ?1 where brickstuniqueId = ?2", toTechId, fromTechId);
	}

	public void deleteHistoryDataRecordByUniqueID(String uniqueId) {
		HibernateUtil.execute("delete from BricksHistoValueDataObject where uniqueId = ?1", uniqueId);
	}
}
