package de.selsavel.server.data.services;

import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.data.realms.RealmConnector;
import de.selsavel.server.data.realms.RealmConnectors;
import de.selsavel.server.data.realms.UserSummary;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

/**
 * Service that aligns a user's locally stored roles with the roles reported by the realm connector
 * of the user's default customer manager.
 */
public class RoleService extends AbstractEntityService {
	private static final Logger logger = LoggerFactory.getLogger(RoleService.class);
	
	protected RoleService(AbstractRealmDAO<?> realmDAO) {
		super(realmDAO);
	}
	
	/**
	 * Synchronizes roles in the {@link GlobalConfig#getSyncRolesDefault()} as well as in the {@link GlobalConfig.ServerContextConfig.RealmConfig#getSyncRoles()}
	 * of the {@link SelsavelUser}'s default realm. <br>
	 * Loads all roles enabled for an {@link SelsavelUser} from the {@link RealmConnector} and synchronizes them with
	 * the SelsavelUser's {@link SelsavelUser#getRoles()}. Does not write roles back to the "remote" system. <br>
	 * Creates a new {@link CustomerManagerDAO} to get the default realm entity to create the {@link RealmConnector}.
	 * @see SelsavelUser#getDefaultCustomerManager()
	 */
	public void synchronizeCurrentUserRoles() {
		SelsavelUser user = Subjects.getCurrentUser();
		if (user == null) {
			logger.warn("Current user is null, cant sync roles!");
			return;
		}
		if (user.getDefaultCustomerManager() == null) {
			logger.warn("Default realm is null for user {}!", user);
			return;
		}
		// Nothing happens when no realm entity exists for the default customer manager's name, or
		// when no connector can be created for it.
		new CustomerManagerDAO(realmDAO.getEm()).getRealm(user.getDefaultCustomerManager().getName()).ifPresent(realmEntity -> {
			RealmConnector connector = RealmConnectors.create(realmEntity);
			if (connector != null) {
				// Collected into a set, so duplicate role names from the connector count once.
				Set<String> connectorRoles = connector.listCurrentUserRoles().collect(Collectors.toSet());
				synchronizeRoles(connectorRoles, user, realmEntity);
			}
		});
	}
	
	/**
	 * Synchronizes roles of an {@link SelsavelUser} in the {@link GlobalConfig#getSyncRolesDefault()} as well as 
	 * in the {@link GlobalConfig.ServerContextConfig.RealmConfig#getSyncRoles()} of the {@link SelsavelUser}'s default realm.
	 * @param user The {@link SelsavelUser}. {@link SelsavelUser#getDefaultCustomerManager()} must NOT be null.
	 * @param roles The roles that should be synchronized with the {@link SelsavelUser#getRoles()}.
	 */
	public void synchronizeUserRoles(SelsavelUser user, Set<String> roles) {
		Objects.requireNonNull(user);
		if (user.getDefaultCustomerManager() == null) {
			logger.warn("Default realm is null for user {}!", user);
			return;
		}
		new CustomerManagerDAO(realmDAO.getEm()).getRealm(user.getDefaultCustomerManager().getName()).ifPresent(realmEntity -> {
			RealmConnector connector = RealmConnectors.create(realmEntity);
			if (connector != null) {
				// The connector is only used as a gate here: the given roles are synchronized only
				// if a connector can be created for the realm.
				synchronizeRoles(roles, user, realmEntity);
			}
		});
	}
	
