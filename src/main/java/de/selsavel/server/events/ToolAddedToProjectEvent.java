/*
 * Records a tool added to a project by keeping only the project id, realm id and tool id. The
 * project is looked up again from the database on each getProject call, and generateEventTopic
 * gives the fixed topic string.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.util.Optional;

public class ToolAddedToProjectEvent implements Event {

	private static final long serialVersionUID = 4140525678996034868L;

	private final long projectId;
	private final long realmId;
	private final String toolId;

	/**
	 * The project and its realm must be non-null, because both ids are read here at once.
	 */
	public ToolAddedToProjectEvent(CustomerProject project, String toolId) {
		this.projectId = project.getId();
		this.realmId = project.getRealm().getId();
		this.toolId = toolId;
	}

	public static String generateEventTopic() {
		return "project/tool_added";
	}

	/**
	 * Looks up the realm by realmId, then finds the project within it using the same entity
	 * manager; the DAO is closed by try-with-resources, and an unknown project id gives an empty
	 * Optional.
	 */
	public Optional<CustomerProject> getProject() {
		try (CustomerManagerDAO custDAO = new CustomerManagerDAO()) {
			CustomerManager realm = custDAO.getById(CustomerManager.class,
					realmId);

			CustomerProjectDAO projectDAO = new CustomerProjectDAO(realm,
					custDAO.getEm());
			return projectDAO.getByIdIfExists(CustomerProject.class, projectId);
		}
	}

	public String getToolId() {
		return toolId;
	}

	@Override
	public String toString() {
		return String
				.format("ToolAddedToProjectEvent [projectId=%s, realmId=%s, toolId=%s]",
						projectId, realmId, toolId);
	}

}
