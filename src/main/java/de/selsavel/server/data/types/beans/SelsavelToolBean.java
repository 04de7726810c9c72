/*
 * Bundles a SelsavelTool, its RecordingMetaData and a connected flag into one mutable holder; the
 * tool cannot be replaced after construction, while the metadata and the connection status can.
 */
package de.selsavel.server.data.types.beans;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.server.connect.SelsavelTool;

import java.util.Objects;

/**
 * {@link SelsavelTool} + {@link RecordingMetaData} + Connection status.
 *
 */
public class SelsavelToolBean {

	protected SelsavelTool tool;
	protected RecordingMetaData metaData;
	protected boolean connected = false;

	public SelsavelToolBean(SelsavelTool tool, RecordingMetaData metaData,
			boolean connected) {
		// Only the constructor rejects null, with a NullPointerException; setRecordingMetaData
		// stores whatever it is given.
		Objects.requireNonNull(tool);
		Objects.requireNonNull(metaData);

		this.tool = tool;
		this.metaData = metaData;
		this.connected = connected;
	}

	public SelsavelTool getSelsavelTool() {
		return tool;
	}

	public RecordingMetaData getRecordingMetaData() {
		return metaData;
	}

	public void setRecordingMetaData(RecordingMetaData metaData) {
		this.metaData = metaData;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

}
