package de.selsavel.server.connect.state.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

/**
 * Holds a tool status information. A tool status contains of a status code with a more detailed message (optional)
 * and creation date (to distinguish equal codes and messages).
 *
 */
@Entity
public class ToolStatusEntity extends AbstractEntity {

	private Integer statusCode;

	private String statusMessageJson;

	private OffsetDateTime statusCreationDate;

	@ManyToOne(fetch = FetchType.EAGER)
	private DataAcquisitionAssetEntity toolEntity;

	/**
	 * Static and transient, so the shared mapper is never persisted as a column.
	 */
	@Transient
	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Empty constructor for hibernate.
	 */
	public ToolStatusEntity() {
		// do nothing
	}

	/**
	 * Creates a tool status entity.
	 *
	 * @param statusCode
	 *            status code
	 * @param statusMessageJson
	 *            json status message (if applicable, else use json null element)
	 * @param statusCreationDate
	 *            creation date of status to distinguish equal codes
	 * @param toolEntity the tool
	 */
	public ToolStatusEntity(int statusCode, String statusMessageJson, OffsetDateTime statusCreationDate, DataAcquisitionAssetEntity toolEntity) {
		// The message must be a JSON string, not null, because getStatusMessage parses it.
		Objects.requireNonNull(statusCreationDate);
		Objects.requireNonNull(toolEntity);
		Objects.requireNonNull(statusMessageJson);
		// The int argument is boxed into the Integer field, so entities built here never hold a
		// null code.
		this.statusCode = statusCode;
		this.statusMessageJson = statusMessageJson;
		this.statusCreationDate = statusCreationDate;
		this.toolEntity = toolEntity;
	}

	/**
	 * @return status code
	 */
	public int getStatusCode() {
		// Unboxes the field; a row loaded with a null code throws NullPointerException here.
		return statusCode;
	}

	/**
	 * @return java object representation of the status message
	 */
	public <T> T getStatusMessage(Class<T> messageClass) {
		try {
			// Parses the stored JSON on every call, so each call returns a new object of the
			// requested class.
			return objectMapper.readValue(statusMessageJson, messageClass);
		} catch (JsonProcessingException e) {
			// The parse cause is dropped; only the fixed message reaches the caller.
			throw new IllegalStateException("Could not read json attribute.");
		}
	}

	/**
	 * @return the json object representation of the status message
	 */
	public String getStatusMessageJson() {
		return statusMessageJson;
	}

	/**
	 * @return status creation date
	 */
	public OffsetDateTime getStatusCreationDate() {
		return statusCreationDate;
	}

	/**
	 * @return the tool entity
	 */
	public DataAcquisitionAssetEntity getToolEntity() {
		return toolEntity;
	}
}
