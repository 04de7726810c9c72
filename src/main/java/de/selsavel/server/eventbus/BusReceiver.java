/*
 * Callback invoked with each message posted while the receiver is registered.
 */
package de.selsavel.server.eventbus;

public interface BusReceiver {
	public void messageReceived(SelsavelServerMessage message);
}
