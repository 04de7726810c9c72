/*
 * Finds the measurement location tied to a characteristic, channel or location asset, and the
 * reverse: a characteristic reached from a measurement location. A characteristic is walked up the
 * asset tree of the project's configuration to its channel. A channel is mapped to its location
 * through AssetEntityLinkService. The reverse path goes from the location to a linked source, then
 * down to a child typed Characteristic. Each call builds a fresh link service on the same realm
 * DAO.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * this services collects some helper functions for the characteristics
 */
public class CharacteristicsService extends AbstractEntityService {

    private Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Autowired
    private final AssetEntityTreeService assetTreeService = SpringContext.getBean(AssetEntityTreeService.class);

    protected CharacteristicsService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    /**
     * @param source Characteristic or MeasurementChannel or MeasurementLocation
     */
    public Optional<AssetEntity> getParentMeasurementLocation(CustomerProject project, AssetEntity source) {
        // A location is its own answer, and this check comes first, so an asset that is both a
        // location and a channel never reaches the link lookup.
        if(source.isA(EntityType.FixedEntityType.MeasurementLocation)) {
            return Optional.of(source);
        }
        Optional<AssetEntity> optChannel = Optional.empty();
        if(source.isA(EntityType.FixedEntityType.Characteristic)) {
            optChannel = assetTreeService.getParentAssets(EntityId.of(project.getProjectConfiguration()),
                    EntityId.of(source)).reduce((assetEntity1, assetEntity2) -> {
                logger.warn("Characteristic has multiple parents, using first one!");
                return assetEntity1;
            });
        } else if(source.isA(EntityType.FixedEntityType.MeasurementChannel)) {
            optChannel = Optional.of(source);
        }
        // Any other asset type, or a characteristic without a parent, ends here.
        if (optChannel.isEmpty()) {
            return Optional.empty();
        }
        AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, realmDAO);
        return linkService.getMeasurementLocationForSource(project, optChannel.get());
    }

    public Optional<AssetEntity> getLinkedCharacteristicFromMeasurementLocation(CustomerProject project, AssetEntity measurementLocation) {
        AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, realmDAO);
        Optional<AssetEntity> optChannel = linkService.getSourcesForMeasurementLocation(project, measurementLocation).findAny();
        // findAny picks an arbitrary match when a location has several sources or a source has
        // several characteristics.
        return optChannel.flatMap(assetEntity -> assetTreeService.getPartsEntities(EntityId.of(project.getProjectConfiguration()),
                EntityId.of(assetEntity)).filter(childAsset -> childAsset.getEntityTypes().contains(EntityType.FixedEntityType.Characteristic)).findAny());
    }

}
