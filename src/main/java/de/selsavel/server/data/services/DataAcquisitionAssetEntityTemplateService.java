/*
 * Creates and persists the entities behind a data-acquisition tool: either an empty tool asset,
 * or, for a Metra device, a channel, a KPI and a characteristic asset linked beneath the tool in a
 * project configuration. The static generators build on one another: the channel URL feeds the KPI
 * key, and the KPI key feeds the characteristic URL. The configuration is given that
 * characteristic URL before it is stored. The Metra template is written through an AttributeDAO
 * that is opened on the project's realm and closed when the method ends.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.connect.tool.mmf.MetraConfigurationBase;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.type.PropertyValue;

import java.util.Calendar;
import java.util.TimeZone;

public class DataAcquisitionAssetEntityTemplateService extends AbstractEntityService {

    protected DataAcquisitionAssetEntityTemplateService(final AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    public DataAcquisitionAssetEntity createEmptyTemplate(SelsavelTool toolUser) {
        // The tool id serves as both of the first two constructor arguments, and the realm comes
        // from this service's DAO.
        DataAcquisitionAssetEntity dae = new DataAcquisitionAssetEntity(toolUser.getToolId(), toolUser.getToolId(), realmDAO.getRealm());
        // The tool user is set and the entity persisted inside the transaction, and the same
        // instance is returned once the transaction completes.
        realmDAO.inTransaction(em -> {
            dae.setToolUser(toolUser.getToolAgent());
            em.persist(dae);
        });
        return dae;
    }
    public void createMetraDefaultTemplate(CustomerProject project,
                                           DataAcquisitionAssetEntity toolAsset,
                                           MetraConfigurationBase configuration) {

        // The channel URL embeds the current GMT time in milliseconds, so repeated calls for the
        // same tool give different URLs while the default name stays the same.
        ChannelMetaAssetEntity channelAsset = new ChannelMetaAssetEntity(generateChannelUrl(toolAsset.getDefaultName()),
                generateChannelDefaultName(toolAsset.getDefaultName()),
                toolAsset,
                realmDAO.getRealm());

        final String kpiKey = generateKpiKey(channelAsset.getUrl());
        final String characteristicUrl = generateCharacteristicUrl(channelAsset.getUrl());
        // This must run before the configuration is stored below, so that the serialized JSON
        // carries the characteristic URL.
        configuration.setMeasurementKpiAssetUrl(characteristicUrl);
        // The KPI unit comes from the property unit of the device's operating mode.
        KpiEntity kpi = new KpiEntity(project, kpiKey,
                configuration.getDeviceOperatingMode().getPropertyUnit());

        AssetEntity kpiAsset = new AssetEntity(characteristicUrl,
                generateCharacteristicDefaultName(toolAsset.getDefaultName()), realmDAO.getRealm());
        kpiAsset.addTypes(EntityType.FixedEntityType.Characteristic);

        try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
            MetraDeviceConfigurationService configurationService = EntityServiceFactory
                    .create(MetraDeviceConfigurationService.class, dao);
            // The configuration is stored first, in its own inTransaction call, before the
            // entities are persisted in the transaction that follows.
            configurationService.storeDeviceConfiguration(project, toolAsset, configuration);

            // The three entities are persisted before the link rows that reference them are
            // merged. The links form a chain: channel under the tool, characteristic asset under
            // the channel, then the KPI assigned to the characteristic asset.
            dao.inTransaction(em -> {
                em.persist(channelAsset);
                em.persist(kpi);
                em.persist(kpiAsset);
                // Assign channel to current project
                em.merge(
                        new AssetToAssetConfigurationItem(channelAsset, PropertyValue.PartOf, project.getProjectConfiguration(), toolAsset));

                // Assign asset to current project
                em.merge(new AssetToAssetConfigurationItem(kpiAsset, PropertyValue.PartOf,
                        project.getProjectConfiguration(), channelAsset));

                // Assign Kpi Asset.
                em.merge(new KpiToAssetAssignmentEntity(project.getProjectConfiguration(), kpi, kpiAsset));
            });
        }
    }

    public static String generateChannelUrl(String toolId) {
        // For example, "dev" at 12345 ms gives "dev/12345/channel", which yields the KPI key
        // "dev/12345/channel/measurement" and the characteristic URL
        // "dev/12345/channel/measurement/asset".
        return String.format("%s/%d/channel", toolId,
                Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
    }

    public static String generateChannelDefaultName(String toolId) {
        return String.format("%s/channel", toolId);
    }

    public static String generateKpiKey(String channelUrl) {
        return channelUrl + "/measurement";
    }

    public static String generateCharacteristicUrl(String channelUrl) {
        return generateKpiKey(channelUrl) + "/asset";
    }

    /**
     * For example, "dev" gives "dev/characteristic". In this class it receives the tool's default
     * name, not a URL.
     */
    public static String generateCharacteristicDefaultName(String toolId) {
        return toolId + "/characteristic";
    }
}
