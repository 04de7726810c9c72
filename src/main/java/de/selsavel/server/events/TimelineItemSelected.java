package de.selsavel.server.events;

import de.selsavel.server.eventbus.SelsavelServerMessage;

/**
 * A Timeline item has been selected by the user. Update the metadata views.
 * 
 *
 */
public class TimelineItemSelected extends SelsavelServerMessage {
}
