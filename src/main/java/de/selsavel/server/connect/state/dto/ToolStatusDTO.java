package de.selsavel.server.connect.state.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import de.selsavel.server.connect.tool.dto.ToolDTO;
import de.selsavel.server.events.Event;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Holds a tool status information. A tool status contains of a status code with a more detailed message (optional)
 * and creation date (to distinguish equal codes and messages).
 *
 */
public class ToolStatusDTO implements Event, Comparable<ToolStatusDTO> {

	private static final long serialVersionUID = -2576927893006052573L;

	private Integer statusCode;

	@SerializedName("message")
	private JsonElement statusMessage;

	@SerializedName("creationDate")
	private OffsetDateTime statusCreationDate;

	/**
	 * Left out of Jackson output when null, so a status without an attached tool carries no tool
	 * field.
	 */
	@JsonInclude(value = JsonInclude.Include.NON_NULL)
	private ToolDTO tool;

	/**
	 * Standard constructor for JSON deserialization.
	 */
	public ToolStatusDTO() {
		// do nothing

	}

	/**
	 * Creates a tool status dto.
	 * 
	 * @param statusCode
	 *            status code
	 * @param statusMessage
	 *            json status message (if applicable, else use json null element)
	 * @param statusCreationDate
	 *            creation date of status to distinguish equal codes
	 * @param tool the tool
	 */
	public ToolStatusDTO(Integer statusCode, JsonElement statusMessage, OffsetDateTime statusCreationDate, ToolDTO tool) {
		// The three fields used by equals, hashCode and compareTo must be non-null, so they are
		// checked here; tool may stay null.
		Objects.requireNonNull(statusCode);
		Objects.requireNonNull(statusMessage);
		Objects.requireNonNull(statusCreationDate);
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
		this.statusCreationDate = statusCreationDate;
		this.tool = tool;
	}

	/**
	 * @return status code
	 */
	public Integer getStatusCode() {
		return statusCode;
	}

	/**
	 * @return json status message
	 */
	public JsonElement getStatusMessage() {
		return statusMessage;
	}

	/**
	 * @return status creation date
	 */
	public OffsetDateTime getStatusCreationDate() {
		return statusCreationDate;
	}

	/**
	 * @return the tool dto
	 */
	public ToolDTO getTool() {
		return tool;
	}

	/**
	 * Sets the tool
	 * 
	 * @param tool
	 */
	public void setTool(ToolDTO tool) {
		this.tool = tool;
	}

	@Override
	public int compareTo(ToolStatusDTO o) {
		// Orders statuses by creation date only, so two statuses with different codes but the same
		// date compare as 0 while equals returns false.
		return getStatusCreationDate().compareTo(o.getStatusCreationDate());
	}

	@Override
	public boolean equals( Object obj ) {
		if (obj instanceof ToolStatusDTO) {
			ToolStatusDTO toolStatus = (ToolStatusDTO) obj;
			// Code, message and date are dereferenced directly; an instance built by the no-arg
			// constructor and never filled throws NullPointerException here.
			return getStatusCode().equals(toolStatus.getStatusCode()) &&
					getStatusMessage().equals(toolStatus.getStatusMessage()) &&
					getStatusCreationDate().equals(toolStatus.getStatusCreationDate()) &&
					Objects.equals(getTool(), toolStatus.getTool());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode(){
		// Code, date, message and tool all take part, matching equals; a null tool adds 0 via
		// Objects.hashCode.
		return getStatusCode().hashCode() + (getStatusCreationDate().hashCode() * 31) + (getStatusMessage().hashCode() * 31) + (Objects.hashCode(getTool()) * 31);
	}
}
