package de.selsavel.server.communication;

import java.io.Serializable;
import java.util.Objects;

/**
 * Base of the messages that are sent server wide. Every message is tagged with a message type, a
 * constant of one of the nested enums, and the time it was created.
 */
public abstract class GlobalMessage implements Serializable {

	private static final long serialVersionUID = 4216042938370215447L;

	/**
	 * Information about changed data; also used as topic keys of entity events.
	 */
	public enum InfoMsgType {
		ProjectCreated,
		RecordingCreated,
		ValueTransferFromAcquisitionTool
	}

	/**
	 * States of a tool connection.
	 */
	public enum ConnectionStateType {
		Request
	}

	/**
	 * Typed as Enum<?> so that a constant of any of the nested enums can be used as the type.
	 */
	private final Enum<?> messageType;
	private final long timestamp;

	protected GlobalMessage(Enum<?> messageType) {
		// Throws NullPointerException on a null type, so every message carries one.
		this.messageType = Objects.requireNonNull(messageType);
		// Stamped at construction, not when sent. The field is serialized, so a received copy
		// keeps this value.
		this.timestamp = System.currentTimeMillis();
	}

	public Enum<?> getMessageType() {
		return messageType;
	}

	/**
	 * @return creation time in milliseconds since the epoch
	 */
	public long getTimestamp() {
		return timestamp;
	}
}
