/*
 * Configures a newly created user from a hook configuration. It picks the user's realm (customer
 * manager) by name and fails if none is found. It then grants the configured roles plus an
 * optional demo role. An optional project is looked up, and user settings are attached with that
 * realm and project as current.
 */
package de.selsavel.server;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.tools.DemoTools;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.UserCreateException;

public class OAuthUserCreationHook extends AbstractUserCreationHook<OAuthUserCreationHook.Config> {

	private static final Logger logger = LoggerFactory.getLogger(OAuthUserCreationHook.class);

	/**
	 * Holds the settings that run reads: a fallback realm name that also selects where the project
	 * is looked up, the role names to grant, and an optional project name.
	 */
	public static final class Config {

		/* configurable properties */
		private String realm;

		/**
		 * LinkedHashSet drops duplicate role names and keeps insertion order, so roles are granted
		 * and logged in that order.
		 */
		private final Set<String> roles = new LinkedHashSet<>();

		private String project;
	}

	@Override
	public void run(SelsavelUser user, UserSummary userSummary, UserDAO uDao) throws UserCreateException {
		logger.info("run user create hook for {}", user.getLogin());
		CustomerManager userRealm;
		// A realm named in the summary takes precedence; only a null summary falls back to the
		// configured realm.
		if (userSummary != null) {
			userRealm = DAOs.with(CustomerManagerDAO.class, dao -> dao.getByName(userSummary.getRealmName()));
		} else {
			userRealm = DAOs.with(CustomerManagerDAO.class, dao -> dao.getByName(getConfiguration().realm));
		}
		if (userRealm == null) {
			throw new UserCreateException(String.format("realm %s does not exist", getConfiguration().realm));
		}
		user.setDefaultCustomerManager(userRealm);
		addUserRoles(user, uDao);

		// A null or empty name gives no project. Otherwise the project is looked up in the
		// configured realm if one is set, else in the user's realm. For example, with configured
		// realm A and summary realm B, the user gets B but the project is searched in A. A null
		// lookup result leaves the project null.
		final CustomerProject project = Optional.ofNullable(getConfiguration().project).filter(p -> !p.isEmpty())
				.map(projectName -> {
					CustomerManager initialProjectRealm = userRealm;
					if (getConfiguration().realm != null) {
						initialProjectRealm = DAOs.with(CustomerManagerDAO.class,
								dao -> dao.getByName(getConfiguration().realm));
					}
					return DAOs.with(CustomerProjectDAO.class, initialProjectRealm, dao -> dao.getByName(projectName));
				}).orElse(null);

		UserSettings settings = new UserSettings(user, false);
		if (project != null) {
			settings.setCurrentProject(project);
		}
		settings.setCurrentRealm(userRealm);
		user.setUserSettings(settings);
		logger.info("user create hook done for {}", user.getLogin());
	}

	/**
	 * Unknown role names are logged and skipped, so they do not stop the user from being created;
	 * the demo viewer role is added last whenever DemoTools returns one.
	 */
	private void addUserRoles(SelsavelUser user, UserDAO uDao) throws UserCreateException {
		for (String role : getConfiguration().roles) {
			SelsavelRole userRole = uDao.getRole(role);
			if (userRole != null) {
				user.addRole(userRole);
			} else {
				logger.error("unknown role: {}", role);
			}
		}

		// Demo Role
		Optional.ofNullable(DemoTools.getDemoViewerRole()).ifPresent(user::addRole);
	}

	@Override
	public Class<Config> getConfigurationClass() {
		return Config.class;
	}

}
