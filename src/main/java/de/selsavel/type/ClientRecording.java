package de.selsavel.type;

import java.io.Serializable;
import java.time.OffsetDateTime;

/**
 * A recording as listed by a measurement tool (reply to {@code list_recordings_meta}); read from
 * JSON with Gson. The start time travels as an ISO-8601 string with offset.
 */
public class ClientRecording implements Serializable {

	/**
	 * Changing this breaks reading instances that were Java-serialized before the change.
	 */
	private static final long serialVersionUID = -1870367651924315861L;

	private String name;
	private String description;
	private String realmName;
	private String projectName;
	private String assetUrl;
	/**
	 * Kept as a String so that a malformed date does not fail Gson reading. It fails only when the
	 * getter is called.
	 */
	private String recordingStartDateTime;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getRealmName() {
		return realmName;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getAssetUrl() {
		return assetUrl;
	}

	/**
	 * @return the start of the recording, or null if the tool sent none
	 * @throws java.time.format.DateTimeParseException if the tool sent no ISO-8601 date time with
	 *                                                 offset
	 */
	public OffsetDateTime getRecordingStartDateTime() {
		return recordingStartDateTime == null ? null : OffsetDateTime.parse(recordingStartDateTime);
	}
}
