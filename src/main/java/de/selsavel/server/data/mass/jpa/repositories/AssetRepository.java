/*
 * Spring Data repository that looks up assets within a realm by URL, name or entity type URLs.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AssetRepository extends JpaRepository<AssetEntity, Long> {

    /**
     * Realm matched by its name here and by its id in the next method.
     */
    Optional<AssetEntity> findByUrlAndRealmName(final String url, final String realmName);

    Optional<AssetEntity> findByRealmIdAndUrl(final Long realmId, final String url);

    List<AssetEntity> findByRealmIdAndDefaultName(final Long realmId, final String defaultName);

    /**
     * Containing matches defaultName as a substring.
     */
    List<AssetEntity> findByRealmIdAndDefaultNameContaining(final Long realmId, final String defaultName);

    List<AssetEntity> findByRealmId(final Long realmId);

    /**
     * Matches assets whose entity type URLs include any of the given values.
     */
    List<AssetEntity> findByRealmIdAndEntityTypeUrlsIn(final Long realmId, final String ... entityTypeUrls);

}
