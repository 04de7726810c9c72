package de.selsavel.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.selsavel.server.config.UiConfig;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.tools.DemoTools;

import java.util.stream.Collectors;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

@ServerTest
class StartAndLoginTest {

	@Autowired
	private SecurityManager webSecurityManager;

	@Autowired
	private ProjectController projectController;

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void startCreatesTheDemoProjectAndTheAdministratorMayLogInToTheUi() {
		assertThat(DemoTools.getDemoProject()).isNotNull();

		Subject subject = new Subject.Builder(webSecurityManager).buildSubject();
		subject.login(new UsernamePasswordToken("admin", "admin"));
		assertThat(subject.isAuthenticated()).isTrue();
		assertThat(subject.isPermitted("ui:READ")).isTrue();
		assertThat(subject.isPermitted(UiConfig.get().getPerspectiveConfig().get("$serverconfig").getPermission())).isTrue();
		assertThat(subject.isPermitted(UiConfig.get().getPerspectiveConfig().get("AdminPerspective").getPermission())).isTrue();
	}

	@Test
	void wrongPasswordAndUnknownUserAreRefused() {
		Subject subject = new Subject.Builder(webSecurityManager).buildSubject();
		assertThatThrownBy(() -> subject.login(new UsernamePasswordToken("admin", "wrong")))
				.isInstanceOf(AuthenticationException.class);
		assertThatThrownBy(() -> subject.login(new UsernamePasswordToken("nobody", "admin")))
				.isInstanceOf(AuthenticationException.class);
		assertThat(subject.isAuthenticated()).isFalse();
	}

	@Test
	void loggedInUserCreatesAProjectAndSeesIt() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Pump station", "made by a test").orElseThrow();

		assertThat(project.getRealm().getName()).isEqualTo("selsavel");
		assertThat(projectController.getSubjectsAvailableProjects().map(CustomerProject::getName)
				.collect(Collectors.toList())).contains("Pump station", "demo");
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			assertThat(dao.getByName("Pump station").getNote().getNote()).isEqualTo("made by a test");
		}
	}
}
