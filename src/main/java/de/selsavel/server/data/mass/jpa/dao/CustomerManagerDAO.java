/*
 * Global, realm-independent data access for customer managers (realms) and realm entities. It
 * creates realms and grants ownership, lists the realms the current Shiro subject holds a given
 * permission on, and checks whether a realm is persisted and readable. It also offers generic
 * lookups by name and by a batch of ids.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.security.types.PermissionType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

public class CustomerManagerDAO extends AbstractGlobalDataDAO<CustomerManager>{
	private static final Logger logger = LoggerFactory.getLogger(CustomerManagerDAO.class);

	public CustomerManager getByName(final String name) {
		TypedQuery<CustomerManager> q = em.createQuery("SELECT p FROM CustomerManager p where p.name=:name", CustomerManager.class);
		q.setParameter("name", name);
		List<CustomerManager> res = q.getResultList();
		// Returns null, not an empty Optional, when no manager has the name, and the first row
		// when several do.
		if (res.isEmpty())
			return null;
		else
			return res.get(0);
	}

	public CustomerManagerDAO() {
		super();
	}

	public CustomerManagerDAO(SelsavelEntityManager em) {
		super(em);
	}

	public CustomerManagerDAO(EntityManagerFactory emf) {
		super(emf);
	}
	
	/**
	 * The database connection arguments are ignored, and only the id and owner are used.
	 */
	@Deprecated
	public CustomerManager createRealm(final String id, final SelsavelUser owner, final String dbDriver, final String dbUrl, final String dbUserName, final String dbPassword) {
		return createRealm(id, owner);
	}

	public CustomerManager createRealm(final String id, final SelsavelUser owner) {
			CustomerManager realm = new CustomerManager(id);
			// The persist is flushed inside its own transaction so the realm is in the database
			// before ownership is granted in `updateRealm`.
			inTransaction(em -> {
				em.persist(realm);
				em.flush();
			});
			updateRealm(realm, owner);
			return realm;
	}

	public CustomerManager updateRealm(final CustomerManager realm, final SelsavelUser owner) {
		UserDAO uDao = new UserDAO();
		// With a null owner no permission is changed, and the realm is returned as is.
		if (owner != null) {
			PermissionHelper.makeOwner(realm, owner, realm);
		}
		uDao.close();
		return realm;
	}
	

	/**
	 * Loads every customer manager and filters in memory against the subject bound to the current
	 * thread, so the cost grows with the total number of realms.
	 */
	public  Collection<CustomerManager> listSubjectRealms(final PermissionType permType) {
		List<CustomerManager> listAll = listAll(CustomerManager.class);
		Subject subject = Subjects.getSubject();
		return 
				listAll
				.stream()
				.filter(realm -> PermissionChecker.check().forRealm(realm).hasPermission(subject, permType))
				.collect(Collectors.toList());
	}

	public boolean isValidSubjectRealm(final CustomerManager realm) {
		if (realm == null) {
			logger.error("realm is null!");
			return false;
		}
		// An id below 1 is taken to mean the realm was never persisted.
		if (realm.getId() < 1L) {
			logger.error("realm {} was never saved!",realm.getName());
			return false;
		}
		try {			
			Optional<CustomerProject> optEntity = DAOs.with(CustomerProjectDAO.class, realm, dao -> {
				return dao.getAnyAccessibleEntity(CustomerProject.class);
			});
			// The realm passes when the project query runs without error and either finds no
			// project or finds one with a positive id. An exception is logged and yields false.
			if (!optEntity.isPresent() || optEntity
					.get().getId() > 0) {
				return true;
			}
		} catch (Exception ex) {
			logger.error("error accessing realm {}",realm.getName(),ex);
		}
		return false;
	}
	
	public Stream<RealmEntity> streamRealms() {
		final TypedQuery<RealmEntity> q = em.createQuery("SELECT realm FROM RealmEntity realm", RealmEntity.class);
		return q.getResultStream();
	}
	
	public Optional<RealmEntity> getRealm(final String realmName) {
		// Matches on the name of the realm entity's customer manager, and `findAny` picks one if
		// several share it.
		TypedQuery<RealmEntity> q = em.createQuery("SELECT realm FROM RealmEntity realm WHERE realm.customerManager.name=:name", RealmEntity.class);
		q.setParameter("name", realmName);
		return q.getResultStream().findAny();
	}
	
	public <T> Stream<T> findAllById(final Class<T> entityClass, final long... entityIds) {
		// Null or empty input returns an empty stream without querying, so no empty IN list is
		// ever sent. Ids are boxed into a list because the IN parameter needs a collection.
		if (entityIds == null || entityIds.length < 1) {
			return Stream.empty();
		}
		List<Long> idList = LongStream.of(entityIds).boxed().collect(Collectors.toList());
		TypedQuery<T> q = em.createQuery("SELECT entity FROM "+entityClass.getName()+" entity  WHERE entity.id in :ids", entityClass);
		q.setParameter("ids", idList);
		return q.getResultStream();
	}
}
