/*
 * Spring Data repository for sorting head configuration items, read per configuration set and
 * subject asset.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.AssetSortingHeadConfigurationItem;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AssetSortingHeadConfigurationItemRepository extends JpaRepository<AssetSortingHeadConfigurationItem, Long> {

    /**
     * Returns an Optional, so more than one item for the set and subject asset makes the query
     * fail.
     */
    Optional<AssetSortingHeadConfigurationItem> findBySetIdAndSubjectAssetId(final Long setId, final Long subjectAssetId);

}
