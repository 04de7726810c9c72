package de.selsavel.server.connect.tool;

import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;

/**
 * Proxy for generic handling of a tool connection.
 * 
 *
 */
public interface ToolControlProxy {
	/**
	 * @return true if the tool is currently connected, false otherwise
	 */
	boolean isToolConnected();

	/**
	 * @return the last received status
	 */
	IToolConnectorStatusCode getStatusCode();

	/**
	 * Setting tool control listener to receive status messages.
	 * @param listenerId the id of the listener
	 * @param listener the listener that will receive status information and tool errors
	 */
	void updateListener(String listenerId, ToolControlListener listener);

	/**
	 * @return the connected tool id
	 */
	String getToolId();

	/**
	 * Cleanup of listeners.
	 */
	void cleanup();
	
	/**
	 * Tells the tool to restart.
	 */
	void restartTool();
}
