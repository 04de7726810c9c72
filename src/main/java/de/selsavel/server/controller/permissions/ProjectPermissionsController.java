/*
 * Manages users and their project roles for the current session. New users are built from a login
 * summary in the current user's default realm, and then their roles are synchronized. Role grants
 * and removals go through a UserDAO. Each one then clears cached authorization and publishes a
 * RoleUpdateEvent to the affected user. Looking up a user by a summary's login gives null when
 * none exists.
 */
package de.selsavel.server.controller.permissions;

import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.RoleService;
import de.selsavel.server.events.Events;
import de.selsavel.type.RoleUpdateEvent;

import java.util.Objects;

import security.Subjects;

public class ProjectPermissionsController {
	
	public SelsavelUser createUserFromSummary(UserSummary summary) {
		try (UserDAO uDao = new UserDAO()) {
			// A current user is required; without one this throws NullPointerException.
			CustomerManager userRealm = Objects.requireNonNull(Subjects.getCurrentUser()).getDefaultCustomerManager();
			
			// Created in the transaction that sets its realm, so the hooks' setup is stored with it.
			SelsavelUser newUser = uDao.getInTransaction(em -> {
				SelsavelUser created = uDao.createUserFromUserSession(summary);
				created.setDefaultCustomerManager(userRealm);
				created.setScreenName(summary.getPreferredScreenname());
				return created;
			});
			
			// The role service is given the user DAO's entity manager, so role sync uses the same
			// persistence context that created the user.
			RoleService roleService = EntityServiceFactory.create(RoleService.class, new CustomerProjectDAO(userRealm, uDao.getEm()));
			roleService.synchronizeUserRoles(newUser);
			
			return newUser;
		} 
	}
	
	
	public SelsavelRole addUserRole(SelsavelUser user, CustomerProject project, ProjectRoleTemplateEntity roleTemplate) {
		Objects.requireNonNull(user);
		Objects.requireNonNull(project);
		Objects.requireNonNull(roleTemplate);

		try (UserDAO udao = new UserDAO()) {
			SelsavelRole role = udao.addUserRole(user, project, roleTemplate);
			// Cached authorization is dropped so later permission checks reflect the new role.
			Subjects.invalidateAuthorizationCache();
			Events.publishUserEvent(user.getId(), new RoleUpdateEvent(user.getId(), role.getId(), RoleUpdateEvent.RoleChangeAction.ADDED));
			return role;
		}
	}
	
	public void removeRole(SelsavelUser user, SelsavelRole role) {
		Objects.requireNonNull(user);
		Objects.requireNonNull(role);

		try (UserDAO udao = new UserDAO()) {
			udao.removeUserRole(user, role);
			// As when adding, the cache is cleared and the REMOVED event carries the removed
			// role's id.
			Subjects.invalidateAuthorizationCache();
			Events.publishUserEvent(user.getId(), new RoleUpdateEvent(user.getId(), role.getId(), RoleUpdateEvent.RoleChangeAction.REMOVED));
		}
	}

	public SelsavelUser mapSummaryToUser(UserSummary summary) {
		Objects.requireNonNull(summary);

		try (UserDAO udao = new UserDAO()) {
			// An unknown login returns null rather than an empty Optional.
			return udao.getByLogin(summary.getLogin()).orElse(null);
		}
	}

}
