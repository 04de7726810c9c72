/*
 * Spring Data repository for customer managers.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomerManagerRepository extends JpaRepository<CustomerManager, Long> {

    /**
     * The method name binds the realmName argument to the manager's name property.
     */
    Optional<CustomerManager> findByName(final String realmName);

}
