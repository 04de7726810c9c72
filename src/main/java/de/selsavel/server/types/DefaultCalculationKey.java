package de.selsavel.server.types;

import de.selsavel.type.DiagnosticCalculationKey;

import java.io.Serializable;
import java.util.Objects;

/**
 * Calculation key given by a plain KPI key string; its text form is that key, under which the
 * KPI's limits are stored.
 */
public class DefaultCalculationKey implements DiagnosticCalculationKey, Serializable {

	private static final long serialVersionUID = 5981570016236357404L;

	private final String key;

	public DefaultCalculationKey(String key) {
		// A null key is rejected here, so toString never returns null.
		this.key = Objects.requireNonNull(key);
	}

	/**
	 * @return the KPI key
	 */
	@Override
	public String toString() {
		return key;
	}
}
