/*
 * Spring Data repository for customer projects, which are looked up by project name together with
 * the owning customer manager's id or name.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomerProjectRepository extends JpaRepository<CustomerProject, Long> {

    /**
     * realmId is matched against the customer manager's id.
     */
    Optional<CustomerProject> findByNameAndCustomerManagerId(final String name, final Long realmId);

    Optional<CustomerProject> findByNameAndCustomerManagerName(final String name, final String realmName);

    boolean existsByNameAndCustomerManagerId(final String name, final Long realmId);

    /**
     * Takes the manager entity itself, while the next method filters by its id only.
     */
    Collection<CustomerProject> findAllByCustomerManager(final CustomerManager customerManager);

    Collection<CustomerProject> findAllByCustomerManagerId(final Long id);

    boolean existsByNameAndCustomerManagerName(final String name, final String realmName);

}
