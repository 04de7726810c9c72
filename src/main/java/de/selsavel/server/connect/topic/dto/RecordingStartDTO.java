/*
 * Start request for recording on a set of channel indices, with an optional limit held in whole
 * seconds.
 */
package de.selsavel.server.connect.topic.dto;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class RecordingStartDTO {

	private Set<Integer> channelIndices;
	private Long duration;
	
	public RecordingStartDTO(Set<Integer> channelIndices, Duration duration)
	{
		// A null Duration becomes an empty Optional here, so the other constructor never gets
		// null.
		this(channelIndices, Optional.ofNullable(duration));
	}
	
	public RecordingStartDTO(Set<Integer> channelIndices, Optional<Duration> duration)
	{
		Objects.requireNonNull(channelIndices);
		this.channelIndices = channelIndices;
		// toSeconds truncates, so 90.7 s is stored as 90. Without a duration the field stays null.
		duration.ifPresent(d -> this.duration = d.toSeconds());
	}
	
	public Set<Integer> getChannelIndices() {
		return channelIndices;
	}
	
	public Long getDuration() {
		return duration;
	}
}
