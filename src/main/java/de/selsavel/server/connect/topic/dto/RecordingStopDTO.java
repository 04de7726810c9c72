/*
 * Stop request for recording on the given channel indices; the set must not be null.
 */
package de.selsavel.server.connect.topic.dto;

import java.util.Objects;
import java.util.Set;

public class RecordingStopDTO 
{
	private Set<Integer> channelIndices;

	public RecordingStopDTO(Set<Integer> channelIndices)
	{
		Objects.requireNonNull(channelIndices);
		this.channelIndices = channelIndices;
	}
	
	public Set<Integer> getChannelIndices() {
		return channelIndices;
	}
}
