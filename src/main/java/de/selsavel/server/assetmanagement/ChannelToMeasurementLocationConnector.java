/*
 * Reads and writes the project-level link between a measurement channel asset and a measurement
 * location. Each link is an AssetToAssetConfigurationItem row under
 * PropertyValue.ChannelForMeasurementLocation, with the channel as subject and the location as
 * object. Lookups go through the ConfigurationDAO, keep the first match and warn about extras.
 * Mapping and unmapping change rows in one DAO transaction, then notify the optional UI controller
 * and publish an AssetLinkChangedEvent on the project's topic.
 */
package de.selsavel.server.assetmanagement;

import static de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO.AssetQueryWrapper.any;
import static de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO.AssetQueryWrapper.require;

import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.types.AssetLinkChangedEvent;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;
import de.selsavel.type.PropertyValue;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel-to-Measurementlocation mapping.
 */
@Deprecated
public class ChannelToMeasurementLocationConnector {

	private static final String MULTIPLE_MAPPINGS_WARNING = "Multiple items for channel mapping!";

	private final CustomerProject project;
	private final UserInteractionController uiController;

	private final ConfigurationDAO cDao;

	protected final Logger logger = LoggerFactory.getLogger(ChannelToMeasurementLocationConnector.class);


	/**
	 * The DAO and the project are required; uiController may be null, in which case UI
	 * notifications are skipped.
	 */
	public ChannelToMeasurementLocationConnector(ConfigurationDAO cDao, 
			CustomerProject project,
			UserInteractionController uiController) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(cDao);
		this.cDao = cDao;
		this.project = project;
		this.uiController = uiController;
	}


	/**
	 * Gets the mLoc of a channel.
	 * 
	 * @param channel
	 * @return
	 */
	public Optional<AssetEntity> getMeasurementLocationForChannel(ChannelMetaAssetEntity channel) {
		Objects.requireNonNull(channel);

		if (!channel.isA(EntityType.FixedEntityType.MeasurementChannel)) throw new IllegalArgumentException(); 

		return cDao.getAssetToAssetItems(
				project.getProjectConfiguration(), 
				require(channel), 
				PropertyValue.ChannelForMeasurementLocation, 
				any())
				.map(AssetToAssetConfigurationItem::getObjectAsset)
				.reduce((e0, e1) -> {
					// Called once per extra match, so three mappings log two warnings and the
					// first object asset is returned; no mapping at all gives an empty Optional.
					logger.warn(MULTIPLE_MAPPINGS_WARNING); 
					return e0;
				});
	}


	/**
	 * Gets the channel mapped to a measurement location.
	 * 
	 * @param measurementLocation
	 * @return
	 */
	public Optional<ChannelMetaAssetEntity> getChannelForMeasurementLocation(AssetEntity measurementLocation) {
		Objects.requireNonNull(measurementLocation);

		if (!measurementLocation.isA(EntityType.FixedEntityType.MeasurementLocation)) throw new IllegalArgumentException();

		// Subjects that are not ChannelMetaAssetEntity instances are dropped before the reduce, so
		// they neither count as duplicates nor get returned.
		return cDao.getAssetToAssetItems(
				project.getProjectConfiguration(), 
				any(),
				PropertyValue.ChannelForMeasurementLocation, 
				require(measurementLocation))
				.map(ai -> ai.getSubjectAsset())
				.filter(ChannelMetaAssetEntity.class::isInstance)
				.map(ChannelMetaAssetEntity.class::cast)
				.reduce((e0, e1) -> {
					logger.warn(MULTIPLE_MAPPINGS_WARNING);
					return e0;
				});
	}

	
	/**
	 * Returns every channel-to-location item of the project's configuration, without filtering.
	 */
	public Stream<AssetToAssetConfigurationItem> getAllMappings() {
		return this.cDao.getAllAssetToAssetItems(
				this.project.getProjectConfiguration(), 
				PropertyValue.ChannelForMeasurementLocation);
	}
	

	/**
	 * Maps a channel to a measurement location, replacing existing mappings of either.
	 * 
	 * @param channel
	 * @param measurementLocation
	 */
	public void mapChannelToMeasurementLocation(ChannelMetaAssetEntity channel, AssetEntity measurementLocation) {
		Objects.requireNonNull(project);
		Objects.requireNonNull(measurementLocation);
		
		Objects.requireNonNull(channel);
		// The type checks run before the transaction, so invalid arguments change nothing.
		if (!measurementLocation.isA(EntityType.FixedEntityType.MeasurementLocation)) {
			logger.error("Asset {} not a measurement location, cannot map mLoc to channel", measurementLocation);
			throw new IllegalArgumentException();
		}
		if (!channel.isA(EntityType.FixedEntityType.MeasurementChannel)) {
			logger.error("Asset {} is not a measurement channel, cannot map mLoc to channel", channel);
			throw new IllegalArgumentException();
		}

		// Removes every existing mapping of the channel and of the location, so afterwards neither
		// one has another partner. distinct keeps an item found by both queries from being removed
		// twice, and the removals are flushed before the new item is merged.
		cDao.inTransaction(em -> {
			// remove old mapping
			Stream.concat(
					cDao.getAssetToAssetItems(
							project.getProjectConfiguration(),	
							require(channel), 
							PropertyValue.ChannelForMeasurementLocation, 
							any()),
					cDao.getAssetToAssetItems(
							project.getProjectConfiguration(), 
							any(), 
							PropertyValue.ChannelForMeasurementLocation, 
							require(measurementLocation))
			).distinct().forEach(item -> {				
				logger.info("The mapping {} {} already exists!", item, item.getId());
				em.remove(item); 
			}); 

			// Flush first entities for removal
			em.flush();

			// create new mapping
			em.merge(new AssetToAssetConfigurationItem(
					channel, 
					PropertyValue.ChannelForMeasurementLocation, 
					project.getProjectConfiguration(), 
					measurementLocation));
			
			// Flush entities for insert/update first
			em.flush();
			
			logger.debug("Mapped channel {} to measurement location {}", channel, measurementLocation);
		});

		// Notification and event publishing happen only after inTransaction has returned.
		if (uiController != null) {
	        uiController.notifyListeners(InteractionControlMessage.ChannelToMeasurementLocationMappingChanged);
		}

		// The event carries the location id first and the channel id second, on a topic derived
		// from the project id.
		Events.getInstance().publishGenericEvent(AssetLinkChangedEvent.generateEventTopic(this.project.getId()),
				new AssetLinkChangedEvent(AssetLinkChangedEvent.Type.ADDED, measurementLocation.getId(), channel.getId())
		);
	}


	/**
	 * Removes the mapping between a channel and a measurement location.
	 * 
	 * @param channel
	 * @param measurementLocation
	 */
	public void removeMapping(ChannelMetaAssetEntity channel, AssetEntity measurementLocation) {
		// Removes only items that link exactly this channel and this location; unlike mapping,
		// this method does not type-check its arguments.
		cDao.inTransaction(em -> {
			cDao.getAssetToAssetItems(
					project.getProjectConfiguration(),
					require(channel),
					PropertyValue.ChannelForMeasurementLocation,
					require(measurementLocation)
					).forEach(em::remove);
		});

		if (uiController != null) {
	        uiController.notifyListeners(InteractionControlMessage.ChannelToMeasurementLocationMappingChanged);
		}

		// The REMOVED event and the UI notification are sent even when no matching item existed.
		Events.getInstance().publishGenericEvent(AssetLinkChangedEvent.generateEventTopic(this.project.getId()),
				new AssetLinkChangedEvent(AssetLinkChangedEvent.Type.REMOVED, measurementLocation.getId(), channel.getId())
		);
	}

}
