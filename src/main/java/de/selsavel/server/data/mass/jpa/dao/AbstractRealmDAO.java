/*
 * Base for DAOs bound to one CustomerManager, held as realm, alongside the inherited entity
 * manager. listAllInRealm filters by the entity's customerManager attribute, while
 * getAnyAccessibleEntity applies no filter and only checks that one row can be read. as() builds
 * another realm DAO on the same realm and the same manager, so both share one persistence context,
 * and closing either one closes that shared manager.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRealmDAO<T extends AbstractEntity> extends AbstractDAO {

	private static final Logger logger = LoggerFactory.getLogger(AbstractRealmDAO.class);

	protected final CustomerManager realm;

	public AbstractRealmDAO(CustomerManager realm) {
		this(realm, new SelsavelEntityManager(SelsavelPersistence.getEmFactory()));
	}

	public AbstractRealmDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(em);
		this.realm = realm;
	}

	@Override
	public void refresh(Object entity) {
		em.flush();
		em.refresh(entity);
	}

	public CustomerManager getRealm() {
		return realm;
	}

	/**
	 * Needs the entity class to map a customerManager attribute; any query failure is logged and
	 * yields an empty list, so an error looks the same as no rows.
	 */
	public List<T> listAllInRealm(Class<T> clazz) {
		try {
			final TypedQuery<T> q = em.createQuery(
					"SELECT res FROM " + clazz.getName() + " res where res.customerManager=:realm", clazz);
			q.setParameter("realm", realm);
			return q.getResultList();
		} catch (Exception ex) {
			logger.error("could not access realm projects", ex);
			return Collections.emptyList();
		}
	}

	/**
	 * returns any entity of the given class that can be read through this dao,
	 * or an empty optional if there is none or the data is not accessible
	 * 
	 * @param clazz
	 * @return
	 */
	public final Optional<T> getAnyAccessibleEntity(Class<T> clazz) {
		try {
			final TypedQuery<T> q = em.createQuery("SELECT res FROM " + clazz.getName() + " res", clazz);
			// One row is enough to show that the data can be read.
			q.setMaxResults(1);
			return q.getResultStream().findAny();
		} catch (Exception ex) {
			logger.error("realm data is not accessible.", ex);
			return Optional.empty();
		}
	}

	/**
	 * Needs a public constructor taking (CustomerManager, SelsavelEntityManager); returns null
	 * when there is none or it fails.
	 */
	public <O extends AbstractRealmDAO<?>> O as(Class<O> clazz) {
		try {
			return clazz.getConstructor(CustomerManager.class, SelsavelEntityManager.class).newInstance(this.realm,
					this.getEm());
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			logger.error("could not instantiate dao: {}", clazz);
			return null;
		}
	}
}
