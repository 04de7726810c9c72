/*
 * Records an error reported for a tool within a customer project; ConnectApiConnector publishes it
 * when a request fails. It keeps only the project and realm ids plus a UTC timestamp taken at
 * construction. getProject reloads the project from those ids on each call. All events go out
 * under one fixed topic string. Two events are equal when their error messages, ids and tool id
 * match and their timestamps agree to the second.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.events.Event;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.Optional;

/**
 * Event describing an error that occurred for a tool of a project.
 */
public class ConfigurationErrorMessage implements Event {

	private final Exception error;
	/**
	 * Ids are stored instead of the project entity so the event holds plain values; getProject
	 * uses both ids to reload the project.
	 */
	private final long realmID;
	private final long projectID;
	private final String toolId;
	private final OffsetDateTime date;
	
	@Override
	public String toString() {
		return "ConfigurationErrorMessage [error=" + error + ", realmID=" + realmID + ", projectID=" + projectID
				+ ", toolId=" + toolId + ", date=" + date + "]";
	}

	private static final long serialVersionUID = -393297197245379804L;
	
	private static final String TOPIC_NAME = "configuration/errors";
	
	/**
	 * project and its realm must both be non-null, since their ids are read here.
	 */
	public ConfigurationErrorMessage(Exception error, CustomerProject project, String toolId) {
		this.error = error;
		this.projectID = project.getId();
		this.realmID = project.getRealm().getId();
		this.toolId = toolId;
		// Stamped at construction in UTC, so date is always set.
		this.date = OffsetDateTime.now(ZoneId.of("UTC"));
	}
	
	/**
	 * Generates inherently the topic for this event.
	 * @return The topic for the {@link ConfigurationErrorMessage}
	 */
	public static String generateEventTopic() {
		return TOPIC_NAME;
	}
	
	public Exception getError() {
		return this.error;
	}

	/**
	 * Each call opens a fresh CustomerManagerDAO and reads the realm by id. It then looks up the
	 * project through a project DAO that shares that DAO's entity manager, and try-with-resources
	 * closes the DAO on return.
	 */
	public Optional<CustomerProject> getProject() {
		// loads the project freshly from its realm
		try (CustomerManagerDAO custDAO = new CustomerManagerDAO()) {
			CustomerManager realm = custDAO.getById(CustomerManager.class, this.realmID);
			CustomerProjectDAO projectDAO = new CustomerProjectDAO(realm, custDAO.getEm());
			return projectDAO.getByIdIfExists(CustomerProject.class, this.projectID);
		}
	}
	
	public String getToolId() {
		return this.toolId;
	}

	public OffsetDateTime getDate() {
		return date;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the timestamp truncated to seconds, as equals compares it, and hashes the
		// error only by its message.
		result = prime * result + ((date == null) ? 0 : date.truncatedTo(ChronoUnit.SECONDS).hashCode());
		result = prime * result + ((error == null) ? 0 : Objects.hashCode(error.getMessage()));
		// Folds the 64-bit id into an int by xoring its upper and lower halves.
		result = prime * result + (int) (projectID ^ (projectID >>> 32));
		result = prime * result + (int) (realmID ^ (realmID >>> 32));
		result = prime * result + ((toolId == null) ? 0 : toolId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigurationErrorMessage other = (ConfigurationErrorMessage) obj;
		// Example: stamps 10:00:05.2 and 10:00:05.9 both truncate to 10:00:05 and compare equal,
		// while 10:00:05.9 and 10:00:06.1 do not.
		if (date == null) {
			if (other.date != null)
				return false;
		} else if (!date.truncatedTo(ChronoUnit.SECONDS).equals(other.date.truncatedTo(ChronoUnit.SECONDS)))
			return false;
		// Errors match on their message alone, so two different exception types with the same
		// message are equal, and two null messages are equal as well.
		if (error == null) {
			if (other.error != null)
				return false;
		} else if (other.error == null || !Objects.equals(error.getMessage(), other.error.getMessage()))
			return false;
		if (projectID != other.projectID)
			return false;
		if (realmID != other.realmID)
			return false;
		if (toolId == null) {
			if (other.toolId != null)
				return false;
		} else if (!toolId.equals(other.toolId))
			return false;
		return true;
	}
}
