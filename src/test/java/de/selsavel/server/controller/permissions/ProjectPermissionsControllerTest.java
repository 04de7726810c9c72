package de.selsavel.server.controller.permissions;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.RoleDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * A user gets a role of the shipped project role templates on a project and loses it again, as the
 * project permissions widget does it.
 */
@ServerTest
class ProjectPermissionsControllerTest {

	@Autowired
	private ProjectController projectController;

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
			viewer = roles.streamProjectRoleTemplates().filter(t -> t.getName().equals("viewer")).findFirst().orElseThrow();
		}
		SelsavelUser carol = controller.mapSummaryToUser(new UserSummary("carol"));

		SelsavelRole role = controller.addUserRole(carol, project, viewer);
		assertThat(role.getRoleName()).isEqualTo(String.format("project:%d:%d:viewer", project.getRealm().getId(), project.getId()));
		assertThat(carolMay(project, PermissionType.READ)).isTrue();
		assertThat(carolMay(project, PermissionType.WRITE)).isFalse();

		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		controller.removeRole(controller.mapSummaryToUser(new UserSummary("carol")), role);
		try (UserDAO users = new UserDAO()) {
			assertThat(users.getUserProjectRoles(users.getByLogin("carol").orElseThrow(), project)).isEmpty();
		}
		assertThat(carolMay(project, PermissionType.READ)).isFalse();
	}

	private static boolean carolMay(CustomerProject project, PermissionType type) {
		Subjects.getSubject().logout();
		Subjects.login(new UsernamePasswordToken("carol", "carols secret"));
		boolean permitted = PermissionChecker.check().forProject(project).currentSubjectHasPermission(type);
		Subjects.getSubject().logout();
		return permitted;
	}
}
