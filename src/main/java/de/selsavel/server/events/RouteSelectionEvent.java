/*
 * Event-bus message carrying an optional route entity.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

import java.util.Optional;

public class RouteSelectionEvent extends SelsavelServerMessage {
	/**
	 * Stored as given; a null Optional passes through unchanged.
	 */
	private final Optional<RouteEntity> optRoute;

	public RouteSelectionEvent(Optional<RouteEntity> optRoute) {
		this.optRoute = optRoute;
	}

	public Optional<RouteEntity> getRoute() {
		return optRoute;
	}

}
