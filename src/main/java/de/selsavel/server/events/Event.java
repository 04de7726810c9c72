package de.selsavel.server.events;

import java.io.Serializable;

/**
 * Interface which must be implemented to make it possible to subscribe/publish an event.
 */
public interface Event extends Serializable {
}
