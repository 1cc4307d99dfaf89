package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionUpdateObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * The actions of the rules, table actiont.
 */
public class ActionFacade {
	private static final String FROM = "from ActionDataObject ";
	private static final String ORDER = " order by createdtimestamp, uniqueId";

	public ActionDataObject createAction(ActionUpdateObject auo) {
		ActionDataObject action = new ActionDataObject(auo);
		action.setUniqueId(new IDGenerator().getNewID());
		action.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(action);
	}

	public ActionDataObject findActionByUniqueId(String actionId) {
		return actionId == null ? null : HibernateUtil.get(ActionDataObject.class, actionId);
	}

	public List<ActionDataObject> findActionByRuleUniqueId(String ruleUniqueId) {
		return list(ActionDataObject.class, FROM + "where ruleuniqueId = ?1" + ORDER, ruleUniqueId);
	}

	/** writes the values of auo over the stored action of its technical id; null when there is none */
	public ActionDataObject updateAction(ActionUpdateObject auo) {
		if (findActionByUniqueId(auo.getUniqueId()) == null) {
			return null;
		}
		return HibernateUtil.merge(new ActionDataObject(auo));
	}

	/** the action only: its log rows stay with the rule (they are deleted with it) */
	public void deleteAction(ActionUpdateObject auo) {
		HibernateUtil.execute("delete from ActionDataObject where uniqueId = ?1", auo.getUniqueId());
	}
}
