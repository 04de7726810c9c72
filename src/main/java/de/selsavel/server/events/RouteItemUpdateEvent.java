package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * Update the metadata of a specific {@link de.selsavel.server.data.mass.jpa.entities.RouteItemEntity} DB entry.
 * 
 *
 */
public class RouteItemUpdateEvent extends SelsavelServerMessage {
}
