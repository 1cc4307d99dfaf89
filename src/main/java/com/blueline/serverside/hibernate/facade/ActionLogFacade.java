/*
 * Stores and reads action log rows, each method in its own session through HibernateUtil. Reads
 * sort newest first by createdtimestamp, with uniqueId breaking ties, so rows with equal times
 * still come back in a fixed order.
 */
package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.ActionLogUpdateObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * The runs of the actions, table actionlogt.
 */
public class ActionLogFacade {
	private static final String FROM = "from ActionLogDataObject ";
	private static final String NEWEST_FIRST = " order by createdtimestamp desc, uniqueId desc";

	/** stores the row; its time is now unless it has one */
	public ActionLogDataObject createActionLog(ActionLogUpdateObject aluo) {
		ActionLogDataObject log = new ActionLogDataObject(aluo);
		log.setUniqueId(new IDGenerator().getNewID());
		// A time already set in aluo is kept, so a row can be stored with an earlier time.
		if (log.getCreatedtimestamp() == null) {
			log.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		}
		return HibernateUtil.save(log);
	}

	public List<ActionLogDataObject> findActionLogByRuleUniqueId(String ruleUniqueId) {
		return list(ActionLogDataObject.class, FROM + "where ruleuniqueId = ?1" + NEWEST_FIRST, ruleUniqueId);
	}

	/** the latest rows, newest first, at most limit of them */
	public List<ActionLogDataObject> findLatestActionLogs(int limit) {
		return HibernateUtil.inSession(s -> HibernateUtil.query(s, ActionLogDataObject.class, FROM + NEWEST_FIRST)
				.setMaxResults(Math.max(0, limit)).list());
	}

	/** the latest row of each rule, newest first */
	public List<ActionLogDataObject> findLatestActionLogOfEachRule() {
		// Correlated subquery that keeps each row whose time equals its rule's maximum, so two
		// rows of one rule sharing that time both appear.
		return list(ActionLogDataObject.class, FROM + "a where a.createdtimestamp = (select max(b.createdtimestamp) from ActionLogDataObject b"
				+ " where b.ruleuniqueId = a.ruleuniqueId)" + NEWEST_FIRST);
	}

	public long countAllActionLogs() {
		// count(*) always yields one row, so the Long is never null here.
		return HibernateUtil.first(Long.class, "select count(*) " + FROM);
	}

	public void deleteActionLog(ActionLogUpdateObject aluo) {
		HibernateUtil.execute("delete from ActionLogDataObject where uniqueId = ?1", aluo.getUniqueId());
	}
}
