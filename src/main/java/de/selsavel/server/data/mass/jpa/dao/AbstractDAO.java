/*
 * Base JPA data-access class: each instance wraps one SelsavelEntityManager and offers lookups,
 * existence checks, listing, persisting and transaction helpers over it. The static with and
 * consumeWith build a subclass through its no-argument constructor, run a callback on it and close
 * it afterwards, also when the callback throws. The transaction entry points are synchronized on
 * the DAO, so one instance runs one transaction callback at a time. userIsGuest reads the current
 * Shiro subject and uses no DAO state.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

import security.Subjects;

/**
 * Base for DAOs that own one SelsavelEntityManager; close() closes it, so a DAO and its manager
 * share one lifetime.
 */
public abstract class AbstractDAO implements Closeable {

	private static final Logger logger = LoggerFactory.getLogger(AbstractDAO.class);

	/**
	 * Fetched once from the manager at construction; exists builds its count query with it.
	 */
	protected final CriteriaBuilder cb;

	/**
	 * Every query, flush and transaction in this class goes through this manager.
	 */
	protected SelsavelEntityManager em;

	protected AbstractDAO(SelsavelEntityManager em) {
		this.em = em;
		this.cb = em.getCriteriaBuilder();
	}

	/**
	 * True only for an authenticated subject whose principal's string form is exactly "guest"; a
	 * missing subject throws NullPointerException from requireNonNull.
	 */
	public static boolean userIsGuest() {
		Subject currentUser = Subjects.getSubject();
		Objects.requireNonNull(currentUser);
		logger.debug("user: '{}' / '{}'", currentUser, currentUser.getPrincipal());
		return currentUser.isAuthenticated() && "guest".equals(currentUser.getPrincipal().toString());
	}

	public void flush() {
		em.flush();
	}

	/**
	 * Returns null both when the no-argument constructor is missing, inaccessible or throws, and
	 * when f itself returns null, so callers cannot tell these cases apart. Runtime exceptions
	 * from f propagate after the finally block has closed the instance.
	 */
	public static <I extends AbstractDAO, T> T with(Class<I> clazz, Function<I, T> f) {
		I instance = null;
		T result = null;
		try {
			instance = clazz.getDeclaredConstructor().newInstance();
			result = f.apply(instance);
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			LoggerFactory.getLogger(AbstractDAO.class).error("error creating dao", e);
		} finally {
			// instance stays null when construction failed, so there is nothing to close.
			if (instance != null)
				instance.close();
		}

		return result;
	}

	/**
	 * Works like with but without a result; a construction failure is logged and f is not called.
	 */
	public static <I extends AbstractDAO> void consumeWith(Class<I> clazz, Consumer<I> f) {
		final I instance;
		try {
			instance = clazz.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException
				| InvocationTargetException e) {
			LoggerFactory.getLogger(AbstractDAO.class).error("error creating dao", e);
			return;
		}
		// Closes the DAO after f returns or throws.
		try (final I temp = instance) {
			f.accept(temp);
		}
	}

	/**
	 * Flushes first so pending changes are written before refresh rereads the entity's state from
	 * the database, rather than being overwritten.
	 */
	public void refresh(Object entity) {
		em.flush();
		em.refresh(entity);
	}

	/**
	 * Synchronized on this DAO, so callers sharing one instance run their transactions one after
	 * another; the function's result is returned as it is.
	 */
	public synchronized <E> E getInTransaction(Function<SelsavelEntityManager, E> function) {
		return em.getInTransaction(function);
	}

	public synchronized AbstractDAO inTransaction(Consumer<SelsavelEntityManager> consumer) {
		em.inTransaction(consumer);
		return this;
	}

	public synchronized AbstractDAO inTransaction(BiConsumer<SelsavelEntityManager, TransactionStatus> consumer) {
		em.inTransaction(consumer);
		return this;
	}

	public <T> T merge(T entity) {
		return em.merge(entity);
	}

	/**
	 * getReference may hand back a lazy proxy without reading the database, so a missing id can
	 * show up only when the proxy is first used; exceptions thrown here are logged and turned into
	 * null.
	 */
	public <T extends AbstractEntity> T getById(Class<T> resultClass, long id) {
		try {
			return em.getReference(resultClass, id);
		} catch (Exception ex) {
			logger.error("error getting by id: {}, {}", resultClass, id, ex);
			return null;
		}
	}

	/**
	 * Counts the rows whose id attribute equals id and returns true for a count of 1 or more; the
	 * entity must map an attribute named id.
	 */
	public <T extends AbstractEntity> boolean exists(Class<T> entityClass, long id) {
		final CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		final Root<T> from = cq.from(entityClass);
		cq.select(cb.count(from));
		cq.where(cb.equal(from.get("id"), id));
		final TypedQuery<Long> tq = em.createQuery(cq);
		return tq.getSingleResult() > 0;
	}

	public SelsavelEntityManager getEm() {
		return em;
	}

	/**
	 * Persists e in its own transaction and returns the same instance.
	 */
	public <T extends AbstractEntity> T save(T e) {
		inTransaction(manager -> {
			manager.persist(e);
		});
		return e;
	}

	/**
	 * Wildcard method: use with care.
	 */
	public <T> List<Long> listAllIds(Class<T> resClass) {
		// Builds the JPQL from the class's fully qualified name and returns the id of every row of
		// that type, with no filter.
		final TypedQuery<Long> q = em.createQuery("SELECT res.id FROM " + resClass.getName() + " res", Long.class);
		return q.getResultList();
	}

	@Override
	public void close() {
		em.close();
	}

	/**
	 * Wildcard method: use with care.
	 */
	public <T> List<T> listAll(Class<T> resClass) {
		final TypedQuery<T> q = em.createQuery("SELECT res FROM " + resClass.getName() + " res", resClass);
		return q.getResultList();
	}

	public <T> Stream<T> streamAll(Class<T> resClass) {
		final TypedQuery<T> q = em.createQuery("SELECT res FROM " + resClass.getName() + " res", resClass);
		// Same query as listAll, but the results are returned as a stream instead of a list.
		return q.getResultStream();
	}

	/**
	 * Runs the count query first, so getById is only called for an id that has a row.
	 */
	public <T extends AbstractEntity> Optional<T> getByIdIfExists(Class<T> resultClass, long id) {
		if (!exists(resultClass, id)) {
			return Optional.empty();
		} else {
			return Optional.of(getById(resultClass, id));
		}
	}

	public <T extends AbstractEntity> T reload(T entity) {
		// Looks up by the entity's runtime class and id, returning a reference from this DAO's
		// manager rather than the passed instance.
		return getById((Class<T>) entity.getClass(), entity.getId());
	}

	public <T extends AbstractEntity> Optional<T> reloadIfExists(T entity) {
		return getByIdIfExists((Class<T>) entity.getClass(), entity.getId());
	}

}
