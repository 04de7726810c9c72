/*
 * Wraps one Gson JsonElement as an event payload; the no-argument constructor leaves it null.
 */
package de.selsavel.server.connect.event;

import com.google.gson.JsonElement;

import de.selsavel.server.events.Event;

public class JsonMessage implements Event {

	/**
	 * Held by reference, so getElement returns the very element that was passed in.
	 */
	private JsonElement element;
	
	private static final long serialVersionUID = -2186849991285487562L;

	public JsonMessage(JsonElement element) {
		this.element = element;
	}
	
	public JsonMessage() {
		
	}
	
	public JsonElement getElement() {
		return this.element;
	}
}
