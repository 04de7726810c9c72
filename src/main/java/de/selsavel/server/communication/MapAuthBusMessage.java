package de.selsavel.server.communication;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An {@link AuthBusMessage} whose payload is a map of named values, filled with the fluent
 * {@link #set(String, Object)}.
 */
public class MapAuthBusMessage extends AuthBusMessage<Map<String, Object>> {

	private static final long serialVersionUID = 2946398361722815637L;

	protected MapAuthBusMessage(Enum<?> messageType) {
		// LinkedHashMap keeps keys in insertion order. A replaced key keeps its first position.
		super(messageType, new LinkedHashMap<>());
	}

	/**
	 * @return a new message of the given type with an empty map
	 */
	public static MapAuthBusMessage create(Enum<?> messageType) {
		return new MapAuthBusMessage(messageType);
	}

	/**
	 * Puts the value under the key, replacing an earlier value.
	 *
	 * @return this message
	 */
	public MapAuthBusMessage set(String key, Object value) {
		// Null keys throw NullPointerException. Null values are stored as given.
		getPayload().put(Objects.requireNonNull(key), value);
		return this;
	}
}
