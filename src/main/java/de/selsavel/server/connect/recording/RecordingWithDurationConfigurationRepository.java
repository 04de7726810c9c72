/*
 * Spring Data repository through which the schedule service loads, saves and deletes
 * duration-based recording configurations.
 */
package de.selsavel.server.connect.recording;

import de.selsavel.server.connect.recording.entity.RecordingWithDurationEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RecordingWithDurationConfigurationRepository extends JpaRepository<RecordingWithDurationEntity, Long> {

	/**
	 * Derived query on the linked asset's id; yields an empty list when nothing matches.
	 */
	List<RecordingWithDurationEntity> findAllByRecordingAssetId(Long assetId);

}
