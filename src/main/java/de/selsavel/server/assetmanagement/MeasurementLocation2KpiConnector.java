/*
 * Links measurement-location assets to KPIs within one configuration set through
 * KpiToAssetAssignmentEntity rows. Each query and each write opens a DAO for the realm of the
 * configuration set's project, so that project must be non-null, which the constructor enforces.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to create and query for connections of measurement locations to KPIs.
 */
@Deprecated
public class MeasurementLocation2KpiConnector {

	private final ConfigurationSet configSet;
	
	protected final Logger logger = LoggerFactory.getLogger(MeasurementLocation2KpiConnector.class);



	/**
	 * The UI controller argument is accepted but not stored.
	 */
	public MeasurementLocation2KpiConnector(ConfigurationSet configSet, @Deprecated UserInteractionController uiController) {
		super();
		Objects.requireNonNull(configSet);
		Objects.requireNonNull(configSet.getProject());
		this.configSet = configSet;
	}


	/**
	 * 
	 * @param measurementLocation
	 *            the measurement location to get the KPIs for
	 * @return
	 * @deprecated use {@link #streamKpisForMeasurementLocation(AssetEntity)} instead
	 */
	@Deprecated
	public List<KpiEntity> getKpisForMeasurementLocation(AssetEntity measurementLocation) {
		// Eager variant that drains the stream into a list.
		return streamKpisForMeasurementLocation(measurementLocation).collect(Collectors.toList());
	}


	@Deprecated
	public Stream<KpiEntity> streamKpisForMeasurementLocation(AssetEntity measurementLocation) {

		Objects.requireNonNull(measurementLocation);

		// Assignments come from KpiToAssetAssignmentService over a ConfigurationDAO for the
		// project's realm, and each one is then mapped to its KPI.
		return DAOs.with(ConfigurationDAO.class, configSet.getProject().getRealm(), cDao -> {
			return EntityServiceFactory.create(KpiToAssetAssignmentService.class, cDao).getAllAvailableVersionsForAsset(measurementLocation, configSet);
		}).map(KpiToAssetAssignmentEntity::getKpi);
	}


	/**
	 * Add KPI assignment to given mLoc and the configuration set.
	 * 
	 * @param kpi
	 *            the KPI
	 */
	public KpiToAssetAssignmentEntity addKpiAssignment(AssetEntity measurementLocation, KpiEntity kpi) {

		Objects.requireNonNull(measurementLocation);
		Objects.requireNonNull(kpi);

		try (KpiDAO dao = new KpiDAO(configSet.getProject().getRealm())) {

			// Built outside the transaction. Persisting it and merging the KPI share one
			// transaction, the returned object is the persisted instance, and the DAO is closed
			// when the try block ends.
			KpiToAssetAssignmentEntity assignment = new KpiToAssetAssignmentEntity(this.configSet, kpi, measurementLocation);

			dao.inTransaction(em -> {

				em.persist(assignment);
				
				em.merge(kpi);
			});

			return assignment;
		}
	}

	
	public List<KpiToAssetAssignmentEntity> getAssignmentsForMeasurementLocation(AssetEntity asset) {
		
		Objects.requireNonNull(asset);
		try (KpiDAO dao = new KpiDAO(this.configSet.getProject().getRealm())) {
			// The stream is collected into a list before the try block closes the DAO.
			return dao.getKpiAssignments(this.configSet, asset).collect(Collectors.toList());
		}
	}
}
