package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

/**
 * The values read from the bricks, table bricksvaluet. brickUniqueID arguments are technical ids
 * of bricks.
 */
public class BricksValueFacade {
	private static final String FROM = "from BricksValueDataObject where brickstuniqueId = ?1 ";

	public BricksValueDataObject createBrickValue(BricksValueDataObject value) {
		value.setUniqueId(new IDGenerator().getNewID());
		return HibernateUtil.save(value);
	}

	/** the values after the time, oldest first */
	public Collection<BricksValueDataObject> findBrickValueForBrickUniqueIDAfterTimestamp(String techId, Timestamp after) {
		return list(BricksValueDataObject.class, FROM + "and createdtimestamp > ?2 order by createdtimestamp", techId, after);
	}

	public BricksValueDataObject findLastBrickValueForBrick(String techId) {
		return HibernateUtil.first(BricksValueDataObject.class, FROM + "order by createdtimestamp desc", techId);
	}

	/** the value of the same brick stored just before this one (by time), or null */
	public BricksValueDataObject findBrickValueBefore(BricksValueDataObject value) {
		return HibernateUtil.first(BricksValueDataObject.class, FROM
				+ "and uniqueId <> ?2 and (createdtimestamp < ?3 or (createdtimestamp = ?3 and uniqueId < ?2)) order by createdtimestamp desc, uniqueId desc",
				value.getBrickstuniqueId(), value.getUniqueId(), value.getCreatedtimestamp());
	}

	public long countBrickValueByBrickUniqueID(String techId) {
		return HibernateUtil.first(Long.class, "select count(*) " + FROM, techId);
	}

	public long countAllBrickValues() {
		return HibernateUtil.first(Long.class, "select count(*) from BricksValueDataObject");
	}

	/** all stored values, by brick and time */
	public List<BricksValueDataObject> findAllBrickValues() {
		return list(BricksValueDataObject.class, "from BricksValueDataObject order by brickstuniqueId, createdtimestamp");
	}

	/** the latest values of the brick, newest first, at most count */
	public List<BricksValueDataObject> findLatestBrickValuesForBrick(String techId, int count) {
		return HibernateUtil.inSession(s -> HibernateUtil.query(s, BricksValueDataObject.class, FROM + "order by createdtimestamp desc", techId)
				.setMaxResults(count).list());
	}

	/** per brick with values: technical id, number of values, first and last time; most values first */
	public List<Object[]> countBrickValuesByBrick() {
		return list(Object[].class, "select brickstuniqueId, count(*), min(createdtimestamp), max(createdtimestamp) "
				+ "from BricksValueDataObject group by brickstuniqueId order by count(*) desc, brickstuniqueId");
	}

	public BricksValueDataObject findBrickValueOldestByBrickUniqueID(String techId) {
		return HibernateUtil.first(BricksValueDataObject.class, FROM + "order by createdtimestamp", techId);
	}

	/** the values of the day (yyyy-MM-dd, server time zone), oldest first */
	public Collection<BricksValueDataObject> findBrickValueByBrickUniqueIDAndDate(String techId, String day) {
		LocalDate date = LocalDate.parse(day);
		return list(BricksValueDataObject.class, FROM + "and createdtimestamp >= ?2 and createdtimestamp < ?3 order by createdtimestamp", techId,
				Timestamp.valueOf(date.atStartOfDay()), Timestamp.valueOf(date.plusDays(1).atStartOfDay()));
	}

	/** per day from the time on: the day and its number of values, oldest day first */
	public List<Object[]> countBrickValuesByDay(Timestamp from) {
		return list(Object[].class, "select cast(createdtimestamp as date), count(*) from BricksValueDataObject where createdtimestamp >= ?1 "
				+ "group by cast(createdtimestamp as date) order by cast(createdtimestamp as date)", from);
	}

	public void moveAllBrickValueFromBRickTo(String fromTechId, String toTechId) {
		HibernateUtil.execute("update BricksValueDataObject set brickstuniqueId = ?1 where brickstuniqueId = ?2", toTechId, fromTechId);
	}

	public void deleteAllBrickValueByBrickUniqueID(String techId) {
		HibernateUtil.execute("delete " + FROM, techId);
	}

	public long findCountBrickValueByBrickUniqueID(String techId) {
		return countBrickValueByBrickUniqueID(techId);
	}
}
