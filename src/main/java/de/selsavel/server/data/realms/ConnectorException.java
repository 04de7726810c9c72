/*
 * Unchecked wrapper for connector failures; logoutNeeded tells the caller whether the failure
 * calls for ending the session, and defaults to false.
 */
package de.selsavel.server.data.realms;

public class ConnectorException extends RuntimeException {

	private boolean logoutNeeded;

	private static final long serialVersionUID = -8058003886077660525L;

	public ConnectorException(Exception fe) {
		this(fe, false);
	}

	public ConnectorException(Exception e, boolean logoutNeeded) {
		super(e);
		this.logoutNeeded = logoutNeeded;
	}

	public boolean isLogoutNeeded() {
		return logoutNeeded;
	}

}
