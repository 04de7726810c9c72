/*
 * Loads every asset-to-asset configuration item of one configuration set through the tree service
 * and indexes them in memory, so tree queries read hash maps instead of calling the service again.
 * initialize stores the set id and calls update, which rebuilds three maps: items by child
 * (subject) asset, items by parent (object) asset, and each seen asset by id. getParent,
 * getPathToAsset and findAssetById read maps that stay null until the first update, so initialize
 * must run first. Path building climbs first parents and stops on a repeated asset.
 */
package de.selsavel.server.assettree;

import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityTreeService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * Simple implementation that queries the config set and maps everything to hash maps.
 */
@Component
// thread unsafe. this is a stateful component and must be created through a Spring factory
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class EagerAssetTreeQueryFacade extends AbstractAssetTreeQueryFacade {

	private static final Logger logger = LoggerFactory.getLogger(EagerAssetTreeQueryFacade.class);

	/**
	 * Keyed by the subject (child) asset; each list holds the items that name a parent of that
	 * asset.
	 */
	private Map<EntityId<AssetEntity>, List<AssetToAssetConfigurationItem>> parentItems;

	/**
	 * Inverse index keyed by the object (parent) asset; kept as one instance and cleared on
	 * update, so it is empty rather than null before initialization.
	 */
	private Map<EntityId<AssetEntity>, List<AssetToAssetConfigurationItem>> childItems = new HashMap<>();

	/**
	 * Holds every non-null subject or object asset found in the items; isInitialized treats null
	 * here as not yet loaded.
	 */
	private Map<EntityId<AssetEntity>, AssetEntity> allAssets;

	private final AssetEntityTreeService treeService;

	private EntityId<ConfigurationSet> configurationSet;

	@Autowired
	public EagerAssetTreeQueryFacade(AssetEntityTreeService treeService) {
		this.treeService = treeService;
	}

	@Override
	public Optional<AssetEntity> getParent(EntityId<AssetEntity> asset) {
		List<AssetToAssetConfigurationItem> assetParents = parentItems.get(asset);
		if (assetParents == null) {
			return Optional.empty();
		}
		// Lists built by groupingBy hold at least one item, so get(0) below always finds one;
		// extra parents are only logged.
		if (assetParents.size() > 1) {
			logger.warn("Got unexpectedly more than one parent for {}: {}", asset, assetParents);
		}
		return Optional.ofNullable(assetParents.get(0).getObjectAsset());
	}

	@Override
	public Stream<AssetToAssetConfigurationItem> streamChildItems(EntityId<AssetEntity> asset) {
		return childItems.getOrDefault(asset, Collections.emptyList()).stream();
	}

	@Override
	public List<AssetEntity> getPathToAsset(EntityId<AssetEntity> assetID) {
		Objects.requireNonNull(assetID);

		LinkedList<AssetEntity> result = new LinkedList<>();

		// The start asset is seeded so a chain returning to it counts as a cycle: for A→B→A, B is
		// added, then adding A fails and [B] is returned.
		Set<Long> pathSet = new HashSet<>(Set.of(assetID.getId()));

		EntityId<AssetEntity> current = assetID;

		while (current != null) {
			Optional<AssetEntity> parent = getParent(current);
			if (parent.isPresent()) {
				if (!pathSet.add(parent.get().getId())) {
					logger.error("circular path for: {} @ {}", assetID, current);
					return result;
				}

				// Prepending puts the top-most ancestor first and the direct parent last.
				result.add(0, parent.get());
			}
			// With no parent, current becomes null and the loop ends.
			current = parent.map(EntityId::of).orElse(null);
		}

		return result;
	}

	@Override
	public Optional<AssetEntity> findAssetById(EntityId<AssetEntity> assetID) {
		return Optional.ofNullable(allAssets.get(assetID));
	}

	@Override
	public Stream<AssetEntity> getParts(EntityId<AssetEntity> assetID, int offset, int limit) {
		// Skip runs before limit, so offset 10 and limit 5 yield children 10 to 14 in the order
		// update appended them.
		return streamChildItems(assetID)
				.map(AbstractConfigurationItem::getSubjectAsset)
				.skip(offset)
				.limit(limit);
	}

	@Override
	public int getPartsCount(EntityId<AssetEntity> assetID) {
		return (int) streamChildItems(assetID).count();
	}

	@Override
	public void initialize(EntityId<ConfigurationSet> configurationSet) {
		this.configurationSet = configurationSet;
		update();
	}

	@Override
	public boolean isInitialized() {
		return allAssets != null;
	}

	/**
	 * Rebuilds all three maps from one fresh read of the configuration set stored by initialize.
	 */
	@Override
	public void update() {
		// read everything and collect the parent information
		Collection<AssetToAssetConfigurationItem> allParentItems = treeService.getAllParentItems(configurationSet);
		// accumulate all parent items
		parentItems = allParentItems.stream().collect(Collectors.groupingBy(item -> EntityId.of(item.getSubjectAsset())));

		// build a map of all assets
		allAssets = allParentItems.stream()
				.flatMap(item -> Stream.of(item.getSubjectAsset(), item.getObjectAsset()))
				.filter(Objects::nonNull)
				.distinct()
				.collect(Collectors.toMap(EntityId::of, Function.identity()));

		// create the inverted map
		childItems.clear();
		// Items are appended per parent in the service's iteration order, which getParts and
		// getPartsCount then follow.
		allParentItems.forEach(item -> childItems
				.computeIfAbsent(EntityId.of(item.getObjectAsset()), asset -> new LinkedList<>()).add(item));
	}
}
