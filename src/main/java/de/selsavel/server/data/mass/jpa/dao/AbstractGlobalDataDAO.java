/*
 * Concrete DAO for entities not scoped to a realm; its constructors build a SelsavelEntityManager
 * from the shared factory or from a given factory, or wrap an existing manager. getById runs a
 * JPQL query on the id and returns the first match or null.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractGlobalDataDAO<T extends AbstractEntity> extends AbstractDAO {

	private static final Logger logger = LoggerFactory.getLogger(AbstractGlobalDataDAO.class);

	public AbstractGlobalDataDAO() {
		super(new SelsavelEntityManager(SelsavelPersistence.getEmFactory()));
	}

	public AbstractGlobalDataDAO(EntityManagerFactory emf) {
		super(new SelsavelEntityManager(emf));
	}

	public AbstractGlobalDataDAO(SelsavelEntityManager em) {
		super(em);
	}

	/**
	 * Unlike the inherited getReference lookup, this queries the database, so a missing row gives
	 * null instead of a proxy; a null id is rejected before any query runs.
	 */
	public T getById(Long id, Class<T> resClass) {
		if (id == null)
			throw new IllegalArgumentException("invalid entity id: null");
		final TypedQuery<T> q = em.createQuery("SELECT res FROM " + resClass.getName() + " res WHERE res.id=:id",
				resClass);
		q.setParameter("id", id);
		List<T> resList = q.getResultList();
		if (resList.isEmpty())
			return null;
		else
			return resList.get(0);
	}

}
