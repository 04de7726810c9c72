/*
 * Spring Data repository for realms.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.RealmEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RealmRepository extends JpaRepository<RealmEntity, Long> {

    /**
     * Finds the realm through its customer manager's name.
     */
    Optional<RealmEntity> findByCustomerManagerName(String customerManagerName);


}
