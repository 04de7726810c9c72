/*
 * Spring Data repository for signal metadata of recordings, looked up by channel number.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.SignalMetaDataEntity;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SignalMetaDataRepository extends JpaRepository<SignalMetaDataEntity, Long> {

    /**
     * Returns null when the recording has no such channel.
     */
    SignalMetaDataEntity findByRecordingMetaIdAndChannelNumber(final Long recordingId, final int channelNumber);

    /**
     * Matches any channel number in the array.
     */
    Collection<SignalMetaDataEntity> findByRecordingMetaIdAndChannelNumberIn(final Long recordingId, final int[] channelNumbers);

}
