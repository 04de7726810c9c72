/*
 * Spring Data repository for KPI to asset assignments, limited to the inherited JpaRepository
 * methods.
 */
package de.selsavel.server.data.mass.jpa.repositories;

import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KpiToAssetAssignmentRepository extends JpaRepository<KpiToAssetAssignmentEntity, Long> {

}
