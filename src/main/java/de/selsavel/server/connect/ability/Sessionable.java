/*
 * Declares one accessor through which an implementer reports its session identifier as text.
 */
package de.selsavel.server.connect.ability;

public interface Sessionable {

	public String getSessionId();
}
