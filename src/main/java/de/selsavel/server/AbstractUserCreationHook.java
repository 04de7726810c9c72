/*
 * Base for user-creation hooks that keeps the object passed to configure and returns it from
 * getConfiguration; it is null until configure runs.
 */
package de.selsavel.server;

import de.selsavel.server.data.UserCreationHook;

public abstract class AbstractUserCreationHook<T> implements UserCreationHook<T> {
	private T config;

	@Override
	public T getConfiguration() {
		return config;
	}

	@Override
	public void configure(T config) {
		this.config = config;
	}
}
