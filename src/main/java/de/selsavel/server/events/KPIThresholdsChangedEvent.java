/*
 * Payload-free bus message that receivers identify through its class alone.
 */
package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

public class KPIThresholdsChangedEvent extends SelsavelServerMessage {
	
}
