package de.selsavel.server.connect.endpoint.adapater;

import de.selsavel.connect.messages.ControlMessage;
import de.selsavel.server.connect.SendCallback;

/**
 * Adapts selsavel endpoints to tool connectors and vice versa
 * 
 */
public interface EndpointAdapter {

	/**
	 * sends local message
	 * 
	 * @param message message to send
	 */
	public void sendMessage(ControlMessage message, SendCallback callback);
}
