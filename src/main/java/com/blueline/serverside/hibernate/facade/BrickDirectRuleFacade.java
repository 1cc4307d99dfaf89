package com.blueline.serverside.hibernate.facade;

import com.blueline.serverside.hibernate.HibernateUtil;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BrickDirectRuleUpdateObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * The direct rules of the radio modules, table brickdirectrulet.
 */
public class BrickDirectRuleFacade {

	public BrickDirectRuleDataObject createBrickDirectRule(BrickDirectRuleUpdateObject rule) {
		BrickDirectRuleDataObject created = new BrickDirectRuleDataObject(rule);
		created.setUniqueId(new IDGenerator().getNewID());
		created.setCreatedtimestamp(new Timestamp(System.currentTimeMillis()));
		return HibernateUtil.save(created);
	}

	/** the rules of the radio (16 characters), by rule id */
	public List<BrickDirectRuleDataObject> findBrickDirectRulesByBrickUniqueId(String bricksuniqueId) {
		return HibernateUtil.list(BrickDirectRuleDataObject.class,
				"from BrickDirectRuleDataObject where bricksuniqueId = ?1 order by ruleId", bricksuniqueId);
	}

	/** all direct rules, by radio and rule id */
	public List<BrickDirectRuleDataObject> findAllBrickDirectRules() {
		return HibernateUtil.list(BrickDirectRuleDataObject.class, "from BrickDirectRuleDataObject order by bricksuniqueId, ruleId");
	}

	/** the rule of this unique id, or null */
	public BrickDirectRuleDataObject findBrickDirectRuleByUniqueId(String uniqueId) {
		return HibernateUtil.get(BrickDirectRuleDataObject.class, uniqueId);
	}

	/** stores the values of the rule of the unique id of rule */
	public BrickDirectRuleDataObject updateBrickDirectRule(BrickDirectRuleUpdateObject rule) {
		return HibernateUtil.merge(new BrickDirectRuleDataObject(rule));
	}
}
