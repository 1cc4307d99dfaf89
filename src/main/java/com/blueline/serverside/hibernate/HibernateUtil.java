/*
 * Builds one Hibernate SessionFactory on first use, over the H2 database named by the db.url
 * property, with the entity classes registered and the schema updated by Hibernate. Every public
 * helper goes through inSession, which opens a new session and transaction for each call, commits
 * when the work returns and rolls back when it throws a RuntimeException. list, first and execute
 * bind positional parameters with bind. get, save and merge act on a single entity. Because the
 * session closes when each call ends, returned entities are detached, and two helper calls never
 * share a transaction.
 */
package com.blueline.serverside.hibernate;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.ActionDataObject;
import com.jalmefen.util.global.dto.ActionLogDataObject;
import com.jalmefen.util.global.dto.BrickDirectRuleDataObject;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksHistoValueDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.CalibrationDataObject;
import com.jalmefen.util.global.dto.CalibrationValueDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.NmBricksFTPServerDataObject;
import com.jalmefen.util.global.dto.RuleDataObject;

import java.util.List;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

/**
 * The one SessionFactory of the program (H2 database of the setting db.url, schema kept up to
 * date by Hibernate) and the session handling the facades share: one session per call.
 */
public class HibernateUtil {
	/**
	 * Only these classes are mapped, so HQL naming any other class fails.
	 */
	private static final Class<?>[] ENTITIES = { BricksDataObject.class, BricksValueDataObject.class,
			BrickDirectRuleDataObject.class, BricksHistoValueDataObject.class, RuleDataObject.class, ActionDataObject.class,
			ActionLogDataObject.class, FTPServerDataObject.class, NmBricksFTPServerDataObject.class, CalibrationDataObject.class,
			CalibrationValueDataObject.class };

	private static SessionFactory sessionFactory;

	/**
	 * Synchronized so that concurrent first calls build a single factory; db.url is read only
	 * then. If the build throws, the field stays null and the next call tries again.
	 */
	private static synchronized SessionFactory sessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration()
					.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
					.setProperty("hibernate.connection.url", PropertiesFileReader.getInstance().getProperty("db.url"))
					.setProperty("hibernate.connection.username", "sa")
					.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
					.setProperty("hibernate.hbm2ddl.auto", "update");
			for (Class<?> entity : ENTITIES) {
				cfg.addAnnotatedClass(entity);
			}
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}

	/** runs the work in one session and one transaction */
	public static <T> T inSession(Function<Session, T> work) {
		// try-with-resources closes the session on every path, after the commit or the rollback.
		try (Session session = sessionFactory().openSession()) {
			Transaction tx = session.beginTransaction();
			try {
				T result = work.apply(session);
				tx.commit();
				return result;
			} catch (RuntimeException e) {
				// Rolls back before rethrowing, so a failed work leaves no partial writes from
				// this call.
				tx.rollback();
				throw e;
			}
		}
	}

	/** HQL with the positional parameters ?1, ?2, ... bound to params */
	public static <T> List<T> list(Class<T> type, String hql, Object... params) {
		return inSession(s -> query(s, type, hql, params).list());
	}

	/** the first result of the HQL, or null */
	public static <T> T first(Class<T> type, String hql, Object... params) {
		// setMaxResults(1) keeps uniqueResult from failing when several rows match; no row gives
		// null.
		return inSession(s -> query(s, type, hql, params).setMaxResults(1).uniqueResult());
	}

	/**
	 * Public so that callers inside their own inSession can add limits such as setMaxResults
	 * before listing.
	 */
	public static <T> Query<T> query(Session session, Class<T> type, String hql, Object... params) {
		return bind(session.createQuery(hql, type), params);
	}

	/** the number of rows the HQL update or delete changed */
	public static int execute(String hql, Object... params) {
		return inSession(s -> bind(s.createQuery(hql), params).executeUpdate());
	}

	private static <Q extends Query<?>> Q bind(Q query, Object... params) {
		for (int i = 0; i < params.length; i++) {
			// The i-th value binds to ?(i+1): params ("a", 5) set ?1 = "a" and ?2 = 5; no params
			// binds nothing.
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}

	public static <T> T get(Class<T> type, String id) {
		return inSession(s -> s.get(type, id));
	}

	public static <T> T save(T entity) {
		return inSession(s -> {
			s.save(entity);
			// Returns the same instance that was passed in, now holding whatever save assigned.
			return entity;
		});
	}

	public static <T> T merge(T entity) {
		return inSession(s -> {
			@SuppressWarnings("unchecked")
			T merged = (T) s.merge(entity);
			return merged;
		});
	}
}
