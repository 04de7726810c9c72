package de.selsavel.server.data.types.beans;

import java.io.Serializable;

/**
 * One row of a property grid: a (translated) property name and its value.
 *
 * @param <T> the type of the value
 */
public class KeyValueBean<T> implements Serializable {

	private static final long serialVersionUID = -6092387745226514271L;

	private final String property;

	private final T value;

	/**
	 * Neither argument is checked for null, and the value is held by reference, so a mutable T can
	 * still change.
	 */
	public KeyValueBean(String property, T value) {
		this.property = property;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public T getValue() {
		return value;
	}
}
