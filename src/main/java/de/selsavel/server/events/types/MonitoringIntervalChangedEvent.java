/*
 * Event carrying the new start and end of a monitoring interval as offset date-times. The topic
 * helper puts its long argument into projects/%s/monitoringintervalchanged; for example, 5 gives
 * projects/5/monitoringintervalchanged.
 */
package de.selsavel.server.events.types;

import de.selsavel.server.events.Event;

import java.time.OffsetDateTime;

public class MonitoringIntervalChangedEvent implements Event {

	private static final long serialVersionUID = 6913894708782674835L;
	
	private final OffsetDateTime start, end;

	public MonitoringIntervalChangedEvent(OffsetDateTime start, OffsetDateTime end){
		this.start=start;
		this.end=end;
	}
	
	public static String generateEventTopic(long assetId){
		return String.format("projects/%s/monitoringintervalchanged", assetId);
	}

	public OffsetDateTime getStart() {
		return start;
	}
	
	public OffsetDateTime getEnd() {
		return end;
	}
}
