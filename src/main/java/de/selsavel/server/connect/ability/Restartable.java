/*
 * Declares a single no-argument restart operation that a tool can expose.
 */
package de.selsavel.server.connect.ability;

public interface Restartable {

	public void restart();
}
