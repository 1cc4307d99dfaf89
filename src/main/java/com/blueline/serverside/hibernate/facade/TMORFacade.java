package com.blueline.serverside.hibernate.facade;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.util.global.dto.DeleteBrickDataTreeResultDataObject;

import org.hibernate.Session;

/**
 * Work across the tables of a brick.
 */
public class TMORFacade {
	private static final String RULES = "(select r.uniqueId from RuleDataObject r where r.bricksuniqueId = ?1)";

	/**
	 * deletes the brick of the technical id with its data tree in one transaction: its values, its
	 * rules with their actions and action logs, its history rows, then the brick
	 */
	public DeleteBrickDataTreeResultDataObject deleteBrickDataTree(String techId) {
		return HibernateUtil.inSession(s -> {
			int values = delete(s, "BricksValueDataObject where brickstuniqueId = ?1", techId);
			int actionlogs = delete(s, "ActionLogDataObject where ruleuniqueId in " + RULES, techId);
			int actions = delete(s, "ActionDataObject where ruleuniqueId in " + RULES, techId);
			int rules = delete(s, "RuleDataObject where bricksuniqueId = ?1", techId);
			int histovalues = delete(s, "BricksHistoValueDataObject where brickstuniqueId = ?1", techId);
			int bricks = delete(s, "BricksDataObject where uniqueId = ?1", techId);
			return new DeleteBrickDataTreeResultDataObject(values, rules, actions, actionlogs, histovalues, bricks);
		});
	}

	private static int delete(Session s, String what, String techId) {
		return s.createQuery("delete from " + what).setParameter(1, techId).executeUpdate();
	}
}
