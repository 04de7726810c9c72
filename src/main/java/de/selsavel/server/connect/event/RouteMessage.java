/*
 * Event pairing a route name with a raw byte payload; both fields are final and set once in the
 * constructor, and getRouteData returns the same array reference.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.events.Event;

public class RouteMessage implements Event {

	private static final long serialVersionUID = -8209393447901551146L;
	
	private final String routeName;
	private final byte[] routeData;
	
	public RouteMessage(String routeName, byte[] data) {
		this.routeName = routeName;
		this.routeData = data;
	}
	
	public byte[] getRouteData() {
		return this.routeData;
	}
	
	public String getRouteName() {
		return this.routeName;
	}
}
