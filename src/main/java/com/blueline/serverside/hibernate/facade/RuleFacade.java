package com.blueline.serverside.hibernate.facade;

import static com.blueline.serverside.hibernate.HibernateUtil.list;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.RuleDataObject;
import com.jalmefen.util.global.dto.RuleUpdateObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * The rules of the bricks, table rulet. Brick ids are technical ids.
 */
public class RuleFacade {
	private static final String FROM = "from RuleDataObject ";
	private static final String ORDER = " order by createdtimestamp, uniqueId";

	public RuleDataObject createRule(RuleUpdateObject ruo) {
		RuleDataObject rule = new RuleDataObject(ruo);
		rule.setUniqueId(new IDGenerator().getNewID());
		rule.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(rule);
	}

	public RuleDataObject findRuleByUniqueId(String ruleId) {
		return ruleId == null ? null : HibernateUtil.get(RuleDataObject.class, ruleId);
	}

	public List<RuleDataObject> findAllRules() {
		return list(RuleDataObject.class, FROM + ORDER);
	}

	public List<RuleDataObject> findRulesByBrickUniqueId(String techId) {
		return list(RuleDataObject.class, FROM + "where bricksuniqueId = ?1" + ORDER, techId);
	}

	/** writes the values of ruo over the stored rule of its technical id; null when there is none */
	public RuleDataObject updateRule(RuleUpdateObject ruo) {
		if (findRuleByUniqueId(ruo.getUniqueId()) == null) {
			return null;
		}
		return HibernateUtil.merge(new RuleDataObject(ruo));
	}

	/** the rule only: its actions and action logs are deleted by their facades */
	public void deleteRule(RuleUpdateObject ruo) {
		HibernateUtil.execute("delete from RuleDataObject where uniqueId = ?1", ruo.getUniqueId());
	}
}
