package de.selsavel.server.assettree;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of the asset tree query facade that provides optional method implementations.
 * 
 *
 */
public abstract class AbstractAssetTreeQueryFacade implements AssetTreeQueryFacade {

	private static final Logger logger = LoggerFactory.getLogger(AbstractAssetTreeQueryFacade.class);

	@Override
	public final List<AssetEntity> getFullAssetPath(EntityId<AssetEntity> assetID) {
		// The container path comes first, from the topmost parent down; the asset itself is
		// appended only if findAssetById finds it, so an unknown ID yields just the path, possibly
		// empty.
		List<AssetEntity> containerPath = getPathToAsset(assetID);
		// ensure the actual asset is last in the list
		return Stream.concat(containerPath.stream(), findAssetById(assetID).stream()).collect(Collectors.toList());
	}

}
