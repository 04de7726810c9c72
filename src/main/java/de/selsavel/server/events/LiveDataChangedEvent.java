package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * Refresh Live Sensor view (e.g.: in case the list of possible sensors changed)
 *
 */
public class LiveDataChangedEvent extends SelsavelServerMessage {
}
