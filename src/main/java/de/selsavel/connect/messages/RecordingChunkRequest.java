package de.selsavel.connect.messages;

/**
 * Parameters of a {@code recording_chunk} request: which samples of which channel of a recording
 * a tool shall send next. Sent as Gson JSON.
 */
public class RecordingChunkRequest {

	/**
	 * The field names are the JSON keys Gson writes, so renaming a field changes the message a
	 * tool receives.
	 */
	private final String recId;
	private final int channelNr;
	private final int startSample;
	private final double startTime;

	/**
	 * @param recId       local id of the recording on the tool
	 * @param channelNr   the channel
	 * @param startSample index of the first sample wanted
	 * @param startTime   time of the first sample wanted, in seconds from the recording start
	 */
	public RecordingChunkRequest(String recId, int channelNr, int startSample, double startTime) {
		this.recId = recId;
		this.channelNr = channelNr;
		this.startSample = startSample;
		this.startTime = startTime;
	}
}
