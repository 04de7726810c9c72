package de.selsavel.connect.messages;

/**
 * Parameters of a {@code rec_start} request, sent as Gson JSON.
 */
public class StartRecordingParams {

	/**
	 * Id under which the tool shall keep the new recording; the server tracks the transfer job
	 * under the same id.
	 */
	public String localId;
}
