/*
 * Event payload for the status/disconnected tool topic, recording whether the connection closed
 * abnormally and the reason phrase given, neither of which is validated.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.events.Event;

public class ToolDisconnectedMessage implements Event {
	private static final long serialVersionUID = -7522488027461087748L;
	private boolean closedAbnormally;
	private String reasonPhrase;
	public ToolDisconnectedMessage(boolean closedAbnormally, String reasonPhrase) {
		this.closedAbnormally = closedAbnormally;
		this.reasonPhrase = reasonPhrase;
	}
	public String getReasonPhrase() {
		return reasonPhrase;
	}
	public boolean isClosedAbnormally() {
		return closedAbnormally;
	}
}
