package de.selsavel.server.data.services;

import de.selsavel.server.assettree.AssetTreeQueryFacade;
import de.selsavel.server.assettree.EagerAssetTreeQueryFacade;
import de.selsavel.server.data.dtos.AssetDTO;
import de.selsavel.server.data.mass.jpa.OffsetPageRequest;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetSortingConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.repositories.AssetRepository;
import de.selsavel.server.data.mass.jpa.repositories.AssetSortingHeadConfigurationItemRepository;
import de.selsavel.server.data.mass.jpa.repositories.AssetToAssetConfigurationItemRepository;
import de.selsavel.type.PropertyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * This service provides tree operations for the current asset tree of a certain
 * configuration set.
 * <p>
 * The tree consists of a number of assets that are connected through
 * {@link AssetToAssetConfigurationItem AssetToAssetConfigurationItems} (basically
 * trees). There are multiple directions, e.g. from <em>parts</em> to <em>containers</em>
 * and locations.
 * <p>
 * NOTE: Multiple or even circular/cyclic trees are generally unsupported!
 */
@Service
public class AssetEntityTreeService {

    /**
     * Upper bound for the number of IDs passed to one IN query during the batched tree walks.
     */
    private static final int MAX_ASSETS_PER_IN_CLAUSE = 1000;
    private static final Logger logger = LoggerFactory.getLogger(AssetEntityTreeService.class);

    /**
     * Relation types in which the subject is the child and the object its parent.
     */
    private static final PropertyValue[] PARENT_RELATIONS = new PropertyValue[] { PropertyValue.PartOf, PropertyValue.LocatedAt, PropertyValue.ChannelOf };

    private final AssetToAssetConfigurationItemRepository assetRelations;
    private final AssetSortingHeadConfigurationItemRepository sortingHeadRepo;
    private final AssetRepository assets;
    private final ApplicationContext applicationContext;

    @Autowired
    public AssetEntityTreeService(final AssetToAssetConfigurationItemRepository assetRelations, final AssetSortingHeadConfigurationItemRepository sortingHeadRepo, final AssetRepository assets, final ApplicationContext applicationContext) {
        this.assetRelations = assetRelations;
        this.sortingHeadRepo = sortingHeadRepo;
        this.assets = assets;
        this.applicationContext = applicationContext;
    }

    /**
     * Gets all leaf nodes of a certain relation type starting from a root
     * node.
     *
     * @param configSetID configuration set
     * @param assetID start from this asset
     * @param relations item type
     * @return all leaf items matching the given parameters
     */
    public Collection<AssetToAssetConfigurationItem> getLeafItems(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        Objects.requireNonNull(relations);
        // Without relation types there is nothing to follow; this also avoids an IN query with an
        // empty list.
        if (relations.length < 1) {
            return (Collections.<AssetToAssetConfigurationItem>emptyList());
        }
        final ArrayList<AssetToAssetConfigurationItem> result = new ArrayList<>();
        final HashSet<Long> visited = new HashSet<>();
        final List<AssetToAssetConfigurationItem> rootItems = assetRelations.findBySetIdAndSubjectAssetIdAndTypeIn(configSetID.getId(), assetID.getId(), relations);
        // The walk starts from the single relation in which the start asset is the subject; more
        // than one such relation means the start position in the tree is ambiguous.
        if (rootItems.size() > 1) {
            throw new IllegalStateException("multiple config items for root");
        }
        // An asset without an outgoing relation of the given types is not part of the tree, so it
        // has no leaves, not even itself.
        if (rootItems.isEmpty()) {
            return Collections.<AssetToAssetConfigurationItem>emptyList();
        }
        final LinkedList<AssetToAssetConfigurationItem> remainingItems = new LinkedList<>();
        remainingItems.addAll(rootItems);
        // Breadth-first walk over the relation graph: each pass takes up to
        // MAX_ASSETS_PER_IN_CLAUSE queued items and fetches all of their children in one IN query,
        // so a level of 2500 items costs three queries (1000, 1000, 500).
        while (!remainingItems.isEmpty()) {
            final int batchSize = Math.min(MAX_ASSETS_PER_IN_CLAUSE, remainingItems.size());
            // subList is a view over the head of the queue; clearing it below removes exactly this
            // batch from remainingItems, so the loop always advances. Nothing may be added to
            // remainingItems while the view is in use.
            final List<AssetToAssetConfigurationItem> currentItems = remainingItems.subList(0, batchSize);
            final Set<Long> currentAssets = currentItems.stream().map(item -> ((item.getSubjectAsset().getId()))).collect(Collectors.toSet());
            // Subjects are marked visited before their children are queued, so a cycle in the
            // relations cannot keep re-queuing the same asset and the loop terminates.
            visited.addAll(currentAssets);
            // Children are relations whose object is one of the current subjects; the same
            // relation types are followed on every level.
            final Set<AssetToAssetConfigurationItem> nextLevelItems = assetRelations.findBySetIdAndObjectAssetIdInAndTypeIn(configSetID.getId(), currentAssets, relations).stream().collect(Collectors.toSet());
            // Object IDs of the found children, i.e. the current subjects that have at least one
            // child of the requested types.
            final Set<Long> withRelations = nextLevelItems.stream().map(item -> ((item.getObjectAsset().getId()))).distinct().collect(Collectors.toSet());
            // An item is a leaf only if its subject has no children of the requested types; items
            // of inner nodes are dropped from the result.
            currentItems.stream().filter(item -> (!withRelations.contains(item.getSubjectAsset().getId()))).forEach(result::add);
            currentItems.clear();
            // Children whose subject was already processed are skipped. A subject queued twice in
            // the same level is not yet in visited and can therefore appear twice in the result.
            nextLevelItems.stream().filter(item -> (!visited.contains(item.getSubjectAsset().getId()))).forEach(remainingItems::add);
        }

        return (result);
    }

