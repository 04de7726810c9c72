package de.selsavel.type;

/**
 * What started the recording of a channel.
 */
public enum ChannelTrigger {
	/**
	 * Started by hand; the default for imported channels.
	 */
	Manually,
	/**
	 * Started by a schedule.
	 */
	Scheduled,
	/**
	 * Started by an event, e.g. a threshold crossing; the cause is given separately.
	 */
	Event
}
