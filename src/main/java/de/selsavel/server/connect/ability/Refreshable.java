/*
 * Declares a single no-argument refresh operation that a tool can expose.
 */
package de.selsavel.server.connect.ability;

public interface Refreshable {

	public void refresh();
	
}
