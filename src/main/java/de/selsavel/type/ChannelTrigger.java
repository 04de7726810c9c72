package de.selsavel.type;

/**
 * What started the recording of a channel.
 */
public enum ChannelTrigger {
	/**
	 * Started by hand; the default for imported channels.
	 */
	Manually
}
