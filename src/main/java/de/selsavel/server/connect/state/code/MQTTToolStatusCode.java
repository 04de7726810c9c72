/*
 * Status code reported by a tool, built directly or from a ToolStatusDTO, with a JSON message and
 * a creation date. Its type is always NORMAL, its description is the message's JSON text and its
 * id is the code as a string.
 */
package de.selsavel.server.connect.state.code;

import com.google.gson.JsonElement;

import de.selsavel.server.connect.state.dto.ToolStatusDTO;

import java.time.OffsetDateTime;
import java.util.Objects;

public class MQTTToolStatusCode implements IToolConnectorStatusCode {

	private static final long serialVersionUID = -3721256061347524827L;
	private int statusCode;
	private JsonElement message;
	private OffsetDateTime creationDate;

	public MQTTToolStatusCode(ToolStatusDTO toolStatus) {
		this(toolStatus.getStatusCode(), toolStatus.getStatusMessage(), toolStatus.getStatusCreationDate());
	}

	/**
	 * Creation date and message must be non-null; the code itself is not checked.
	 */
	public MQTTToolStatusCode(int statusCode, JsonElement message, OffsetDateTime creationDate) {
		super();
		Objects.requireNonNull(creationDate, "Creation date cannot be null");
		Objects.requireNonNull(message, "Status message cannot be null");
		this.statusCode = statusCode;
		this.message = message;
		this.creationDate = creationDate;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getStatusDescription() {
		return message.toString();
	}

	@Override
	public StatusType getStatusType() {
		return StatusType.NORMAL;
	}

	/**
	 * Two statuses with the same code, for example 42, share the id "42".
	 */
	@Override
	public String getId() {
		return String.valueOf(statusCode);
	}

	public JsonElement getMessage() {
		return message;
	}

	public OffsetDateTime getCreationDate() {
		return creationDate;
	}

}
