package de.selsavel.server.data.services;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.connect.DataAcquisitionAssetEntityTemplateType;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.controller.tools.ToolAssignmentController;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DataAcquisitionAssetDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.realms.UserSummary;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * A tool user is created and assigned to a project, and unassigned again, as the tools tab of the
 * project permissions widget does it.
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
	void aNewToolIsCreatedWithItsAssetInTheProjectAndUnassigned() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Tooled", "tool test").orElseThrow();
		UserSummary toolSummary = new UserSummary("pump-sensor", project.getRealm().getName());

		try (CustomerProjectDAO projectDao = new CustomerProjectDAO(project.getRealm())) {
			projectDao.inTransaction(em -> EntityServiceFactory.create(ToolService.class, projectDao)
					.createAndAssignTool(project, toolSummary, DataAcquisitionAssetEntityTemplateType.VLX_DEFAULT));
		}

		SelsavelTool tool;
		try (UserDAO users = new UserDAO()) {
			tool = users.findToolById("pump-sensor@" + project.getRealm().getName());
		}
		assertThat(tool).isNotNull();
		assertThat(ToolAssignmentController.isToolAssignedToProject(tool, project)).isTrue();
		try (DataAcquisitionAssetDAO assets = new DataAcquisitionAssetDAO(project.getRealm())) {
			assertThat(assets.getByToolUrl(tool.getToolId())).isPresent();
		}

		ToolAssignmentController.removeToolProjectAssignment(tool);
		try (UserDAO users = new UserDAO()) {
			assertThat(ToolAssignmentController.isToolLinkedToAnyProject(users.findToolById(tool.getToolId()))).isFalse();
		}
	}
}
