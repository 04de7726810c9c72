/*
 * Looks up KPI definitions and their assignments to assets within one configuration set, running
 * JPQL queries through the entity manager inherited from the realm DAO base. Callers resolve a KPI
 * by key and project with getKpiOptional, then list or test its assignments. The string-key
 * isAssigned chains both steps, taking the project from the configuration set.
 */
package de.selsavel.server.data.mass.jpa.dao.kpi;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

public class KpiDAO extends AbstractRealmDAO<KpiEntity> {

	public KpiDAO(CustomerManager realm, SelsavelEntityManager em) {
		super(realm, em);
	}

	public KpiDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * If several KPIs share the key within the project, any one of them is returned; when none
	 * matches the result is empty.
	 */
	public Optional<KpiEntity> getKpiOptional(CustomerProject project, String key){
		Objects.requireNonNull(key);
		Objects.requireNonNull(project);
		
		String qStr = "SELECT kpi FROM KpiEntity kpi WHERE  kpi.key=:key AND kpi.project=:project";
		
		TypedQuery<KpiEntity> q = em.createQuery(qStr, KpiEntity.class);
		
		q.setParameter("project", project);
		q.setParameter("key", key);
		
		return q.getResultStream().findAny();
	}
	
	/**
	 * Streams every assignment of the asset in the configuration set across all KPIs, newest
	 * versionStartDate first, so the head of the stream is the most recently started version of
	 * any KPI.
	 */
	public Stream<KpiToAssetAssignmentEntity> getKpiAssignments(ConfigurationSet configSet, AssetEntity asset) {

		Objects.requireNonNull(configSet);
		Objects.requireNonNull(asset);

		String qStr = "SELECT assignment FROM KpiToAssetAssignmentEntity assignment "
				+ "WHERE  assignment.asset=:asset AND assignment.configSet=:configSet ORDER BY assignment.versionStartDate DESC";

		TypedQuery<KpiToAssetAssignmentEntity> q = em.createQuery(qStr, KpiToAssetAssignmentEntity.class);

		q.setParameter("asset", asset);
		q.setParameter("configSet", configSet);

		return q.getResultStream();
	}

	/**
	 * Works like the two-argument form but narrowed to one KPI, so the first element is that KPI's
	 * assignment with the latest version start.
	 */
	public Stream<KpiToAssetAssignmentEntity> getKpiAssignments(ConfigurationSet configSet, AssetEntity asset,
			KpiEntity kpi) {

		Objects.requireNonNull(configSet);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(kpi);

		String qStr = "SELECT assignment FROM KpiToAssetAssignmentEntity assignment "
				+ "WHERE  assignment.asset=:asset AND assignment.configSet=:configSet "
				+ "AND assignment.kpi=:kpi ORDER BY assignment.versionStartDate DESC";

		TypedQuery<KpiToAssetAssignmentEntity> q = em.createQuery(qStr, KpiToAssetAssignmentEntity.class);

		q.setParameter("asset", asset);
		q.setParameter("configSet", configSet);
		q.setParameter("kpi", kpi);

		return q.getResultStream();
	}

	public boolean isAssigned(ConfigurationSet configSet, KpiEntity kpi, AssetEntity asset) {

		Objects.requireNonNull(configSet);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(kpi);

		String qStr = "SELECT a FROM KpiToAssetAssignmentEntity a WHERE "
				+ "a.asset=:asset AND a.configSet=:configSet AND a.kpi=:kpi";

		TypedQuery<KpiToAssetAssignmentEntity> q = em.createQuery(qStr, KpiToAssetAssignmentEntity.class);

		q.setParameter("asset", asset);
		q.setParameter("configSet", configSet);
		q.setParameter("kpi", kpi);
		// Only existence matters, so the query stops at one row rather than loading every version
		// of the assignment.
		q.setMaxResults(1);
		return q.getResultStream().findAny().isPresent();
	}

	public boolean isAssigned(ConfigurationSet configSet, String kpiKey, AssetEntity asset) {
		Objects.requireNonNull(configSet);
		Objects.requireNonNull(asset);
		Objects.requireNonNull(kpiKey);

		// A key that names no KPI in the set's project gives false instead of an exception, so
		// unknown keys read as unassigned.
		return getKpiOptional(configSet.getProject(), kpiKey)
				.map(kpiEntity -> isAssigned(configSet, kpiEntity, asset)).orElse(Boolean.FALSE);
	}
}
