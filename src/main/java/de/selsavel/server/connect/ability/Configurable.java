package de.selsavel.server.connect.ability;

import de.selsavel.server.events.impl.SyncRequest;

public interface Configurable {

	/**
	 * Returns a pending request whose result is the tool's current configuration as a string.
	 */
	public SyncRequest<String> getCurrentConfiguration();
	
	/**
	 * updates configuration of tool to data configuration
	 * @param configuration configuration consisting of json string
	 */
	public void updateConfiguration(String configuration);
}
