/*
 * Event-bus message carrying at most one recording metadata entity, wrapped in an Optional.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

import java.util.Optional;

public class DiagnosisRecordingsChangedEvent extends SelsavelServerMessage {

	private final Optional<RecordingMetaDataEntity> group;

	public DiagnosisRecordingsChangedEvent(Optional<RecordingMetaDataEntity> group) {
		this.group = group;
	}

	/**
	 * Returns the single optional entity held in group, not a collection.
	 */
	public Optional<RecordingMetaDataEntity> getRecordings() {
		return group;
	}

}
