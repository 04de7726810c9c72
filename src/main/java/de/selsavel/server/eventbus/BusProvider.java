package de.selsavel.server.eventbus;

import com.vaadin.ui.UI;

import de.selsavel.server.AbstractSelsavelUI;

import java.util.UUID;

/**
 * Access point for the event bus of the current session; the implementation lives on the UI class.
 */
public interface BusProvider {
	public static BusProvider get() {
		// Only valid on a thread where a Vaadin UI is current and that UI is an AbstractSelsavelUI;
		// otherwise the cast fails or null is returned.
		return ((AbstractSelsavelUI) UI.getCurrent());
	}
	
	public UUID register(BusReceiver receiver);
	public void unregister(UUID id);
	public void post(SelsavelServerMessage message);
}
