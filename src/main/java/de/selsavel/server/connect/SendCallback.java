package de.selsavel.server.connect;

/**
 * Told how sending a message to a tool went. For requests with a reply, success may only be
 * reported once the reply has arrived.
 */
public interface SendCallback {

	/**
	 * The message was sent (or answered).
	 */
	public void writeSuccess();

	/**
	 * Sending failed or no answer came.
	 *
	 * @param exception the cause
	 */
	public void writeFailed(Throwable exception);
}
