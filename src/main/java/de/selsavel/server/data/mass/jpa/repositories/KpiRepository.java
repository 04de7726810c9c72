/*
 * Spring Data repository for KPI entities.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KpiRepository extends JpaRepository<KpiEntity, Long> {

    /**
     * A KPI is found by its key within one project.
     */
    Optional<KpiEntity> findByProjectIdAndKey(final Long projectId, final String key);

}
