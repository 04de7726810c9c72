/*
 * Logs in as admin, creates and owns a project, and adds a tool to it through the in-memory
 * directory. The tool is then read back through UserDAO and must count as assigned to the project,
 * and the project's realm must hold an acquisition asset found under the tool's id. After the
 * assignment is removed, the tool must be linked to no project. The logout after each test ends
 * the session that the login opened.
 */
package de.selsavel.server.data.services;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.controller.tools.ToolAssignmentController;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.InMemoryActiveDirectory;
import security.Subjects;

/**
 * A tool of the directory is listed, created and assigned to a project, and unassigned again, as
 * the tools tab of the project permissions widget does it.
 */
@ServerTest
class ToolServiceTest {

	@Autowired
	private ProjectController projectController;

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void aNewToolIsCreatedWithItsAssetInTheProjectAndUnassigned() throws Exception {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Tooled", "tool test").orElseThrow();
		// The returned id is used to look the tool up again, and the asset check then uses the
		// tool's own id as the tool URL.
		String toolId = InMemoryActiveDirectory.addToolToProject("pump-sensor", project);

		SelsavelTool tool;
		try (UserDAO users = new UserDAO()) {
			tool = users.findToolById(toolId);
		}
		assertThat(tool).isNotNull();
		assertThat(ToolAssignmentController.isToolAssignedToProject(tool, project)).isTrue();
		try (DataAcquisitionAssetDAO assets = new DataAcquisitionAssetDAO(project.getRealm())) {
			assertThat(assets.getByToolUrl(tool.getToolId())).isPresent();
		}

		ToolAssignmentController.removeToolProjectAssignment(tool);
		try (UserDAO users = new UserDAO()) {
			// The tool is fetched again instead of reusing the earlier object, so the check reads
			// the stored state after the removal.
			assertThat(ToolAssignmentController.isToolLinkedToAnyProject(users.findToolById(tool.getToolId()))).isFalse();
		}
	}
}
