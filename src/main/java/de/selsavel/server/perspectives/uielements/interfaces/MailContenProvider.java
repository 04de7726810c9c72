/*
 * Builds a mailto link for one bean of the given type.
 */
package de.selsavel.server.perspectives.uielements.interfaces;

public interface MailContenProvider<T> {

	String getMailTo(T bean);
}
