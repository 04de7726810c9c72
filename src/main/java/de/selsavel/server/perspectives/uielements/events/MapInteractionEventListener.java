/*
 * Callback contract for receiving map click events.
 */
package de.selsavel.server.perspectives.uielements.events;

import java.util.EventListener;

public interface MapInteractionEventListener extends EventListener {
	
	public void featureClicked(MapClickedEvent e);
	

}
