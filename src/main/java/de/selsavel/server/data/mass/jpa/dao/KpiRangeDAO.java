/*
 * Reads and writes KPI threshold ranges stored per project, asset, KPI id and severity. The
 * lookups filter by project and asset, and optionally by KPI id and severity. findAssetKpiRange
 * sorts the rows by lower limit and wraps them in an AssetKPIRange. applyRange upserts the row for
 * one severity: it reuses the match from findRange or persists a new entity, then copies the
 * limits and the enabled flag onto it. No transaction is opened here, so the caller's transaction
 * decides when changes are written.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRange;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KpiRangeDAO extends AttributeDAO {

	protected static Logger logger = LoggerFactory.getLogger(KpiRangeDAO.class);

	public KpiRangeDAO(CustomerManager custMan) {
		super(custMan);
	}

	public KpiRangeDAO(CustomerManager custMan, SelsavelEntityManager em) {
		super(custMan, em);
	}

	/* find ranges */

	public Optional<KpiRangeEntity> findRange(CustomerProject project, AssetEntity asset, String kpiId, KpiRange.KpiRangeSeverity severity) {
		// The query has no ORDER BY, so if duplicate rows exist, findFirst returns whichever row
		// the database yields first.
		TypedQuery<KpiRangeEntity> q = em.createQuery("SELECT re FROM KpiRangeEntity re where re.project=:project AND re.asset=:asset AND re.kpiId=:kpiId AND re.severity=:severity",
				KpiRangeEntity.class);
		q.setParameter("project", project);
		q.setParameter("asset", asset);
		q.setParameter("kpiId", kpiId);
		q.setParameter("severity", severity);
		return q.getResultStream().findFirst();
	}

	public Optional<AssetKPIRange> findAssetKpiRange(CustomerProject project, AssetEntity asset, String kpiId) {
		TypedQuery<KpiRangeEntity> q = em.createQuery(
				"SELECT re FROM KpiRangeEntity re where re.project=:project AND re.asset=:asset AND re.kpiId=:kpiId ORDER BY re.lowerLimit ASC", KpiRangeEntity.class);
		q.setParameter("project", project);
		q.setParameter("asset", asset);
		q.setParameter("kpiId", kpiId);
		// Rows arrive sorted by lowerLimit ascending. An empty result gives Optional.empty instead
		// of an AssetKPIRange with no entries.
		final List<KpiRangeEntity> list = q.getResultStream().collect(Collectors.toList());
		if (!list.isEmpty())
			return Optional.of(new AssetKPIRange(list));
		return Optional.empty();
	}

	public List<KpiRangeEntity> getAssetRangeEntities(CustomerProject project, AssetEntity asset) {
		TypedQuery<KpiRangeEntity> q = em.createQuery("SELECT re FROM KpiRangeEntity re where re.project=:project AND re.asset=:asset", KpiRangeEntity.class);
		q.setParameter("project", project);
		q.setParameter("asset", asset);
		return q.getResultList();
	}

	public Stream<KpiRangeEntity> findRanges(CustomerProject project, AssetEntity asset, String kpiId) {
		TypedQuery<KpiRangeEntity> q = em.createQuery("SELECT re FROM KpiRangeEntity re where re.project=:project AND re.asset=:asset AND re.kpiId=:kpiId", KpiRangeEntity.class);
		q.setParameter("project", project);
		q.setParameter("asset", asset);
		q.setParameter("kpiId", kpiId);
		return q.getResultStream();
	}

	public void applyRange(CustomerProject project, AssetEntity asset, String kpiId, KpiRange range, boolean enabled) {
		// Looking up by severity means a repeated call for the same project, asset, KPI and
		// severity updates the existing row instead of adding another.
		Optional<KpiRangeEntity> optRe = findRange(project, asset, kpiId, range.getSeverity());

		KpiRangeEntity reNew = null;
		if (!optRe.isPresent()) {
			reNew = new KpiRangeEntity(project, asset, kpiId, range.getSeverity());
			// The new entity is persisted before its limits are set. Because it is then managed,
			// the setter calls below are still tracked.
			em.persist(reNew);
		} // else update existing entity
		// getVals()[0] becomes the lower limit and [1] the upper limit; for example, vals {10, 20}
		// gives lowerLimit 10 and upperLimit 20. The setters are chained, so each one returns the
		// entity.
		optRe.orElse(reNew).setLowerLimit(range.getRange().getVals()[0])
				.setUpperLimit(range.getRange().getVals()[1])
				.setEnabled(enabled);
	}
}
