/*
 * An event that carries a set of channel indices and an optional recording duration. Both the
 * constructor and the setter validate the indices: the set must be non-null, non-empty and hold no
 * negative values. A null duration comes back from getRecordingDuration as an empty Optional.
 */
package de.selsavel.server.connect.event;

import de.selsavel.server.events.Event;

import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Message for telling a tool to start recording.
 */
public class RecordingToggleMessage implements Event {

	private static final long serialVersionUID = -6300566331262671119L;

	private Set<Integer> channelIndicies;

	private Duration recordingDuration;
	
	/**
	 * Delegates with a null duration, so getRecordingDuration returns an empty Optional.
	 */
	public RecordingToggleMessage(Set<Integer> channelIndices) {
		this(channelIndices, null);
	}

	public RecordingToggleMessage(final Set<Integer> channelIndices, final Duration recordingDuration) {
		verifyChannelIndices(channelIndices);

		this.channelIndicies = channelIndices;
		this.recordingDuration = recordingDuration;
	}

	public Set<Integer> getChannelIndicies() {
		return channelIndicies;
	}

	public void setChannelIndicies(final Set<Integer> channelIndicies) {
		verifyChannelIndices(channelIndicies);
		
		this.channelIndicies = channelIndicies;
	}

	public Optional<Duration> getRecordingDuration() {
		return Optional.ofNullable(recordingDuration);
	}

	public void setRecordingDuration(final Duration recordingDuration) {
		this.recordingDuration = recordingDuration;
	}

	/**
	 * Examples: {0, 3} passes, {} throws IllegalArgumentException, {2, -1} throws
	 * IllegalArgumentException listing all elements, and a null set throws NullPointerException. A
	 * null element also fails with NullPointerException when it is unboxed for the comparison.
	 */
	protected void verifyChannelIndices(final Set<Integer> channelIndices) {
		Objects.requireNonNull(channelIndices, "At least one channel is needed and list was null");
		
		if(channelIndices.isEmpty()) {
			throw new IllegalArgumentException("Channel indices list is empty, but should at least contain one element");
		}
		
		for(Integer channelIndex: channelIndices) {
			if(channelIndex < 0) {
				throw new IllegalArgumentException("Channel indices contains elements less than zero: " + Arrays.toString(channelIndices.toArray()));
			}
		}
	}

}
