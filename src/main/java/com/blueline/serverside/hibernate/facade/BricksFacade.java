/*
 * Reads and writes brick rows, each in its own HibernateUtil session. A brick has a technical id
 * (uniqueId, used by get) and a brickuniqueid that more than one row can share, which is why
 * lookups by brickuniqueid return lists or pick a first match. Lists are sorted by brickuniqueid.
 */
package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * The bricks, table brickst.
 */
public class BricksFacade {
	private static final String FROM = "from BricksDataObject ";
	private static final String ORDER = " order by brickuniqueid";

	public List<BricksDataObject> findAllBricks() {
		return list(BricksDataObject.class, FROM + ORDER);
	}

	public List<BricksDataObject> findBrickByBrickUniqueId(String brickuniqueid) {
		return list(BricksDataObject.class, FROM + "where brickuniqueid = ?1" + ORDER, brickuniqueid);
	}

	public BricksDataObject findBrickByUniqueId(String techId) {
		return HibernateUtil.get(BricksDataObject.class, techId);
	}

	/** the brick of this technical id, else the first one of this brickuniqueid, else null */
	public BricksDataObject findBrick(String id) {
		BricksDataObject brick = findBrickByUniqueId(id);
		if (brick == null) {
			// Fallback when id is not a technical id: among bricks with that brickuniqueid, the
			// one with the highest status wins, e.g. two rows "ABC" with status 0 and 1 give the
			// status-1 row.
			brick = HibernateUtil.first(BricksDataObject.class, FROM + "where brickuniqueid = ?1 order by status desc", id);
		}
		return brick;
	}

	/** the bricks whose brickuniqueid contains the pattern */
	public List<BricksDataObject> findAllBricksWithBricksUniqueIdLike(String pattern) {
		// The pattern is wrapped in %, so "12" matches "A12B"; any % or _ inside it acts as a LIKE
		// wildcard.
		return list(BricksDataObject.class, FROM + "where brickuniqueid like ?1" + ORDER, "%" + pattern + "%");
	}

	public BricksDataObject createBrick(BricksUpdateObject buo) {
		BricksDataObject brick = new BricksDataObject(buo);
		brick.setUniqueId(new IDGenerator().getNewID());
		brick.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(brick);
	}

	/** the stored brick, or null when no brick has the technical id of buo */
	public BricksDataObject updateBrick(BricksUpdateObject buo) {
		// The null check comes first, so no lookup is made with a null id.
		if (buo.getUniqueId() == null || findBrickByUniqueId(buo.getUniqueId()) == null) {
			return null;
		}
		return HibernateUtil.merge(new BricksDataObject(buo));
	}

	public List<BricksDataObject> findAllPullBricks() {
		// pushpull is compared with the exact strings "pull" and "push".
		return list(BricksDataObject.class, FROM + "where pushpull = ?1" + ORDER, "pull");
	}

	public List<BricksDataObject> findAllPushBricks() {
		return list(BricksDataObject.class, FROM + "where pushpull = ?1" + ORDER, "push");
	}

	public List<BricksDataObject> findAllBricksWithStatus(int status) {
		return list(BricksDataObject.class, FROM + "where status = ?1" + ORDER, status);
	}
}
