package de.selsavel.connect.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Meta data of a recording: its local key (the id under which the tool or importer knows it),
 * name, description and the meta data of its channels. A channel slot may be null for a column
 * that is ignored, so that channel positions stay aligned with the data.
 */
public class RecordingMetaData implements Serializable {

	private static final long serialVersionUID = 4466532525002536367L;

	private String localKey;
	private String name;
	private String description;
	/**
	 * Position i of the list is column i of the data; null entries keep that alignment.
	 */
	private List<SignalMetaData> channels = new ArrayList<>();

	public RecordingMetaData() {
	}

	/**
	 * @param localKey id of the recording at its source
	 */
	public RecordingMetaData(String localKey) {
		this.localKey = localKey;
	}

	/**
	 * @return the id of the recording at its source
	 */
	public String getLocalKey() {
		return localKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the channel list itself (not a copy); ignored channels are null
	 */
	public List<SignalMetaData> getChannels() {
		// Changes made through this list, including null slots, change this object.
		return channels;
	}

	public void addChannel(SignalMetaData channel) {
		channels.add(channel);
	}

	/**
	 * Adds an empty (null) slot for a channel that is not imported.
	 */
	public void addIgnoreChannel() {
		channels.add(null);
	}

	/**
	 * @return a deep copy; the channels are read-only clones ({@link SignalMetaData#clone()})
	 */
	@Override
	public RecordingMetaData clone() {
		// Built without super.clone(), so no CloneNotSupportedException can arise although the
		// class is not Cloneable.
		RecordingMetaData result = new RecordingMetaData(localKey);
		result.name = name;
		result.description = description;
		for (SignalMetaData channel : channels) {
			// Null slots stay null so positions still match. The cloned channels are read-only, so
			// their setters throw.
			result.channels.add(channel == null ? null : channel.clone());
		}
		return result;
	}
}
