/*
 * Spring Data repository for channel meta assets.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ChannelMetaAssetRepository extends JpaRepository<ChannelMetaAssetEntity, Long> {

    /**
     * Looks up by asset URL and the name of its realm; an empty Optional means no match.
     */
    Optional<ChannelMetaAssetEntity> findByUrlAndRealmName(final String url, final String realmName);

}
