/*
 * Spring Data repository for configuration sets, using only the inherited JpaRepository methods
 * with Long ids.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfigurationSetRepository extends JpaRepository<ConfigurationSet, Long> {

}
