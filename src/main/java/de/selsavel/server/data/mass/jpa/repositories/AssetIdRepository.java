/*
 * Spring Data repository for asset id entities, with one lookup by configuration set and asset.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AssetIdRepository extends JpaRepository<AssetIdEntity, Long> {

    /**
     * Returns every match as a list, empty when none.
     */
    List<AssetIdEntity> findByConfigSetIdAndAssetId(final Long configSetId, final Long assetId);

}