    /**
     * Subjects of the leaf items, collected into a set so an asset reached by several leaf
     * relations appears once.
     */
    public Collection<AssetEntity> getLeafAssets(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        return (getLeafItems(configSetID, assetID, relations)
                .stream()
                .map(AssetToAssetConfigurationItem::getSubjectAsset)
                .collect(Collectors.toSet()));
    }

    public Stream<AssetEntity> getRelatedAssetsOfSubject(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        return (assetRelations
                .findBySetIdAndSubjectAssetIdAndTypeIn(configSetID.getId(), EntityId.idOrNull(assetID), relations)
                .stream()
                .map(AssetToAssetConfigurationItem::getObjectAsset)
                .filter(Objects::nonNull)
        );
    }

    public Stream<AssetEntity> getRelatedAssetsOfObject(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        return (getRelationsOfObject(configSetID, assetID, relations)
                .stream()
                .map(AssetToAssetConfigurationItem::getSubjectAsset)
        );
    }

    public Stream<AssetEntity> getRelatedAssetsOfObjectTransitive(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        return (getRelatedAssetsOfObjectTransitive(configSetID, Collections.singleton(assetID.getId()), relations).stream());
    }

    public List<AssetToAssetConfigurationItem> getRelationsOfSubject(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        return (assetRelations.findBySetIdAndSubjectAssetIdAndTypeIn(configSetID.getId(), EntityId.idOrNull(assetID), relations));
    }

    public List<AssetToAssetConfigurationItem> getRelationsOfObject(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID, final PropertyValue... relations) {
        return (assetRelations.findBySetIdAndObjectAssetIdAndTypeIn(configSetID.getId(), EntityId.idOrNull(assetID), relations));
    }

    public Collection<AssetToAssetConfigurationItem> getAllRelations(final EntityId<ConfigurationSet> configSetID, final PropertyValue... relations) {
        return (assetRelations.findBySetIdAndTypeIn(configSetID.getId(), relations));
    }

    public Optional<AssetEntity> getContainer(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID) {
        return (getRelatedAssetsOfSubject(configSetID, assetID, PropertyValue.PartOf).filter(Objects::nonNull).findAny());
    }

