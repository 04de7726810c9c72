/*
 * Callback contract for one tool's connection, status and error events. Implementers must supply
 * the subject, the tool id, a validity check and error handling; the connect, disconnect and
 * status callbacks default to no-ops.
 */
package de.selsavel.server.connect.listener;

import de.selsavel.server.connect.ToolConnector;
import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;

import org.apache.shiro.subject.Subject;

public interface ToolControlListener {
	
	default void onToolConnected(String toolId) {
	}
	
	default void onToolDisconnected(String toolId, boolean closedAbnormally, String reasonPhrase) {
	}
	
	Subject getSubject();
	
	String getToolId();
	
	@Deprecated
	default void onUpdateStatus(ToolConnector connector, String status) {
	}
	
	default void onStatusChanged(IToolConnectorStatusCode statusCode) {
	}

	boolean isValid();
	
	void onToolError(ToolErrorMessage errorMessage);
	
}
