/*
 * Event wrapping an array of recording strings; the array is stored and returned as the same
 * reference, without copying.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.events.Event;

/**
 * Should represent a list of available recordings
 */
public class RecordingsAvailableMessage implements Event {

	private String[] recordings;
	
	private static final long serialVersionUID = 8442701597193241328L;
	
	public RecordingsAvailableMessage(String[] rec) {
		this.recordings = rec;
	}
	
	public String[] getRecordings() {
		return this.recordings;
	}
}
