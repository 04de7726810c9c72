package de.selsavel.connect.messages;

import de.selsavel.connect.messages.SignalMetaData.MetaParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of a signal's sensor property, keyed by {@link MetaParameter}. Each value has the
 * type given by {@link MetaParameter#getParameterClass()}; as JSON it is one object keyed by the
 * parameter names.
 */
public class SignalPropertyMap extends HashMap<MetaParameter, Object> {

	private static final long serialVersionUID = -4410153045573002811L;

	public SignalPropertyMap() {
		super();
	}

	/**
	 * Copy constructor; the values are shared, they are immutable.
	 */
	public SignalPropertyMap(Map<MetaParameter, Object> other) {
		// Later puts or removes on either map leave the other unchanged; only the value objects
		// are shared.
		super(other);
	}
}
