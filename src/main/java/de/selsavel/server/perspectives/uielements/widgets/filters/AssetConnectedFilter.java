/*
 * Filters an asset tree down to measurement locations that appear as the object asset of an
 * asset-to-asset configuration mapping in the current project. The mappings are fetched through a
 * ConfigurationDAO in the project's realm, and each call to test or canBeEnabled fetches them
 * again instead of caching them.
 */
package de.selsavel.server.perspectives.uielements.widgets.filters;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.perspectives.uielements.widgets.AssetTreeWidget;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.stream.Stream;

public class AssetConnectedFilter implements AssetTreeFilter {

    private final UserInteractionController uiController;

    public AssetConnectedFilter(final AssetTreeWidget assetTreeWidget) {
        this.uiController = assetTreeWidget.getUserInteractionController();
        this.getConnectedMlocs();
    }

    @Override
    public boolean test(final AssetEntity assetEntity) {
        // The type check comes first, so the short-circuiting && skips the mapping query for
        // anything that is not a measurement location.
        return assetEntity.isA(EntityType.FixedEntityType.MeasurementLocation) && this.isAssetConnected(assetEntity);
    }

    private boolean isAssetConnected(final AssetEntity asset) {
        // Assets are matched with equals, and anyMatch stops at the first hit.
        return this.getConnectedMlocs().anyMatch(assetEntity -> assetEntity.equals(asset));
    }

    public Stream<AssetEntity> getConnectedMlocs() {
        return DAOs.with(ConfigurationDAO.class, this.uiController.getCurrentProject().getRealm(),
                dao -> EntityServiceFactory.create(AssetEntityLinkService.class, dao)
                        .getAllMappings(this.uiController.getCurrentProject())
                        .map(AssetToAssetConfigurationItem::getObjectAsset));
    }

    @Override
    public boolean canBeEnabled() {
        // One mapping gives a count of 1, so the filter can be enabled.
        return this.getConnectedMlocs().count() > 0L;
    }
}
