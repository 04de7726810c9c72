/*
 * Starts the shared in-memory directory once and adds three users: one in the admin group, one in
 * the users group and one in a group with no Selsavel role. The first test checks that a wrong
 * password is refused without creating a user. It then checks that the correct login creates the
 * user with mapped roles, settings and the realm as default customer manager, but without
 * server-admin perspectives, and that the user of the unmapped group is refused. The second test
 * lists directory users through the realm's connector, creates a user from a summary and grants
 * that user a role on a new project.
 */
package security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;


import de.selsavel.server.ServerTest;
import de.selsavel.server.config.UiConfig;
import de.selsavel.server.controller.permissions.ProjectPermissionsController;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.realms.RealmConnector;
import de.selsavel.server.data.realms.RealmConnectors;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.security.PermissionHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logins {@code user@corp.local} of the Active Directory realm of the shipped settings: the Shiro realm
 * reads ADConfig.json (the build runs the tests with forceUserADConfig=true), the directory connector
 * the "realms" section of servercontextconfig.json; both point at an in-memory directory on port 10389.
 */
@ServerTest
class ActiveDirectoryRealmTest {

	private static final String REALM = "corp.local";

	private static InMemoryActiveDirectory directory;

	@BeforeAll
	static void startDirectory() throws Exception {
		// shared() starts the server only on first use, so other test classes calling it reuse the
		// same listener on port 10389, and the users added here stay for the whole run.
		directory = InMemoryActiveDirectory.shared();
		directory.addUser("anna", "anna-pw", directory.group("Selsavel Admins"));
		directory.addUser("ben", "ben-pw", directory.group("Selsavel Users"));
		// Accounting gives no role in this realm, so this user is expected to be refused at login.
		directory.addUser("carl", "carl-pw", directory.group("Accounting"));
	}

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void directoryUserIsCreatedWithTheMappedRoleAndWrongPasswordsAreRefused() {
		assertThatThrownBy(() -> Subjects.login(new UsernamePasswordToken("anna@" + REALM, "wrong")))
				.isInstanceOf(AuthenticationException.class);
		// A failed login must leave no user record behind.
		assertThat(user("anna@" + REALM)).isNull();

		Subjects.login(new UsernamePasswordToken("anna@" + REALM, "anna-pw"));
		assertThat(PermissionHelper.subjectIsPermittedByProject("ui:READ", null)).isTrue();
		SelsavelUser anna = Subjects.getCurrentUser();
		assertThat(anna.getDefaultCustomerManager().getName()).isEqualTo(REALM);
		// These roles are mapped from the directory groups; contains rather than containsExactly
		// lets other roles be present.
		assertThat(anna.getRoles()).extracting(SelsavelRole::getRoleName).contains("ui-user", "corp-admin");
		assertThat(anna.getUserSettings()).isNotNull();
		// not a server admin: no Server configuration and no Administration
		assertThat(UiConfig.get().getPerspectiveConfig().get("$serverconfig").getPermission()).isNotNull();
		assertThat(Stream.of("$serverconfig", "AdminPerspective").map(UiConfig.get().getPerspectiveConfig()::get)
				.filter(perspective -> PermissionHelper.subjectIsPermittedByProject(perspective.getPermission(), null)))
				.isEmpty();
		Subjects.getSubject().logout();

		// After logout, the wrong password is tried again, now for a user that already exists in
		// the database, and must still fail.
		assertThatThrownBy(() -> Subjects.login(new UsernamePasswordToken("anna@" + REALM, "wrong")))
				.isInstanceOf(AuthenticationException.class);
		// The correct password is refused because the user's only group gives no role.
		assertThatThrownBy(() -> Subjects.login(new UsernamePasswordToken("carl@" + REALM, "carl-pw")))
				.isInstanceOf(AuthenticationException.class);
	}

	@Test
	void directoryUsersAreListedAndOneIsGrantedAProjectRole() {
		Subjects.login(new UsernamePasswordToken("anna@" + REALM, "anna-pw"));
		CustomerManager realm = Subjects.getCurrentUser().getDefaultCustomerManager();

		// as ProjectPermissionsWidget fills its user list
		RealmConnector connector = RealmConnectors.create(realm).orElseThrow();
		// Users holding the tool role are taken out of the list, so only person accounts are
		// compared.
		Set<UserSummary> tools = connector.listUsersWithRole("tool").collect(Collectors.toSet());
		List<String> users = connector.listUsers().filter(user -> !tools.contains(user)).map(UserSummary::getLogin)
				.collect(Collectors.toList());
		assertThat(users).contains("anna@" + REALM, "ben@" + REALM, "carl@" + REALM);

		ProjectPermissionsController controller = new ProjectPermissionsController();
		// The summary carries account name and realm separately, and the created user is expected
		// to receive ui-user.
		SelsavelUser ben = controller.createUserFromSummary(new UserSummary("ben", REALM));
		assertThat(user(ben.getLogin()).getRoles()).extracting(SelsavelRole::getRoleName).contains("ui-user");

		CustomerProject project;
		try (CustomerProjectDAO dao = new CustomerProjectDAO(realm)) {
			// merge attaches the realm object from the earlier login to this entity manager before
			// the new project refers to it.
			project = dao.getInTransaction(em -> {
				CustomerProject p = new CustomerProject("Directory plant", em.merge(realm));
				em.persist(p);
				return p;
			});
		}
		ProjectRoleTemplateEntity viewer;
		try (UserDAO dao = new UserDAO()) {
			// getOrCreate provides the role whether or not an earlier run already created it.
			viewer = dao.getOrCreateProjectRole("directory-viewer");
		}
		controller.addUserRole(ben, project, viewer);
		try (UserDAO dao = new UserDAO()) {
			// Reloaded by login in a new DAO, so the assignment is read from storage and not from
			// the user object the controller returned.
			assertThat(dao.userHasRole(dao.findByLogin(ben.getLogin()), project, viewer)).isTrue();
		}
	}

	/**
	 * Returns what findByLogin gives for the login; the first test expects null for a user that
	 * was never created.
	 */
	private static SelsavelUser user(String login) {
		try (UserDAO dao = new UserDAO()) {
			return dao.findByLogin(login);
		}
	}
}