    public List<AssetEntity> getAssetPathEntities(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID) {
        final LinkedList<AssetEntity> result = new LinkedList<>();
        // The start asset is seeded into the path set so that a cycle leading back to it is
        // detected as well.
        final Set<Long> pathSet = new HashSet<>(Set.of(assetID.getId()));
        Optional<AssetEntity> parentOptional;
        // Walks upwards until no parent exists; parentOptional is always assigned in the body
        // before the update expression reads it.
        for (EntityId<? extends AssetEntity> current = assetID; current != null; current = parentOptional.map(EntityId::of).orElse(null)) {
            // Follows PartOf and LocatedAt alike; if an asset has both, findAny picks one of them
            // without a defined preference.
            parentOptional = getRelatedAssetsOfSubject(configSetID, current, PropertyValue.PartOf, PropertyValue.LocatedAt).filter(Objects::nonNull).findAny();
            if (parentOptional.isPresent()) {
                final AssetEntity parent = parentOptional.get();
                // A parent seen before means the relations form a cycle; the path collected so far
                // is returned instead of looping forever.
                if (!pathSet.add(parent.getId())) {
                    logger.error("circular path for: {} @ {}", assetID, current);
                    return (result);
                }
                // Inserting at the front yields the path ordered from the topmost ancestor down to
                // the direct parent; the asset itself is not included.
                result.add(0, parent);
            }
        }
        return (result);
    }

    public List<AssetDTO> getAssetPath(final EntityId<ConfigurationSet> configSetID, final EntityId<? extends AssetEntity> assetID) {
        return (getAssetPathEntities(configSetID, assetID).stream().map(AssetEntity::toDTO).collect(Collectors.toList()));
    }

    public Stream<AssetDTO> getParts(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID) {
        return (getPartsEntities(setID, containerID).map(AssetEntity::toDTO));
    }

    public Stream<AssetEntity> getPartsEntities(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID) {
        return (getRelatedAssetsOfObject(setID, containerID, PropertyValue.PartOf));
    }

    /**
     * Gets all recursive parts (children) of a container.
     *
     * @param setID configuration scope
     * @param containerID parent
     * @return all recursive parts
     */
    public Stream<AssetEntity> getPartsEntitiesTransitive(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID) {
        return (getRelatedAssetsOfObjectTransitive(setID, containerID, PropertyValue.PartOf));
    }

    /**
     * Gets a page of the direct parts (children) of a container.
     *
     * @param setID configuration scope
     * @param containerID parent container ID
     * @param offset start offset
     * @param limit item count
     * @return the direct parts of the requested page
     */
    public Stream<AssetDTO> getParts(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID, final int offset, final int limit) {
        return (assetRelations.findBySetIdAndObjectAssetIdAndType(EntityId.idOrNull(setID), EntityId.idOrNull(containerID), PropertyValue.PartOf, new OffsetPageRequest(offset, limit)).stream().map(AssetToAssetConfigurationItem::getSubjectAsset).map(AssetEntity::toDTO));
    }

    /**
     * Gets all direct parts (children) of a container, filtered by a name.
     *
     * @param setID configuration scope
     * @param containerID parent container ID
     * @param offset start offset
     * @param limit item count
     * @param nameFilter part of the name that must be included in all parts
     * @return all direct parts matching the filter name
     */
    public Stream<AssetDTO> getParts(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID, final String nameFilter, final int offset, final int limit) {
        return (assetRelations.findBySetIdAndObjectAssetIdAndTypeAndSubjectAssetDefaultNameContaining(EntityId.idOrNull(setID), EntityId.idOrNull(containerID), PropertyValue.PartOf, nameFilter, new OffsetPageRequest(offset, limit)).stream().map(AssetToAssetConfigurationItem::getSubjectAsset).map(AssetEntity::toDTO));
    }

    /**
     * Counts all direct parts (children) of a container.
     *
     * @param setID configuration scope
     * @param containerID parent container ID
     * @return total parts count
     */
    public int getPartsCount(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID) {
        return assetRelations.countBySetIdAndObjectAssetIdAndType(EntityId.idOrNull(setID), EntityId.idOrNull(containerID), PropertyValue.PartOf);
    }

