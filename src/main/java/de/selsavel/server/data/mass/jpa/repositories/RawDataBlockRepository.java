/*
 * Spring Data repository that reads raw data blocks of one raw data entity by block number.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.RawDataBlockEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface RawDataBlockRepository extends JpaRepository<RawDataBlockEntity, Long> {

    /**
     * Single block, or null when the number does not exist for that raw entity.
     */
    @Query("SELECT b FROM RawDataBlockEntity b WHERE b.rawEntity.id=?1 AND b.blockNumber=?2")
    RawDataBlockEntity findByRawEntityIdAndBlockNumber(final Long rawEntityId, final int blockNumber);

    /**
     * Overload for several numbers at once; the result is sorted by block number, whatever the
     * order of the array.
     */
    @Query("SELECT b FROM RawDataBlockEntity b WHERE b.rawEntity.id=?1 AND b.blockNumber IN ?2 ORDER by b.blockNumber")
    List<RawDataBlockEntity> findByRawEntityIdAndBlockNumber(final Long rawEntityId, final int[] blockNumbers);

}
