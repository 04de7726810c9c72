/*
 * Checks project creation, listing and renaming through the project controller, and configuration
 * sets read back through their DAO. A created project keeps its note and is listed for its owner
 * but not for another user of the same realm. Of two configuration sets with the same key, the one
 * with the later date is returned as the latest. Renaming the shared demo project also renames its
 * root asset, and the rename is undone in a finally block so other tests still find the project as
 * "demo".
 */
package de.selsavel.server.data;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.tools.DemoTools;

import java.util.stream.Collectors;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

@ServerTest
class ProjectsAndConfigurationTest {

	@Autowired
	private ProjectController projectController;

	@Autowired
	private AssetRepository assets;

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void aProjectIsListedForItsOwnerAndNotForAnotherUserOfTheRealm() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Owned by admin", "made by a test").orElseThrow();
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			// The project's note is stored with it and can be read back by name from its realm.
			assertThat(dao.getByName("Owned by admin").getNote().getNote()).isEqualTo("made by a test");
		}
		try (UserDAO users = new UserDAO()) {
			assertThat(users.createCustomerUser("bob", "bobs secret", project.getRealm())).isTrue();
		}
		assertThat(names()).contains("Owned by admin");
		Subjects.getSubject().logout();

		Subjects.login(new UsernamePasswordToken("bob", "bobs secret"));
		// Being a user of the project's realm is not enough: bob owns no role on the project, so
		// it is not listed for him.
		assertThat(names()).doesNotContain("Owned by admin");
	}

	@Test
	void aConfigurationSetIsReadBackByKeyAndVersion() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Configured", "").orElseThrow();
		try (CustomerProjectDAO dao = new CustomerProjectDAO(project.getRealm())) {
			dao.inTransaction(em -> {
				// The project is merged into this entity manager first, so each set refers to a
				// managed project.
				em.persist(new ConfigurationSet(em.merge(project), new DateTime(2020, 1, 1, 0, 0), "gearbox.settings", "1.0"));
				em.persist(new ConfigurationSet(em.merge(project), new DateTime(2021, 1, 1, 0, 0), "gearbox.settings", "2.0"));
			});
		}
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			// Both sets share the key; the one with the later date, version "2.0", must be the one
			// returned.
			ConfigurationSet latest = dao.getLatestSet("gearbox.settings").orElseThrow();
			assertThat(latest.getVersion()).isEqualTo("2.0");
			assertThat(latest.getProject().getName()).isEqualTo("Configured");
		}
	}

	@Test
	void theDemoProjectIsRenamedWithItsRootAsset() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		// The demo project is shared by other tests, hence the rename back in the finally block.
		CustomerProject demo = DemoTools.getDemoProject();
		try {
			projectController.updateProject(demo, "demo renamed", "");
			// The root asset is found by the URL made of the new project name followed by "/root",
			// and its default name must follow the project's new name.
			assertThat(assets.findByRealmIdAndUrl(demo.getRealm().getId(), "demo renamed/root")).map(AssetEntity::getDefaultName)
					.contains("demo renamed");
		} finally {
			try (CustomerProjectDAO dao = new CustomerProjectDAO(demo.getRealm())) {
				// The project is read again under its new name before renaming it back to "demo".
				projectController.updateProject(dao.getByName("demo renamed"), "demo", "");
			}
		}
	}

	private java.util.List<String> names() {
		return projectController.getSubjectsAvailableProjects().map(CustomerProject::getName).collect(Collectors.toList());
	}
}