    /**
     * Counts all direct parts (children) of a container, filtered by a name.
     *
     * @param setID configuration scope
     * @param containerID parent container ID
     * @param nameFilter part of the name that must be included in all parts
     * @return count of the direct parts matching the filter name
     */
    public int getPartsCount(final EntityId<ConfigurationSet> setID, final EntityId<? extends AssetEntity> containerID, final String nameFilter) {
        return assetRelations.countBySetIdAndObjectAssetIdAndTypeAndSubjectAssetDefaultNameContaining(EntityId.idOrNull(setID), EntityId.idOrNull(containerID), PropertyValue.PartOf, nameFilter);
    }

    /**
     * Implements the common transitive logic for child traversal.
     *
     * @param configSet configuration scope
     * @param assetIDs start asset IDs
     * @param excluded IDs whose subtrees are not traversed
     * @param relations relation types
     * @return all recursive related assets
     */
    private Collection<AssetEntity> getRelatedAssetsOfObjectTransitive(final EntityId<ConfigurationSet> configSet, final Collection<Long> assetIDs, final Set<Long> excluded, final PropertyValue... relations) {
        // Same batched breadth-first walk as in getLeafItems, but the result contains every
        // reached asset rather than only the leaves, and the start assets themselves are not
        // included.
        Objects.requireNonNull(relations);
        // A null ID would end up in the IN clause of the repository query, so it is rejected up
        // front.
        if (assetIDs.contains(null)) {
            throw new IllegalArgumentException("Null is not allowed as asset id!");
        }
        if (relations.length < 1) {
            return (Collections.<AssetEntity>emptyList());
        }
        final ArrayList<AssetEntity> result = new ArrayList<>();
        final HashSet<Long> visited = new HashSet<>();
        final LinkedList<Long> remainingContainers = new LinkedList<>(assetIDs);
        while (!remainingContainers.isEmpty()) {
            final int batchSize = Math.min(MAX_ASSETS_PER_IN_CLAUSE, remainingContainers.size());
            // View over the queue head; clearing it below removes the batch of at most
            // MAX_ASSETS_PER_IN_CLAUSE IDs from remainingContainers.
            final List<Long> currentContainers = remainingContainers.subList(0, batchSize);
            visited.addAll(currentContainers);
            final Set<AssetEntity> nextLevelAssets = assetRelations.findBySetIdAndObjectAssetIdInAndTypeIn(configSet.getId(), currentContainers, relations).stream().map(AssetToAssetConfigurationItem::getSubjectAsset).collect(Collectors.toSet());
            currentContainers.clear();
            // Every child is added, even one already visited, so an asset reachable along several
            // paths can occur more than once in the result.
            result.addAll(nextLevelAssets);
            // Excluded assets are still returned themselves; only their subtrees are not traversed
            // further. Already visited assets are not queued again, which stops cycles.
            nextLevelAssets.stream().filter(asset -> (!visited.contains(asset.getId()))).filter(asset -> (!excluded.contains(asset.getId()))).map(AbstractEntity::getId).forEach(remainingContainers::add);
        }
        return (result);
    }

    /**
     * Gets all assets related recursively by the given relations to the given assets.
     *
     * @param configSet configuration scope
     * @param assetIDs start asset IDs
     * @param relations relation types
     * @return all recursive related assets
     */
    private Collection<AssetEntity> getRelatedAssetsOfObjectTransitive(final EntityId<ConfigurationSet> configSet, final Collection<Long> assetIDs, final PropertyValue... relations) {
        // An empty exclusion set traverses the complete subtrees.
        return (getRelatedAssetsOfObjectTransitive(configSet, assetIDs, Set.of(), relations));
    }

    /**
     * Gets all recursive parts (children) of a container.
     *
     * @param configSet configuration scope
     * @param assetID root container for the hierarchy
     * @return all recursive parts
     */
    public Stream<AssetDTO> getPartsTransitive(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        return (getRelatedAssetsOfObjectTransitive(configSet, Collections.singleton(EntityId.idOrNull(assetID)), PropertyValue.PartOf).stream().map(AssetEntity::toDTO));
    }

