/*
 * Contract shared by tool connector status codes, which are also events.
 */
package de.selsavel.server.connect.state.code;

import de.selsavel.server.events.Event;

public interface IToolConnectorStatusCode extends Event {

	public enum StatusType {
		NORMAL, ERROR
	}
	
	public int getStatusCode();

	public String getStatusDescription();

	public StatusType getStatusType();

	/**
	 * Formats type, code and description, for example "ERROR [-2] tool is not assigned to any
	 * project".
	 */
	public default String toMessage() {
		return getStatusType().name() + " [" + getStatusCode() + "] " + getStatusDescription();
	}
	
	public String getId();

}
