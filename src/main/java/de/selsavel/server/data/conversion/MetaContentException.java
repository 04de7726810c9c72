/*
 * Checked exception that the converters' init throws when signal meta data lacks a required
 * property or parameter.
 */
package de.selsavel.server.data.conversion;

public class MetaContentException extends Exception {

	private static final long serialVersionUID = -6749081945150496566L;

	public MetaContentException(String message, Throwable cause) {
		super(message, cause);
	}

	public MetaContentException(String message) {
		super(message);
	}
}