    /**
     * Gets all recursive parts and locations of a container.
     *
     * @param configSet configuration scope
     * @param assetID root container for the hierarchy
     * @return all recursive parts and locations
     */
    public Stream<AssetDTO> getPartsAndLocationsTransitive(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        // Fails fast on a null root, since the delegate dereferences the ID directly.
        return (getPartAndLocationEntitiesTransitive(configSet, Objects.requireNonNull(assetID)).stream().map(AssetEntity::toDTO));
    }

    /**
     * Gets all recursive parts and locations of a container.
     *
     * @param configSet configuration scope
     * @param assetID root container for the hierarchy
     * @return all recursive parts and locations
     */
    public Collection<AssetEntity> getPartAndLocationEntitiesTransitive(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        return (getRelatedAssetsOfObjectTransitive(configSet, Collections.singleton(assetID.getId()), PropertyValue.PartOf, PropertyValue.LocatedAt));
    }

    /**
     * Gets all first level parts and locations of a container.
     *
     * @param configSet configuration scope
     * @param assetID root container for the hierarchy
     * @return all first level parts and locations
     */
    public List<AssetEntity> getPartAndLocationEntities(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        return (getRelatedAssetsOfObject(configSet, assetID, PropertyValue.PartOf, PropertyValue.LocatedAt).collect(Collectors.toList()));
    }

    /**
     * Gets all recursive parts and locations of a container, but excluding some
     * subtrees.
     *
     * @param configSet configuration scope
     * @param assetID root container for the hierarchy
     * @param excluded parts and locations whose subtrees are not traversed
     * @return the recursive part and location assets without the subtrees below excluded assets
     */
    public Collection<AssetEntity> getPartAndLocationEntitiesTransitive(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID, final Set<? extends EntityId<AssetEntity>> excluded) {
        final Set<Long> excludedIDs = excluded.stream().map(EntityId::getId).collect(Collectors.toSet());
        // Unlike the overload without exclusions, a null root is passed on as a null ID and
        // rejected by the transitive walk.
        return (getRelatedAssetsOfObjectTransitive(configSet, Collections.singleton(EntityId.idOrNull(assetID)), excludedIDs, PropertyValue.PartOf, PropertyValue.LocatedAt));
    }

    /**
     * Gets all recursive parts and locations of a container, but excluding some
     * subtrees.
     *
     * @param configSet configuration scope
     * @param assetID root container for the hierarchy
     * @param excluded parts and locations whose subtrees are not traversed
     * @param sorted must be false, sorting is not supported
     * @return the recursive part and location assets without the subtrees below excluded assets
     */
    public Collection<AssetEntity> getPartAndLocationEntitiesTransitive(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID, final Set<? extends EntityId<AssetEntity>> excluded, final boolean sorted) {
        // Any true value for sorted is rejected, so this method always behaves like the
        // three-argument overload.
        final Set<Long> excludedIDs = excluded.stream().map(EntityId::getId).collect(Collectors.toSet());
        if (sorted && !excluded.isEmpty()) {
            throw new IllegalArgumentException("Sorting and excluding simultaneously is not supported.");
        }
        if (sorted) {
            throw new IllegalArgumentException("Sorting is not supported yet.");
        }
        return (getRelatedAssetsOfObjectTransitive(configSet, Collections.singleton(EntityId.idOrNull(assetID)), excludedIDs, PropertyValue.PartOf, PropertyValue.LocatedAt));
    }

    /**
     * Gets all parent assets in the different spatial hierarchies, i.e. parts,
     * channels and locations.
     *
     * @param configSet configuration scope
     * @param assetID the asset of interest
     * @return the parent assets
     */
    public Stream<AssetEntity> getParentAssets(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        return (getRelatedAssetsOfSubject(configSet, assetID, PARENT_RELATIONS));
    }

    /**
     * Gets all parent relations (including subject and object assets) in the
     * different spatial hierarchies, i.e. parts, channels and locations.
     *
     * @param configSet configuration scope
     * @return the parent assets relations
     */
    public Collection<AssetToAssetConfigurationItem> getAllParentItems(final EntityId<ConfigurationSet> configSet) {
        return (getAllRelations(configSet, PARENT_RELATIONS));
    }

