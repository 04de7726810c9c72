/*
 * Event payload for the status/error tool topic that wraps the Throwable reported for a tool, with
 * no null check.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.events.Event;

public class ToolErrorMessage implements Event {
	private Throwable error;
	
	private static final long serialVersionUID = -393297197245379804L;

	public ToolErrorMessage(Throwable error) {
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}
	
}
