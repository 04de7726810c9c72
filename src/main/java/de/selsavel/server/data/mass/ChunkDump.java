package de.selsavel.server.data.mass;

import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.util.Map;

/**
 * Snapshot of a transferred recording as it arrived from a tool: the project, the recording
 * metadata and its raw chunks per channel. Written to JSON for debugging and read back by the demo
 * data to rebuild the recording.
 */
public class ChunkDump {

	private CustomerProject project;

	private RecordingMetaData recMeta;

	private String recName;

	/**
	 * Channel index to (chunk index to chunk).
	 */
	private Map<Integer, Map<Integer, SelsavelRecordingChunk>> chunks;

	/**
	 * For JSON deserialization.
	 */
	public ChunkDump() {
	}

	/**
	 * Keeps the chunk map by reference rather than copying it, so changes the caller makes
	 * afterwards, or makes to the map returned by getChunks, also change this dump.
	 */
	public ChunkDump(CustomerProject project, RecordingMetaData recMeta, String recName,
			Map<Integer, Map<Integer, SelsavelRecordingChunk>> chunks) {
		this.project = project;
		this.recMeta = recMeta;
		this.recName = recName;
		this.chunks = chunks;
	}

	public CustomerProject getProject() {
		return project;
	}

	public RecordingMetaData getRecMeta() {
		return recMeta;
	}

	public Map<Integer, Map<Integer, SelsavelRecordingChunk>> getChunks() {
		return chunks;
	}
}
