package de.selsavel.server.events;

/**
 * Handed to event listeners with each deserialized event. No listener reads the sending node or the
 * time of sending, so neither is kept.
 */
public class EventMetaData {

	/**
	 * Both arguments are ignored, so an instance carries no state.
	 */
	public EventMetaData(String sender, long timestamp) {
	}
}
