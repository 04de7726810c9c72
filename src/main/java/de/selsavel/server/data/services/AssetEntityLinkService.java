/*
 * Manages links from data-source assets to measurement locations. Each link is stored as an
 * asset-to-asset configuration item with property DataSourceForMeasurementLocation in the
 * project's configuration. All queries go through a ConfigurationDAO narrowed from the inherited
 * realm DAO. Linking first deletes every existing mapping of the source and then adds the new one
 * inside a single transaction. It then publishes an ADDED event on the project's topic, and
 * removal publishes REMOVED. Lookups enforce at most one measurement location per source.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.types.AssetLinkChangedEvent;
import de.selsavel.type.PropertyValue;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetEntityLinkService extends AbstractEntityService {

	protected final Logger logger = LoggerFactory.getLogger(AssetEntityLinkService.class);
	
	protected AssetEntityLinkService(final AbstractRealmDAO<?> realmDAO) {
		super(realmDAO);
	}

	/**
	 * Assigns the source asset to the target measurement location. Existing mappings of the source asset are removed first.
	 */
	public void linkAsset(final CustomerProject project,
	        final AssetEntity source,
	        final AssetEntity targetMeasurementLocation) throws AssetLinkException {
		Objects.requireNonNull(source);
		Objects.requireNonNull(targetMeasurementLocation);
		// The target is validated before any transaction starts, so a wrong target changes
		// nothing.
		if(!targetMeasurementLocation.isA(EntityType.FixedEntityType.MeasurementLocation)) {
		    throw new IllegalArgumentException("target is not a measurement location!");
		}
		final ConfigurationDAO cDao = realmDAO.as(ConfigurationDAO.class);
		cDao.inTransaction(em -> {
		    //Remove existing mappings of the source asset.
		    cDao.getAssetToAssetItems(project.getProjectConfiguration(),
		            ConfigurationDAO.AssetQueryWrapper.require(source),
		            PropertyValue.DataSourceForMeasurementLocation,
		            ConfigurationDAO.AssetQueryWrapper.any()
            ).forEach(item -> {
                logger.info("the mapping {} already exists, removing", item);
                em.remove(item);
            });
		    // Writes the removals to the database before the new item is merged in the same
		    // transaction.
		    em.flush();
            final AssetToAssetConfigurationItem a = new AssetToAssetConfigurationItem(source,
                    PropertyValue.DataSourceForMeasurementLocation,
                    project.getProjectConfiguration(),
                    targetMeasurementLocation);
            // merge attaches a copy of the new item to the persistence context; the local instance
            // stays detached.
            em.merge(a);
            logger.info("mapped data source asset {} to measurement location {}", source, targetMeasurementLocation);
            em.flush();
        });
		// The event is published only after inTransaction returns. It carries the measurement
		// location id first and the source id second.
		Events.getInstance().publishGenericEvent(
		        AssetLinkChangedEvent.generateEventTopic(project.getId()),
		        new AssetLinkChangedEvent(AssetLinkChangedEvent.Type.ADDED, targetMeasurementLocation.getId(), source.getId()));
	}

	/**
	 * No null or type checks here. Only items matching both assets are deleted, and the log line
	 * and REMOVED event still happen when nothing matched.
	 */
	public void removeLink(final CustomerProject project, final AssetEntity dataSource, final AssetEntity measurementLocation) {
	    final ConfigurationDAO cDao = realmDAO.as(ConfigurationDAO.class);
	   cDao.inTransaction(em -> cDao.getAssetToAssetItems(project.getProjectConfiguration(),
                ConfigurationDAO.AssetQueryWrapper.require(dataSource),
                PropertyValue.DataSourceForMeasurementLocation,
                ConfigurationDAO.AssetQueryWrapper.require(measurementLocation)
        ).forEach(em::remove));
	   logger.info("Removed link of {} and {}", dataSource, measurementLocation);
	   Events.getInstance().publishGenericEvent(
               AssetLinkChangedEvent.generateEventTopic(project.getId()),
               new AssetLinkChangedEvent(AssetLinkChangedEvent.Type.REMOVED, measurementLocation.getId(), dataSource.getId()));
	}

	public Optional<AssetEntity> getMeasurementLocationForSource(CustomerProject project, AssetEntity source) {
	    Objects.requireNonNull(project);
	    Objects.requireNonNull(source);
	    return realmDAO.as(ConfigurationDAO.class)
	            .getAssetToAssetItems(project.getProjectConfiguration(), 
	                    ConfigurationDAO.AssetQueryWrapper.require(source), 
	                    PropertyValue.DataSourceForMeasurementLocation, 
	                    ConfigurationDAO.AssetQueryWrapper.any())
                .map(AssetToAssetConfigurationItem::getObjectAsset)
                .reduce((e0, e1) -> { throw new IllegalStateException("multiple measurement locations for one data source asset"); });
	}
	
	public Stream<AssetEntity> getSourcesForMeasurementLocation(CustomerProject project, AssetEntity measurementLocation) {
	    Objects.requireNonNull(project);
	    Objects.requireNonNull(measurementLocation);
	    // A non-location asset is rejected with an IllegalArgumentException that has no message.
	    if(!measurementLocation.isA(EntityType.FixedEntityType.MeasurementLocation)) {
            throw new IllegalArgumentException();
        }
	    return realmDAO.as(ConfigurationDAO.class)
                .getAssetToAssetItems(project.getProjectConfiguration(), 
                        ConfigurationDAO.AssetQueryWrapper.any(), 
                        PropertyValue.DataSourceForMeasurementLocation, 
                        ConfigurationDAO.AssetQueryWrapper.require(measurementLocation))
	            .map(AbstractConfigurationItem::getSubjectAsset);
	}
	
	public Stream<AssetToAssetConfigurationItem> getAllMappings(CustomerProject project) {
	    Objects.requireNonNull(project);
	    // Returns every mapping with this property in the project configuration, whatever the
	    // assets involved.
	    return realmDAO.as(ConfigurationDAO.class)
	            .getAllAssetToAssetItems(project.getProjectConfiguration(), PropertyValue.DataSourceForMeasurementLocation);
	}

    /**
     * Checked exception that linkAsset declares in its signature.
     */
    public static class AssetLinkException extends Exception {
        public AssetLinkException(final String message) {
            super(message);
        }
    }
}