    /**
     * Gets all assets taking part in part or location relations of a configuration set.
     *
     * @param configSet configuration scope
     * @return all assets in the <em>PartOf</em> or <em>LocatedAt</em> hierarchy
     */
    public Stream<AssetEntity> getAllPartsAndLocationsForSet(final EntityId<ConfigurationSet> configSet) {
        // A relation may lack its object asset, so nulls are filtered before de-duplication.
        return (assetRelations.findBySetIdAndTypeIn(configSet.getId(), PropertyValue.PartOf, PropertyValue.LocatedAt).stream().flatMap(item -> Stream.of(item.getSubjectAsset(), item.getObjectAsset())).filter(Objects::nonNull).distinct());
    }

    /**
     * Gets all root assets for a configuration set.
     *
     * @param configSet configuration scope
     * @return all root assets
     */
    public Stream<AssetEntity> getRootAssets(final EntityId<ConfigurationSet> configSet) {
        // Root assets are the subjects of PartOf relations that have no object asset, queried with
        // a null container ID.
        return (getPartsEntities(configSet, null));
    }

    /**
     * True only if the set has exactly one root and that root has exactly one PartOf child.
     */
    public boolean isEmptyRootedSet(final EntityId<ConfigurationSet> configSet) {
        final Set<Long> rootIDs = getRootAssets(configSet).map(AbstractEntity::getId).collect(Collectors.toSet());
        // Zero or several roots never count as an empty rooted set.
        if (rootIDs.size() != 1) {
            return (false);
        }
        return (assetRelations.countBySetIdAndObjectAssetIdInAndTypeIn(configSet.getId(), rootIDs, PropertyValue.PartOf) == 1);
    }

    /**
     * Gets all sorted asset relation entries.
     *
     * @param configSet configuration scope
     * @param assetID parent asset
     * @return all relations in canonical order
     */
    public Stream<AssetSortingConfigurationItem> getSortedAssetSortingItems(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        final Stream.Builder<AssetSortingConfigurationItem> streamBuilder = Stream.builder();
        // Sorting order is kept as a linked list: the head item points to the first entry, and
        // each entry to its successor.
        sortingHeadRepo.findBySetIdAndSubjectAssetId(configSet.getId(), EntityId.idOrNull(assetID)).ifPresent(headItem -> {
            // The list is followed until an entry without successor; a cycle in the next links
            // would make this loop endless.
            for (AssetSortingConfigurationItem nextItem = headItem.getFirstItem(); nextItem != null; nextItem = nextItem.getNextItem().orElse(null)) {
                streamBuilder.accept(nextItem);
            }
        });
        return (streamBuilder.build());
    }

    /**
     * Gets all sorted linked asset entities.
     *
     * @param configSet configuration scope
     * @param assetID parent asset
     * @return all linked assets in canonical order
     */
    private Stream<AssetEntity> getSortedAssetEntities(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        return (getSortedAssetSortingItems(configSet, assetID).map(AssetSortingConfigurationItem::getSubjectAsset));
    }

    /**
     * Gets the direct parts and locations of an asset, the ones with a sorting
     * order first, the remaining ones ordered by relation id.
     *
     * @param configSet configuration scope
     * @param assetID parent asset
     * @return the sorted direct child assets
     */
    public Stream<AssetEntity> getSortedSubtreeAssets(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        // Collected into a list first because it is read twice: for the leading part of the result
        // and for filtering out duplicates.
        final List<AssetEntity> assetEntities = getSortedAssetEntities(configSet, assetID).collect(Collectors.toList());
        final Stream<AssetToAssetConfigurationItem> partsAndLocationItems = getRelationsOfObject(configSet, assetID, PropertyValue.PartOf, PropertyValue.LocatedAt).stream();
        // Children with an explicit sorting order come first; the rest follow ordered by relation
        // ID, skipping assets already emitted. The contains check is linear per child, so the cost
        // grows with the product of both counts.
        return (Stream.concat(assetEntities.stream(), partsAndLocationItems.sorted(Comparator.comparing(AssetToAssetConfigurationItem::getId)).map(AssetToAssetConfigurationItem::getSubjectAsset).filter(ae -> (!assetEntities.contains(ae)))));
    }

