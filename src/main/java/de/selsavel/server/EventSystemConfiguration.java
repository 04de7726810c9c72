/*
 * Exposes the global Events instance as a Spring bean, initialising it only if needed, so an
 * existing instance is reused.
 */
package de.selsavel.server;

import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Events;

import org.springframework.context.annotation.Bean;

public final class EventSystemConfiguration {
	
	@Bean
	EventSystem eventSystem() {
		if(!Events.isInitialized()) {
			Events.init();
		}
		return Events.getInstance();
	}

}
