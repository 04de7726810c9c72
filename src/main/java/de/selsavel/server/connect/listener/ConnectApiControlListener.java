/*
 * Listener contract that adds recording hooks to the basic tool control callbacks: recording lists
 * and their metadata, preview blocks and metadata, and the progress and outcome of recording
 * transfer jobs. Every added method is a no-op default, so implementers override only the events
 * they handle.
 */
package de.selsavel.server.connect.listener;

import de.selsavel.connect.messages.SelsavelRecordingChunk;
import de.selsavel.connect.messages.RecordingMetaData;
import de.selsavel.server.connect.RecordingTransferJob;
import de.selsavel.server.connect.ToolConnector;
import de.selsavel.type.ClientRecording;

import java.util.Collection;

public interface ConnectApiControlListener extends ToolControlListener  {
	
	default void onUpdateRecordings(ToolConnector connector, Collection<String> recs) {
	}
	
	default void onUpdateRecordingsMeta(ToolConnector connector, Collection<ClientRecording> recs) {
	}

	default void onPreviewBlock(ToolConnector connector, SelsavelRecordingChunk block) {
	}

	default void onRecordingTransferFinished(String toolId, RecordingTransferJob job) {
	}

	default void onRecordingTransferFailed(String toolId, RecordingTransferJob job) {
	}

	default void onPreviewMeta(ToolConnector connector, RecordingMetaData meta) {
	}

	default void onRecordingMeta(ToolConnector connector, RecordingMetaData meta) {
	}

	/**
	 * Unlike the other hooks, chunks arrive with their transfer job rather than a connector.
	 */
	default void onRecordingChunk(SelsavelRecordingChunk chunk, RecordingTransferJob job) {
	}
	
}