	/**
	 * Synchronizes roles of an {@link SelsavelUser} in the {@link GlobalConfig#getSyncRolesDefault()} as well as 
	 * in the {@link GlobalConfig.ServerContextConfig.RealmConfig#getSyncRoles()} of the {@link SelsavelUser}'s default realm.
	 * Does not write roles back to the "remote" system.
	 * @param user The {@link SelsavelUser}. {@link SelsavelUser#getDefaultCustomerManager()} must NOT be null.
	 */
	public void synchronizeUserRoles(SelsavelUser user) {
		Objects.requireNonNull(user);
		if (user.getDefaultCustomerManager() == null) {
			logger.warn("Default realm is null for user {}!", user);
			return;
		}
		new CustomerManagerDAO(realmDAO.getEm()).getRealm(user.getDefaultCustomerManager().getName()).ifPresent(realmEntity -> {
			RealmConnector connector = RealmConnectors.create(realmEntity);
			if (connector != null) {
				// The login is turned into the user name the realm knows, which may differ from
				// the local login.
				UserSummary summary = new UserSummary(user.getLogin());
				String userNameInRealm = summary.getUserNameInRealm();
				Set<String> connectorRoles = connector.listUserRoles(userNameInRealm).collect(Collectors.toSet());
				synchronizeRoles(connectorRoles, user, realmEntity);
			}
		});
	}
	
	/**
	 * Synchronizes roles of an {@link SelsavelUser} in the {@link GlobalConfig#getSyncRolesDefault()} as well as 
	 * in the {@link GlobalConfig.ServerContextConfig.RealmConfig#getSyncRoles()} of the {@link SelsavelUser}'s default realm.
	 * Does not write roles back to the "remote" system.
	 * @param roles The roles that should be synchronized with the {@link SelsavelUser#getRoles()}.
	 * @param user The {@link SelsavelUser}. {@link SelsavelUser#getDefaultCustomerManager()} must NOT be null.
	 * @param realmEntity The realm entity from {@link CustomerManagerDAO#getRealm(String)} whose sync roles are used.
	 */
	private void synchronizeRoles(Set<String> roles, SelsavelUser user, RealmEntity realmEntity) {
		Objects.requireNonNull(user);
		Objects.requireNonNull(realmEntity);
		Objects.requireNonNull(roles);
		// Checked again because this method also derives the realm from the user, even though
		// callers already return early when it is null.
		if (user.getDefaultCustomerManager() == null) {
			logger.warn("Default realm is null for user {}!", user);
			return;
		}
		
		// Only roles named in the realm's sync list or the global default list are touched, and
		// any other role on the user is always left as it is. Example: sync roles {A, B},
		// connector roles {B, C}, user roles {A, X}. A is removed, B is added, and C and X are
		// left alone.
		Set<String> syncRoles = GlobalConfig.get().realms.entrySet().stream()
		.filter(e -> e.getKey().equals(realmEntity.getName())) // only the roles of the users realm entity should be synchronized
		.filter(e -> e.getValue().getSyncRoles() != null) // only roles that are really defined should be included, otherwise get NPE in the next map
		.flatMap(e -> e.getValue().getSyncRoles().stream())
		.collect(Collectors.toSet());
		// The set from Collectors.toSet is mutable in practice, which this addAll relies on.
		syncRoles.addAll(GlobalConfig.get().getSyncRolesDefault()); // add roles that should be synchronized regardless of the users realm
		
		
		// Remove roles from the user which are no longer set in the storage
		user.getRoles().removeIf(x -> syncRoles.contains(x.getRoleName()) && !roles.contains(x.getRoleName()));
		
		// Add new roles to the user
		UserDAO userDAO = new UserDAO(realmDAO.getEm());
		// Removals and additions are stored by merging the user, which owns the link, at the end.
		userDAO.inTransaction(em -> {
			roles.stream()
			.filter(syncRoles::contains)
			.filter(roleName -> user.getRoles().stream().noneMatch(selsavelRole -> selsavelRole.getRoleName().equals(roleName)))
			.forEach(roleName -> {
				SelsavelRole selsavelRole = userDAO.getOrCreateRole(roleName);
				user.addRole(selsavelRole);
				// Both sides of the relation are updated so the in-memory objects stay consistent
				// before the merge.
				selsavelRole.getUsers().add(user);
				realmDAO.merge(selsavelRole);
			});
			userDAO.merge(user);
		});
	}
}
