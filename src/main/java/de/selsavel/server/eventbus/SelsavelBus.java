/*
 * Holds receivers under random UUID keys and hands each posted message to every receiver
 * synchronously on the caller's thread; the key returned by register is what unregister takes.
 */
package de.selsavel.server.eventbus;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SelsavelBus implements Closeable {
	private Map<UUID, BusReceiver> listeners;

	public SelsavelBus() {
		listeners = new HashMap<>();
	}

	public void post(SelsavelServerMessage event) {
		// TODO manage it with a worker thread
		List<BusReceiver> listenersCopy = new ArrayList<>(listeners.values());
		// Loops over a snapshot, so a receiver may register or unregister during delivery without
		// breaking the loop.
		for (BusReceiver listener : listenersCopy) {
			listener.messageReceived(event);
		}

	}

	public UUID register(BusReceiver component) {
		UUID id = UUID.randomUUID();
		listeners.put(id, component);
		return id;
	}

	public BusReceiver unregister(UUID id) {
		return listeners.remove(id);
	}

	@Override
	public void close() {
		listeners.clear();;		
	}
}
