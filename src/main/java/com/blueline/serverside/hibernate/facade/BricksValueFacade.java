package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksValueDataObject;

import java.sql.Timestamp;
import java.util.Collection;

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
}
