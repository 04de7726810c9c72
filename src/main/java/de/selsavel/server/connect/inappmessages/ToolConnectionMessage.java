/*
 * Plain value holder with no setters, so the tool id and flag are fixed at construction; neither
 * is validated, and toString prints both in a bracketed form.
 */
package de.selsavel.server.connect.inappmessages;

/**
 * Connection state of a single tool.
 */
public class ToolConnectionMessage {

	private String toolId;
	private boolean connected;

	public ToolConnectionMessage(String toolId, boolean connected) {
		this.toolId = toolId;
		this.connected = connected;
	}

	public String getToolId() {
		return toolId;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public String toString() {
		return "Tool connection: [toolId=" + toolId + ", connected=" + connected + "]";
	}

}
