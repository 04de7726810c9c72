/*
 * Grants and removes project roles, built from the shipped "viewer" template, through the
 * permissions controller, and checks what the affected user may do afterwards. One test logs the
 * user in on the test thread; another logs her in through a fresh web-security-manager session for
 * each check, so every check sees her roles as a new UI login would. A third test opens the
 * permissions widget for a user who has not chosen a project. The helpers for these checks log the
 * current subject out, so callers log the admin in again before further admin calls.
 */
package de.selsavel.server.controller.permissions;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.SelsavelUI;
import de.selsavel.server.ServerTest;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.RoleDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.perspectives.uielements.widgets.configuration.ProjectPermissionsWidget;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.tools.DemoTools;

import java.util.concurrent.Callable;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.ui.UI;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import security.SubjectDependentCallable;
import security.Subjects;

/**
 * A user gets a role of the shipped project role templates on a project and loses it again, as the
 * project permissions widget does it.
 */
@ServerTest
class ProjectPermissionsControllerTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private SecurityManager webSecurityManager;

	/**
	 * Built directly, not injected, so it runs outside Spring's proxies.
	 */
	private final ProjectPermissionsController controller = new ProjectPermissionsController();

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void aViewerRoleGrantsReadingTheProjectUntilItIsRemoved() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Shared", "permission test").orElseThrow();
		try (UserDAO users = new UserDAO()) {
			assertThat(users.createCustomerUser("carol", "carols secret", project.getRealm())).isTrue();
		}
		ProjectRoleTemplateEntity viewer;
		try (RoleDAO roles = new RoleDAO()) {
			// The viewer template must be among the shipped templates; orElseThrow fails the test
			// if it is not.
			viewer = roles.streamProjectRoleTemplates().filter(t -> t.getName().equals("viewer")).findFirst().orElseThrow();
		}
		SelsavelUser carol = controller.mapSummaryToUser(new UserSummary("carol"));

		SelsavelRole role = controller.addUserRole(carol, project, viewer);
		// The role name is "project:", then the realm id, the project id and the template name,
		// joined by colons: realm 3 and project 12 give "project:3:12:viewer".
		assertThat(role.getRoleName()).isEqualTo(String.format("project:%d:%d:viewer", project.getRealm().getId(), project.getId()));
		assertThat(carolMay(project, PermissionType.READ)).isTrue();
		assertThat(carolMay(project, PermissionType.WRITE)).isFalse();

		// carolMay ended with a logout, so the admin logs in again before removing the role.
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// The user is looked up again from a fresh summary rather than reusing the instance from
		// before the grant.
		controller.removeRole(controller.mapSummaryToUser(new UserSummary("carol")), role);
		try (UserDAO users = new UserDAO()) {
			// No project role of carol's on this project may remain after the removal.
			assertThat(users.getUserProjectRoles(users.getByLogin("carol").orElseThrow(), project)).isEmpty();
		}
		assertThat(carolMay(project, PermissionType.READ)).isFalse();
	}

	@Test
	void grantsRevocationsAndAnOwnProjectShowAtTheNextUiLogin() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Granted", "").orElseThrow();
		try (UserDAO users = new UserDAO()) {
			users.createCustomerUser("dora", "doras secret", project.getRealm());
		}
		ProjectRoleTemplateEntity viewer;
		try (RoleDAO roles = new RoleDAO()) {
			viewer = roles.streamProjectRoleTemplates().filter(t -> t.getName().equals("viewer")).findFirst().orElseThrow();
		}
		// The callable is only evaluated inside asDoraInTheUi, so it checks the permissions of
		// dora's subject at that time.
		Callable<Boolean> mayRead = () -> PermissionChecker.check().forProject(project).currentSubjectHasPermission(PermissionType.READ);
		SelsavelUser dora = controller.mapSummaryToUser(new UserSummary("dora"));
		SelsavelRole role = controller.addUserRole(dora, project, viewer);
		assertThat(asDoraInTheUi(() -> mayRead.call()
				&& !PermissionChecker.check().forProject(project).currentSubjectHasPermission(PermissionType.WRITE))).isTrue();

		// Each asDoraInTheUi call logs in through a new session, so this check reads the roles as
		// they are after the removal.
		controller.removeRole(dora, role);
		assertThat(asDoraInTheUi(mayRead)).isFalse();

		controller.addUserRole(dora, project, viewer);
		// her permissions are read before she creates a project of her own, as in the project window
		assertThat(asDoraInTheUi(() -> mayRead.call() && projectController.createProjectAndOwn("Doras", "").isPresent()
				&& projectController.getSubjectsAvailableProjects().anyMatch(p -> p.getName().equals("Doras")))).isTrue();
	}

	@Test
	void thePermissionsPanelOpensBeforeAnyProjectIsChosen() {
		try (UserDAO users = new UserDAO()) {
			users.createCustomerUser("erik", "eriks secret", DemoTools.getDemoProject().getRealm());
		}
		Subjects.login(new UsernamePasswordToken("erik", "eriks secret"));
		SimpleUserInteractionController uiController = new SimpleUserInteractionController();
		uiController.init();
		assertThat(uiController.getCurrentProject()).isNull();

		UI ui = new SelsavelUI(); // held here: UI.setCurrent keeps it weakly
		UI.setCurrent(ui);
		ProjectPermissionsWidget widget = new ProjectPermissionsWidget(null, uiController);
		widget.init();
		// The project list's provider is cast to a ListDataProvider to read its items, which must
		// include the demo project even with no current project.
		assertThat(((ListDataProvider<CustomerProject>) widget.projectList.getDataProvider()).getItems())
				.extracting(CustomerProject::getName).contains("demo");
		// The tool column shows the part of the login before the '@': "vlx1@demo" appears as
		// "vlx1".
		assertThat(widget.toolList.getColumns().get(0).getValueProvider().apply(new UserSummary("vlx1@demo"))).isEqualTo("vlx1");
		uiController.close();
		// The current UI is cleared so later tests on this thread do not see it.
		UI.setCurrent(null);
	}

	/** A log-in to the UI: a new session of the web security manager, which the UI's log-out invalidates. */
	private Boolean asDoraInTheUi(Callable<Boolean> work) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The subject is built on a new mock request, so it gets its own session of the web
		// security manager.
		Subject subject = new WebSubject.Builder(webSecurityManager, request, new MockHttpServletResponse()).buildSubject();
		try {
			// SubjectDependentCallable runs the login and the work with this subject bound as the
			// current one.
			return new SubjectDependentCallable(subject, () -> {
				Subjects.login(subject, new UsernamePasswordToken("dora", "doras secret"));
				return work.call();
			}).call();
		} finally {
			// Invalidating the session after every call, pass or fail, keeps the next call from
			// reusing this login.
			request.getSession().invalidate();
		}
	}

	/**
	 * Logs out whatever subject is current, checks as carol, and logs out again, so the caller is
	 * left with no subject.
	 */
	private static boolean carolMay(CustomerProject project, PermissionType type) {
		Subjects.getSubject().logout();
		Subjects.login(new UsernamePasswordToken("carol", "carols secret"));
		boolean permitted = PermissionChecker.check().forProject(project).currentSubjectHasPermission(type);
		Subjects.getSubject().logout();
		return permitted;
	}
}
