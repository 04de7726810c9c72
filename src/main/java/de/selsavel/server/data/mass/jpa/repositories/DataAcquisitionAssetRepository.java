/*
 * Spring Data repository for data acquisition assets.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DataAcquisitionAssetRepository extends JpaRepository<DataAcquisitionAssetEntity, Long> {

    /**
     * Matches the tool user login together with the realm name, returning an empty Optional when
     * none matches.
     */
    Optional<DataAcquisitionAssetEntity> findByToolUserLoginAndRealmName(final String toolUserLogin, final String realmName);

}
