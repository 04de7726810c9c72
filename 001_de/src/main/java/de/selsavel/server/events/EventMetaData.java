package de.selsavel.server.events;

/**
 * Information about how an event was sent, read from the serialized event's metadata: the name of
 * the sending node and the time of sending in milliseconds since the epoch.
 */
public class EventMetaData {

	private final String sender;
	private final long timestamp;

	public EventMetaData(String sender, long timestamp) {
		this.sender = sender;
		this.timestamp = timestamp;
	}

	/**
	 * @return the name of the sender, as given by {@link Events#getSenderName()} on the sending side
	 */
	public String getSender() {
		return sender;
	}

	/**
	 * @return the time the event was sent, in milliseconds since the epoch
	 */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "EventMetaData [sender=" + sender + ", timestamp=" + timestamp + "]";
	}
}
