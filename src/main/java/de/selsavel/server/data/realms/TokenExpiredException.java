/*
 * Checked exception signalling that both the access and refresh tokens have expired.
 */
package de.selsavel.server.data.realms;

public class TokenExpiredException extends Exception {

	private static final long serialVersionUID = 8101841794873381994L;

	public TokenExpiredException(String message) {
		super(message);
	}

}
