/*
 * Event-bus message carrying an optional route entity, so listeners get one route or an empty
 * Optional.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

import java.util.Optional;

public class RouteAssetsUpdateEvent extends SelsavelServerMessage {
	/**
	 * Stored as given with no null check.
	 */
	private final Optional<RouteEntity> routeEntityOpt;

	public RouteAssetsUpdateEvent(Optional<RouteEntity> routeEntityOpt) {
		this.routeEntityOpt = routeEntityOpt;
	}
	public Optional<RouteEntity> getRouteEntityOpt() {
		return routeEntityOpt;
	}
}
