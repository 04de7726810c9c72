package de.selsavel.server.communication;

/**
 * A {@link GlobalMessage} with a typed payload.
 *
 * @param <T> type of the payload
 */
public class AuthBusMessage<T> extends GlobalMessage {

	private static final long serialVersionUID = -3318419727806870395L;

	/**
	 * Serializing the message serializes this payload too, so a payload that is not Serializable
	 * fails at that point.
	 */
	private final T payload;

	/**
	 * The payload may be null. The message type must not be null, because the base class checks
	 * it.
	 */
	public AuthBusMessage(Enum<?> messageType, T payload) {
		super(messageType);
		this.payload = payload;
	}

	public T getPayload() {
		return payload;
	}
}
