/*
 * Spring Data repository for recording metadata, queried by project, asset, name and recording
 * date, with a stream over all recordings for bulk reads.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface RecordingMetaDataRepository extends JpaRepository<RecordingMetaDataEntity, Long> {

    /**
     * Newest recording in the project by recording date.
     */
    default Optional<RecordingMetaDataEntity> findLastByProjectId(final Long projectId) {
        return findFirstByProjectIdOrderByRecordingDateDesc(projectId);
    }

    /**
     * First with OrderByRecordingDateDesc yields the newest recording of the project, as used by
     * findLastByProjectId.
     */
    Optional<RecordingMetaDataEntity> findFirstByProjectIdOrderByRecordingDateDesc(final Long projectId);

    Optional<RecordingMetaDataEntity> findByNameAndProjectId(final String name, final Long projectId);

    /**
     * Exact timestamp match, unlike the Between queries below.
     */
    boolean existsByAssetIdAndRecordingDate(final Long assetId, final Timestamp recordingDate);

    Optional<RecordingMetaDataEntity> findByAssetIdAndRecordingDate(final Long assetId, final Timestamp recordingDate);

    Optional<RecordingMetaDataEntity> findFirstByProjectIdAndAssetIdOrderByRecordingDateDesc(final Long projectId, final Long assetId);

    List<RecordingMetaDataEntity> findAllByAsset(final AssetEntity asset);

    /**
     * Between includes both endpoints, so a recording dated exactly at startDateTime or
     * endDateTime counts.
     */
    boolean existsByAssetIdAndProjectIdAndRecordingDateBetween(final Long assetId, final Long projectId, final Timestamp startDateTime, final Timestamp endDateTime);
    List<RecordingMetaDataEntity> findAllByAssetIdAndProjectIdAndRecordingDateBetween(final Long assetId, final Long projectId, final Timestamp startDateTime, final Timestamp endDateTime);

    /**
     * Returns an Optional, so more than one recording in the interval makes the query fail rather
     * than pick one.
     */
    Optional<RecordingMetaDataEntity> findByAssetIdAndProjectIdAndRecordingDateBetween(final Long assetId, final Long projectId, final Timestamp startDateTime, final Timestamp endDateTime);

    /**
     * Groups recordings by realm name, then project name, newest first within each project; like
     * any Spring Data stream query it needs an open transaction and should be closed after use.
     */
    @Query("SELECT rec FROM RecordingMetaDataEntity rec ORDER BY rec.project.customerManager.name, rec.project.name, rec.recordingDate DESC")
    Stream<RecordingMetaDataEntity> streamAllOrderedByRealmAndProjectNames();
}
