package de.selsavel.server.connect.ability;

import java.time.Duration;
import java.util.Set;

/**
 * Lets an endpoint be told to start or stop recording on a set of channel indices, optionally for
 * a fixed duration.
 */
public interface Recordable {
	
	/**
	 * tells recordable endpoint to start recording on given channel indices
	 * 
	 * @param channelIndices channel indices
	 */
	public void startRecording(Set<Integer> channelIndices);
	
	/**
	 * tells recordable endpoint to start recording on given channel indices for duration
	 * 
	 * @param channelIndices channel indices
	 * @param duration recording duration
	 */
	public void startRecording(Set<Integer> channelIndices, Duration duration);
	
	/**
	 * tells recordable endpoint to stop recording on channels indices
	 * 
	 * @param channelIndicies channel indices
	 */
	public void stopRecording(Set<Integer> channelIndicies);
}
