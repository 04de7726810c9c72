/*
 * Wraps a JPA EntityManager that is created lazily through Spring's shared-EntityManager factory,
 * and adds a read-only switch and transaction helpers. The read-only flag starts from the
 * database.readonly config value. While it is set, persist and merge throw SecurityException, and
 * string queries carry the EclipseLink read-only hint. persist, merge, refresh and remove run
 * through TransactionTemplate with its default propagation, so they join a transaction already
 * active on the thread or start and commit their own.
 */
package de.selsavel.server.data.mass.jpa;

import config.AppConfig;

import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import java.io.Closeable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

public class SelsavelEntityManager implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(SelsavelEntityManager.class);

    /**
     * Null until access(); holds Spring's shared proxy, which works on the EntityManager bound to
     * the current transaction.
     */
    private EntityManager em;
    private EntityManagerFactory emf;

    private boolean readOnly;

    public SelsavelEntityManager(EntityManagerFactory entityManagerFactory) {
        this.emf = entityManagerFactory;
        readOnly = AppConfig.get().get("database.readonly", false);
    }

    public TransactionTemplate getTransactionTemplate() {
        return new TransactionTemplate(SelsavelPersistence.getTransactionManager());
    }

    /**
     * Called before delegating to em; creates the proxy on first use and reuses it until close.
     */
    private void access() {
        if (em != null) {
            return;
        }
        em = SharedEntityManagerCreator.createSharedEntityManager(emf, null, true);
    }

    public void clear() {
        access();
        em.clear();
    }

    /**
     * In read-only mode this throws before any database work. A non-zero id only draws a warning;
     * the entity is still persisted.
     */
    public void persist(AbstractEntity entity) {
        if (readOnly) {
            throw new SecurityException();
        }
        if (entity.getId() != 0) {
            logger.warn("persisting existing object {} is likely an error... use plain commit", entity);
        }
        access();
        inTransaction(c -> em.persist(entity));
    }

    @Override
    public void close() {
        // Closes only a manager that was created and is still open; afterwards isOpen returns
        // false.
        if (em != null && em.isOpen()) {
            em.close();
        }
        em = null;
        emf = null;
    }

    public boolean isOpen() {
        return em != null && em.isOpen();
    }

    public <T> TypedQuery<T> createQuery(String qlString, Class<T> resultClass) {
        access();
        TypedQuery<T> q = em.createQuery(qlString, resultClass);
        // The hint asks EclipseLink to return results that are not tracked for changes.
        if (readOnly) {
            q.setHint("eclipselink.read-only", true);
        }
        return q;
    }

    public Query createQuery(String qlString) {
        access();
        Query q = em.createQuery(qlString);
        if (readOnly) {
            q.setHint("eclipselink.read-only", true);
        }
        return q;
    }

    public <T> T merge(final T entity) {
        // Returns the managed copy produced inside the transaction; under JPA merge semantics the
        // argument itself does not become managed.
        if (readOnly) {
            throw new SecurityException();
        }
        access();
        return getInTransaction(c -> em.merge(entity));
    }

    public CriteriaBuilder getCriteriaBuilder() {
        access();
        return em.getCriteriaBuilder();
    }

    public <T> T getReference(Class<T> entityClass,
            Object primaryKey) {
        access();
        return em.getReference(entityClass, primaryKey);
    }

    public <T> TypedQuery<T> createQuery(CriteriaQuery<T> criteriaQuery) {
        access();
        return em.createQuery(criteriaQuery);
    }

    public void refresh(Object entity) {
        access();
        inTransaction(c -> em.refresh(entity));
    }

    public boolean contains(Object entity) {
        access();
        return em.contains(entity);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public <T> TypedQuery<T> createNamedQuery(String name,
            Class<T> clazz) {
        access();
        return em.createNamedQuery(name, clazz);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void detach(Object entity) {
        access();
        em.detach(entity);
    }

    public <T extends AbstractEntity> T find(Class<T> entityClass, long id) {
        access();
        return em.find(entityClass, id);
    }

    public void remove(Object entity) {
        access();
        inTransaction(c -> em.remove(entity));
    }

    /**
     * Only reports whether a real Spring transaction is active on this thread; it starts none.
     */
    public boolean inTransaction() {
        return TransactionSynchronizationManager.isActualTransactionActive();
    }

    /**
     * Not wrapped in a transaction, so callers must already be inside one, as appendRawValues
     * checks before it flushes.
     */
    public void flush() {
        access();
        em.flush();
    }

    /**
     * Each call builds a fresh TransactionTemplate; with default propagation it joins any
     * surrounding transaction, so work done here commits or rolls back with that outer
     * transaction.
     */
    public <E> E getInTransaction(Function<SelsavelEntityManager,E> function) {
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        return template.execute((s) -> {
            return function.apply(this);
        });

    }

    public void inTransaction(final Consumer<SelsavelEntityManager> c) {
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        template.executeWithoutResult((s) -> {
            c.accept(this);
        });
    }
    /**
     * A two-argument lambda selects this overload over the Consumer one; the status lets the
     * callback mark the transaction rollback-only.
     */
    public void inTransaction(final BiConsumer<SelsavelEntityManager, TransactionStatus> c) {
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        template.executeWithoutResult((s) -> {
            c.accept(this, s);
        });
    }
}
