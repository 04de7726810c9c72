/*
 * Reconnects a channel's KPI to a measurement location. It first checks that the target asset is a
 * measurement location and that the channel has an active KPI assignment, returning a result code
 * if either check fails. It then persists a copy of the channel's assignment bound to the
 * location, timestamped now, and after that hands both assets to
 * ChannelToMeasurementLocationConnector. All database work goes through the realm DAO inherited
 * from AbstractEntityService.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.assetmanagement.ChannelToMeasurementLocationConnector;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

@Deprecated
public class ChannelEntityService extends AbstractEntityService {
	
	protected ChannelEntityService(AbstractRealmDAO<?> realmDAO) {
		super(realmDAO);
	}
	
	/**
	 * Outcome codes of connectChannelToMeasurementLocation; the two failure codes are returned
	 * before anything is written.
	 */
	public enum ConnectionOperationResult {
		SUCCESS, ASSET_NO_MEASUREMENT_LOCATION, NO_KPI_ASSIGNED;
	}

	/**
	 * Map the <i>same</i> KPI of the given channel to the new given measurement location
	 * 
	 * @param channelMetaAssetEntity the asset of the channel
	 * @param measurementLocationAsset the asset of the measurement location
	 * @param project the project the KPI assignment is looked up in
	 * @param userInteractionController the controller for user interaction
	 * @return the {@link ConnectionOperationResult} code
	 */
	public ConnectionOperationResult connectChannelToMeasurementLocation(ChannelMetaAssetEntity channelMetaAssetEntity, AssetEntity measurementLocationAsset, CustomerProject project, UserInteractionController userInteractionController) {
		Objects.requireNonNull(channelMetaAssetEntity);
		Objects.requireNonNull(measurementLocationAsset);
		Objects.requireNonNull(project);
		
		// The type check comes before any assignment lookup, so a wrong target returns early
		// without touching the DAO.
		if (!measurementLocationAsset.isA(EntityType.FixedEntityType.MeasurementLocation)) {
			return ConnectionOperationResult.ASSET_NO_MEASUREMENT_LOCATION;
		}
		
		// The assignment is looked up as active in the project's configuration; with none found,
		// nothing is persisted or connected.
		Optional<KpiToAssetAssignmentEntity> optChannelAssignment = 
				EntityServiceFactory.create(KpiToAssetAssignmentService.class, realmDAO)
				.getCurrentlyActiveVersionForAsset(channelMetaAssetEntity, project.getProjectConfiguration());
		if (! optChannelAssignment.isPresent()) {
			return ConnectionOperationResult.NO_KPI_ASSIGNED;
		}
		
		KpiToAssetAssignmentEntity channelAssignmentEntity = optChannelAssignment.get();

		// Builds the new assignment from the channel's current one with the present time, then
		// binds it to the location instead of the channel.
		KpiToAssetAssignmentEntity mlocAssignmentEntity = new KpiToAssetAssignmentEntity(channelAssignmentEntity, OffsetDateTime.now());
		mlocAssignmentEntity.setAsset(measurementLocationAsset);
		
		// The new assignment is persisted before the connector runs.
		realmDAO.inTransaction(em -> {
			em.persist(mlocAssignmentEntity);
		});
		
		// The connector is given the same DAO viewed as a ConfigurationDAO, along with the project
		// and the user interaction controller.
		ChannelToMeasurementLocationConnector channelToMeasurementLocationConnector = new ChannelToMeasurementLocationConnector(realmDAO.as(ConfigurationDAO.class), project, userInteractionController);
		channelToMeasurementLocationConnector.mapChannelToMeasurementLocation(channelMetaAssetEntity, measurementLocationAsset);
		
		return ConnectionOperationResult.SUCCESS;
		
	}
}
