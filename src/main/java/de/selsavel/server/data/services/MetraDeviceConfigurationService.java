/*
 * Reads and writes a Metra tool's device configuration, which is kept as the JSON_CONFIGURATION
 * attribute of the tool asset within a project configuration. For an arbitrary asset, it first
 * climbs to the owning tool asset. A measurement location is followed to one of its source
 * channels; any other asset is followed to its container in the configuration tree. This repeats
 * until a DataAcquisitionAssetEntity is reached. The JSON is written and parsed with a default
 * Gson instance.
 */
package de.selsavel.server.data.services;

import com.google.gson.GsonBuilder;

import de.selsavel.server.SpringContext;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.connect.tool.mmf.MetraConfigurationBase;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.tools.ToolAttribute;

import java.util.Optional;

public class MetraDeviceConfigurationService extends AbstractEntityService {

    /**
     * Fetched from the Spring context when the service is constructed, so a context must already
     * be available at that point.
     */
    private final AssetEntityTreeService treeService = SpringContext
            .getBean(AssetEntityTreeService.class);

    protected MetraDeviceConfigurationService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    /**
     * The recursion stops at the first DataAcquisitionAssetEntity it meets, or when a step finds
     * no source or container. Each level of recursion opens its own ConfigurationDAO.
     */
    public Optional<DataAcquisitionAssetEntity> getDataAcquisitionAssetEntityParent(CustomerProject project, AssetEntity assetEntity) {
        if (assetEntity instanceof DataAcquisitionAssetEntity) {
            return Optional.of((DataAcquisitionAssetEntity) assetEntity);
        }
        try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
            if (assetEntity.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation)) {
                final AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
                // If several sources exist, findAny follows just one of them, and which one is not
                // fixed.
                Optional<AssetEntity> optChannel = linkService
                        .getSourcesForMeasurementLocation(project, assetEntity).findAny();
                if (optChannel.isPresent()) {
                    return getDataAcquisitionAssetEntityParent(project, optChannel.get());
                }
            } else {
                // Get parent in configuration
                Optional<AssetEntity> optParentAsset = treeService.getContainer(EntityId.of(project.getProjectConfiguration()), EntityId.of(assetEntity));
                if (optParentAsset.isPresent()) {
                    AssetEntity parentAsset = optParentAsset.get();
                    if (parentAsset instanceof DataAcquisitionAssetEntity) {
                        return Optional.of((DataAcquisitionAssetEntity)parentAsset);
                    } else {
                        return getDataAcquisitionAssetEntityParent(project, parentAsset);
                    }
                }
            }
            // This is reached when a measurement location has no source, or another asset has no
            // container.
            return Optional.empty();
        }
    }

    public Optional<MetraConfigurationBase> getDeviceConfiguration(CustomerProject project, DataAcquisitionAssetEntity toolAsset) {
        try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
            Optional<String> optConfiguration = dao.getAttributeValue(toolAsset, project.getProjectConfiguration(),
                    ToolAttribute.JSON_CONFIGURATION, String.class);
            if (optConfiguration.isPresent()) {
                // Malformed JSON makes Gson throw instead of returning an empty result.
                return Optional.of(new GsonBuilder().create()
                        .fromJson(optConfiguration.get(), MetraConfigurationBase.class));
            }
        }
        return Optional.empty();
    }

    public Optional<MetraConfigurationBase> getDeviceConfiguration(CustomerProject project, AssetEntity assetEntity) {
        Optional<DataAcquisitionAssetEntity> dataAcquisitionAssetEntity = getDataAcquisitionAssetEntityParent(project, assetEntity);
        if (dataAcquisitionAssetEntity.isPresent()) {
            return getDeviceConfiguration(project, dataAcquisitionAssetEntity.get());
        }
        return Optional.empty();
    }

    public void storeDeviceConfiguration(CustomerProject project, DataAcquisitionAssetEntity toolAsset, MetraConfigurationBase configuration) {
        String configurationJSON = new GsonBuilder().create().toJson(configuration);
        // Writes through this service's own DAO, so the value lands in whichever realm that DAO
        // was opened on, not necessarily the project's realm.
        AttributeDAO aDao = realmDAO.as(AttributeDAO.class);
        aDao.inTransaction(em -> aDao.setAttributeValue(toolAsset, project.getProjectConfiguration(),
                ToolAttribute.JSON_CONFIGURATION, configurationJSON));
    }
}
