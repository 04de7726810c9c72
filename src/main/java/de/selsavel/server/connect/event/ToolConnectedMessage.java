/*
 * Event payload for the status/connected tool topic, holding the connecting tool's id and an
 * optional session id.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.events.Event;

import java.util.Objects;
import java.util.Optional;

public class ToolConnectedMessage implements Event {

	private static final long serialVersionUID = 6277369796186958953L;
	
	private String toolId;
	
	private String sessionId;
	
	public ToolConnectedMessage(String toolId, String sessionId) {
		// Only the tool id is mandatory; a null session id surfaces as an empty Optional from
		// getSessionId.
		Objects.requireNonNull(toolId);
		this.toolId = toolId;
		this.sessionId = sessionId;
	}

	public String getToolId() {
		return toolId;
	}
	
	public Optional<String> getSessionId(){
		return Optional.ofNullable(sessionId);
	}

}
