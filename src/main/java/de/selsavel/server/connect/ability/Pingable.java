package de.selsavel.server.connect.ability;

import de.selsavel.server.connect.SendCallback;

import java.nio.ByteBuffer;

public interface Pingable {

	/**
	 * sends ping message to connected client/host 
	 */
	default void ping() {
		// An empty buffer carries no payload, so this sends a ping with no data.
		ping(ByteBuffer.allocate(0));
	}
	
	/**
	 * sends ping message with data to connected client/host 
	 * @param data data to send
	 */
	public void ping(ByteBuffer data);
	
	/**
	 * sends data message as ping to connected client/host
	 * @param data data to send
	 */
	public void sendAsPing(ByteBuffer data, SendCallback callback);
}
