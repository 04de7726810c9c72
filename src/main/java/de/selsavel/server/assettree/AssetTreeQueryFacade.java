package de.selsavel.server.assettree;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.facade.QueryFacade;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Provides access to the asset tree of a configuration set. Queries can be made for parent assets and child
 * configuration items, and the other way round. Forward queries are also provided and mostly resolve to backward
 * queries where necessary.
 * <p>
 * There are two methods to retrieve all child components of a parent: {@link #streamChildItems(EntityId)} and
 * {@link #getParts(EntityId, int, int)}. These methods shall produce equal output, except for
 * {@link #getParts(EntityId, int, int)} providing range parameters.
 * </p>
 * <p>
 * Instances of this class are neither inherently threadsafe, nor guaranteed to be, because it depends on the
 * implementation.
 * </p>
 * <p>
 * TODO there should be a notion of trees that are warnings - this might be done through marking assets + a filter
 * option in the treeViewQueries.
 * </p>
 *
 */
public interface AssetTreeQueryFacade extends QueryFacade<ConfigurationSet> {

	/**
	 * Return the direct superior parent, if any. Note that this is only deterministic if the config set is valid.
	 * The config set can contain more than a single parent; we don't know the semantics... Therefore we return an
	 * Optional and the first parent.
	 * 
	 * @param assetID
	 * @return
	 */
	Optional<AssetEntity> getParent(EntityId<AssetEntity> assetID);

	/**
	 * Stream over all child configuration items of an asset. Never returns {@code null}, but might be empty. Lookup is
	 * NOT recursive.
	 *
	 * @param parentID
	 * @return
	 */
	Stream<AssetToAssetConfigurationItem> streamChildItems(EntityId<AssetEntity> parentID);

	/**
	 * Return the superior parent path of the given asset. {@link #getParent(EntityId)} is called until no more parent
	 * can be established. The list is returned in order of superior containers, i.e., the first item in the list is the
	 * most superior component.
	 * <p>
	 * The asset given as input is NOT part of the returned list.
	 * </p>
	 * 
	 * @param assetID
	 * @return
	 */
	List<AssetEntity> getPathToAsset(EntityId<AssetEntity> assetID);

	/**
	 * Same as {@link #getPathToAsset(EntityId)}, but ensures that the asset given as parameter is part of the output
	 * (as last element). Hence, if the asset is itself the most superior element, the returned list has length 1.
	 * 
	 * @param assetID
	 * @return
	 */
	List<AssetEntity> getFullAssetPath(EntityId<AssetEntity> assetID);

	/**
	 * Reads the provided asset ID. If the asset ID is invalid, refers to an asset outside of the config set to which
	 * this AssetTreeQueryFacade instance has been initialized, or just a failure to read the asset, returns
	 * {@link Optional#empty()}.
	 */
	Optional<AssetEntity> findAssetById(EntityId<AssetEntity> assetID);

	/**
	 * Returns a sub-set of parts of an asset. The parameters {@code offset} and {@code limit} support a paging system.
	 * 
	 * @param assetID
	 * @param offset
	 *            the number (zero based) of items skipped
	 * @param limit
	 *            the maximum number of results
	 * @return
	 */
	Stream<AssetEntity> getParts(EntityId<AssetEntity> assetID, int offset, int limit);

	/**
	 * Returns the number of parts of this asset, see {@link #getParts(EntityId, int, int)}.
	 * 
	 * @param assetID
	 * @return
	 */
	int getPartsCount(EntityId<AssetEntity> assetID);


}