    /**
     * Finds all assets in a configuration.
     */
    public Set<AssetEntity> findAllAssetsInConfiguration(final EntityId<ConfigurationSet> configSet) {
        // Both ends of every relation in the set are collected; a missing object asset is skipped.
        return (assetRelations.findBySetId(configSet.getId()).stream().flatMap(item -> Stream.of(item.getObjectAsset(), item.getSubjectAsset())).filter(Objects::nonNull).distinct().collect(Collectors.toSet()));
    }

    /**
     * Finds an asset by URL in a configuration.
     *
     * @param configSet configuration scope
     * @param assetUrl unique url for an asset in a subtree
     * @return the asset with the given URL, if it is used in the configuration
     */
    public Optional<AssetEntity> findAssetInConfiguration(final EntityId<ConfigurationSet> configSet, final String assetUrl) {
        // The query may return relations where only the other end carries the URL, so the asset is
        // picked by comparing its URL again.
        return (assetRelations.findUsedAssetBySetIdAndAssetUrl(configSet.getId(), assetUrl).stream().flatMap(item -> Stream.of(item.getObjectAsset(), item.getSubjectAsset())).filter(Objects::nonNull).filter(asset -> assetUrl.equals(asset.getUrl())).findAny());
    }

    /**
     * Gets the subtree roots and all assets related to them recursively by the
     * given relations.
     *
     * @param configSet configuration scope
     * @param subTreeRootID subtree root, or null to start from all root assets
     * @param relations relation types
     * @return the root assets followed by all recursive related assets
     */
    public Stream<AssetEntity> getSubtreeAssets(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> subTreeRootID, final PropertyValue... relations) {
        // With a given root, the root asset is loaded by ID alone, regardless of the configuration
        // set; without one, the subjects of relations lacking an object serve as roots.
        final List<AssetEntity> rootAssets = (subTreeRootID != null ? assets.findById(subTreeRootID.getId()).stream() : getRelatedAssetsOfObject(configSet, null, relations)).collect(Collectors.toList());
        final Set<Long> rootAssetIDs = rootAssets.stream().map(AbstractEntity::getId).collect(Collectors.toSet());
        // Roots come first, followed by all assets reached from them through the given relations.
        return (Stream.concat(rootAssets.stream(), getRelatedAssetsOfObjectTransitive(configSet, rootAssetIDs, relations).stream()));
    }

    /**
     * Get direct part and location connections to sub assets of a given root.
     *
     * @param configSet configuration scope
     * @param assetID root container for the connections
     * @return all direct parts and locations
     */
    public List<AssetToAssetConfigurationItem> getPartAndLocationItems(final EntityId<ConfigurationSet> configSet, final EntityId<? extends AssetEntity> assetID) {
        return (assetRelations.findBySetIdAndObjectAssetIdAndTypeIn(configSet.getId(), EntityId.idOrNull(assetID), PropertyValue.PartOf, PropertyValue.LocatedAt));
    }

    /**
     * Gets all transitive part and location entities that subsequently match
     * the given predicate.
     *
     * @param configSet configuration scope
     * @param predicate property or attribute conditions
     * @return transitive results
     */
    public Stream<AssetEntity> findAllMatchingPartAndLocationEntities(final EntityId<ConfigurationSet> configSet, final Predicate<AssetEntity> predicate) {
        return (getSubtreeAssets(configSet, null, PropertyValue.PartOf, PropertyValue.LocatedAt).filter(predicate));
    }

    /**
     * Creates an eager query facade for asset parts and locations in
     * a configuration set.
     *
     * @param configurationSet configuration scope
     * @return an initialized query facade
     */
    public AssetTreeQueryFacade createQueryFacade(final EntityId<ConfigurationSet> configurationSet) {
        // The facade is obtained from the application context so that the container can create it
        // and inject its dependencies; it must be initialized before it is returned.
        final EagerAssetTreeQueryFacade facade = applicationContext.getBean(EagerAssetTreeQueryFacade.class);
        facade.initialize(configurationSet);
        return (facade);
    }
}
