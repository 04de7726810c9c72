/*
 * Restructures an asset tree held in a configuration set: it moves assets to another parent,
 * deep-copies subtrees, reorders siblings and creates new child assets. Reparenting, pasting and
 * both reorder methods return a ValidatedOperation, so the caller can run the check in isValid
 * before execute writes through configurationDAO transactions. Sibling order is kept as a singly
 * linked chain of AssetSortingConfigurationItem objects per parent, reached from an
 * AssetSortingHeadConfigurationItem. validateSortingStructure runs before every reorder, so
 * positions read from the sorted sibling list match the stored chain. After each asset creation,
 * the registered creation hooks run inside the same transaction.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.MediaGalleryEntityDao;
import de.selsavel.server.data.mass.jpa.entities.AbstractConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetSortingConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetSortingHeadConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.tools.FileTools;
import de.selsavel.type.AssetEnums;
import de.selsavel.type.PropertyValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectAssetTreeTransformer {

	private static final Logger logger = LoggerFactory.getLogger(ProjectAssetTreeTransformer.class);
	/**
	 * UP moves an asset one place toward the head of its parent's sorted sibling chain, and DOWN
	 * moves it one place toward the tail.
	 */
	public enum MoveDirection {
		UP, DOWN
	}

	/**
	 * Filled by registerAssetCreationHooks and called, in order, at the end of every
	 * addNewChildAsset call that gets as far as creating an asset.
	 */
	private List<AssetCreationHook> assetCreationHooks = new ArrayList<>();
	private AssetEntityTreeService treeService;
	private AssetService assetService;
	private final ConfigurationDAO configurationDAO;

	/**
	 * The two services are fetched from SpringContext, so this constructor needs a running Spring
	 * context.
	 */
	public ProjectAssetTreeTransformer(ConfigurationDAO configurationDAO) {
		this.configurationDAO = configurationDAO;
		treeService = SpringContext.getBean(AssetEntityTreeService.class);
		assetService = SpringContext.getBean(AssetService.class);
	}

	/**
	 * Pairs a check with an action. executeIfValid returns null when the check fails, which for
	 * Void results looks the same as a successful run.
	 */
	public abstract static class ValidatedOperation<T> {

		public abstract boolean isValid();

		protected abstract T execute();

		public T executeIfValid() {
			if(isValid()) {
				return execute();
			} else {
				return null;
			}
		}
	}

	/**
	 * Moves child under newParent by rewriting its links to oldParent. oldParent is only used to
	 * look those links up.
	 */
	public ValidatedOperation<Void> updateParent(ConfigurationSet configurationSet, AssetEntity child, AssetEntity oldParent, AssetEntity newParent) {
		Objects.requireNonNull(configurationSet, "configurationSet cannot be null!");
		Objects.requireNonNull(child, "child cannot be null!");
		Objects.requireNonNull(newParent, "newParent cannot be null!");

		return new ValidatedOperation<Void>() {

			@Override
			public boolean isValid() {
				// An asset can never become its own parent.
				if (child.equals(newParent)) {
					return false;
				}
				List<String> assetPathOfNewParent = assetService.getFullAssetPathNames(EntityId.of(configurationSet), EntityId.of(newParent));

				// rejects a new parent whose path already contains an asset named like the child
				for (String s : assetPathOfNewParent) {
					if (s.equals(child.getDefaultName())) {
						return false;
					}
				}

				return true;
			}

			@Override
			public Void execute() {
				// Only the child's own LocatedAt, PartOf and ChannelOf links to oldParent are
				// picked. Any other relation to oldParent stays as it is.
				List<AssetToAssetConfigurationItem> assetToAssetConfigurationItems = treeService.getPartAndLocationItems(EntityId.of(configurationSet), EntityId.of(oldParent))
						.stream()
						.filter(item -> item.getSubjectAsset().equals(child)
								&& (item.getType() == PropertyValue.LocatedAt || item.getType() == PropertyValue.PartOf || item.getType() == PropertyValue.ChannelOf))
						.collect(Collectors.toList());

				// Each link gets its own transaction, so if one merge fails, the links already
				// repointed stay moved.
				assetToAssetConfigurationItems.forEach(assetToAssetConfigurationItem -> {
					assetToAssetConfigurationItem.setObjectAsset(newParent);
					configurationDAO.inTransaction(em -> em.merge(assetToAssetConfigurationItem));
				});

				return null;
			}
		};
	}


	/**
	 * Copies inputAsset and everything below it under newParent within the project configuration,
	 * and returns the root of the copy.
	 */
	public ValidatedOperation<AssetEntity> pasteSubtree(CustomerProject project, AssetEntity inputAsset, AssetEntity newParent) {
		Objects.requireNonNull(project);

		return new ValidatedOperation<AssetEntity>() {
			@Override
			public boolean isValid() {
				// Pasting an asset onto itself is refused, as is a new parent whose path names
				// already include the input asset's name.
				if (inputAsset.equals(newParent)) {
					return false;
				}

				List<String> newParentAssetPath = assetService.getFullAssetPathNames(EntityId.of(project.getProjectConfiguration()), EntityId.of(newParent));

				// rejects a new parent whose path already contains an asset named like the input asset
				for (String s : newParentAssetPath) {
					if (s.equals(inputAsset.getDefaultName())) {
						return false;
					}
				}

				return true;
			}

			@Override
			protected AssetEntity execute() {
				// The copy settings held by the DAO are used when present; otherwise the bundled
				// /export/copyConfig.json resource is loaded.
				ConfigurationDAO.CopyConfig copyConfig = configurationDAO.getOptCopyConfig()
					.orElse(FileTools.loadConfigResource(getClass().getResourceAsStream("/export/copyConfig.json"), ConfigurationDAO.CopyConfig.class));
				return configurationDAO.getInTransaction(em -> {
					// Pending changes are flushed first, so queries made during the recursive copy
					// see them. newParent is reloaded through the DAO before it is used as the
					// target of the relation.
					em.flush();
					return pasteSubtreeRecursive(project.getProjectConfiguration(), inputAsset, configurationDAO.reload(newParent), copyConfig);
				});
			}

		};
	}

	/**
	 * Drains the given stream into the hook list and returns this, so the call can be chained
	 * after construction.
	 */
	public ProjectAssetTreeTransformer registerAssetCreationHooks(Stream<AssetCreationHook> assetCreationHooks) {
		this.assetCreationHooks.addAll(assetCreationHooks.collect(Collectors.toList()));
		return this;
	}

	/**
	 * Moves subject one step within the sibling order under parent, which may be null for root
	 * assets.
	 */
	public ValidatedOperation<Void> moveAssetFlat(ConfigurationSet configurationSet, AssetEntity subject, AssetEntity parent, MoveDirection direction) {
		Objects.requireNonNull(configurationSet);
		Objects.requireNonNull(subject);
		Objects.requireNonNull(direction);

		EntityId<ConfigurationSet> configSetID = EntityId.of(configurationSet);
		EntityId<AssetEntity> parentId = EntityId.of(parent);

		return new ValidatedOperation<Void>(){

			@Override
			public boolean isValid() {
				// The check also writes: it appends any unsorted siblings to the chain before
				// reading positions.
				validateSortingStructure(configurationSet, parent);
				List<AssetEntity> assetList = treeService.getSortedSubtreeAssets(configSetID, parentId).collect(Collectors.toList());
				int subjectIndex = assetList.indexOf(subject);
				// indexOf gives -1 when subject is not in the list. UP then fails because -1 is
				// not above 0.
				return direction == MoveDirection.UP && subjectIndex > 0 || direction == MoveDirection.DOWN && subjectIndex < assetList.size() - 1;
			}

			@Override
			public Void executeIfValid() {
				return execute();
			}

			@Override
			protected Void execute() {
				validateSortingStructure(configurationSet, parent);
				List<AssetEntity> assetList = treeService.getSortedSubtreeAssets(configSetID, parentId).collect(Collectors.toList());
				int subjectIndex = assetList.indexOf(subject);
				if(direction == MoveDirection.UP && subjectIndex > 0) {
					removeSortingItemForAsset(configurationSet, subject, parent);
					AssetEntity previousAsset;
					// After subject is removed, it has to follow the asset two places before it.
					// With [A,B,C,D] and subject C at index 2, it goes after A, giving [A,C,B,D].
					// With subject B at index 1 there is no such asset, so B becomes the new head.
					if(subjectIndex == 1) {
						previousAsset = null;
					} else {
						previousAsset = assetList.get(subjectIndex - 2);
					}
					insertSortingItemForAsset(configurationSet, subject, previousAsset, parent);
				} else if(direction == MoveDirection.DOWN && subjectIndex < assetList.size() - 1) {
					removeSortingItemForAsset(configurationSet, subject, parent);
					// Moving down means inserting after the next sibling. With [A,B,C] and subject
					// B, it goes after C, giving [A,C,B]. assetList was read before the removal,
					// so its indexes refer to the old order.
					insertSortingItemForAsset(configurationSet, subject, assetList.get(subjectIndex + 1), parent);
				}

				return null;
			}
		};
	}

	/**
	 * Drag-and-drop variant that places source directly above or below target among parent's
	 * children.
	 */
	public ValidatedOperation<Void> moveAssetFlat(ConfigurationSet configurationSet, AssetEntity source, AssetEntity target, AssetEntity parent, boolean above) {
		Objects.requireNonNull(configurationSet);
		Objects.requireNonNull(source);
		Objects.requireNonNull(target);

		EntityId<ConfigurationSet> configSetID = EntityId.of(configurationSet);
		EntityId<AssetEntity> parentId = EntityId.of(parent);

		return new ValidatedOperation<Void>(){

			@Override
			public boolean isValid() {
				validateSortingStructure(configurationSet, parent);
				List<AssetEntity> assetList = treeService.getSortedSubtreeAssets(configSetID, parentId).collect(Collectors.toList());
				// Refuses only moves that would leave the order unchanged: dropping onto itself,
				// above the direct successor or below the direct predecessor.
				int diff = assetList.indexOf(target) - assetList.indexOf(source);
				// With source at index 1 and target at index 2, above=true gives diff 1 and is
				// refused, because source already sits there. above=false is allowed and puts
				// source after target.
				return !source.equals(target) && (!above || diff != 1) && (above || diff != -1);
			}

			@Override
			protected Void execute() {
				validateSortingStructure(configurationSet, parent);
				List<AssetEntity> assetList = treeService.getSortedSubtreeAssets(configSetID, parentId).collect(Collectors.toList());
				// targetIdx is taken before source is removed. Because isValid refuses diff 1, the
				// asset just before target is never source itself.
				int targetIdx = assetList.indexOf(target);
				if(above) {
					removeSortingItemForAsset(configurationSet, source, parent);
					AssetEntity previousAsset;
					// If target is first, source becomes the new head of the chain.
					if(targetIdx == 0) {
						previousAsset = null;
					} else {
						previousAsset = assetList.get(targetIdx - 1);
					}
					insertSortingItemForAsset(configurationSet, source, previousAsset, parent);
				} else {
					removeSortingItemForAsset(configurationSet, source, parent);
					// Placing source below target means linking it directly after target's item.
					insertSortingItemForAsset(configurationSet, source, target, parent);
				}

				return null;
			}
		};

	}


	/**
	 * Unlinks every sorting item of subject under parent, one transaction per item. The
	 * predecessor is found as the item whose next is this item. If there is one, it is linked past
	 * this item. If there is none, the item was first, so the head moves to the next item, or the
	 * head is deleted when the chain becomes empty.
	 */
	public void removeSortingItemForAsset(ConfigurationSet set, AssetEntity subject, AssetEntity parent) {
		configurationDAO.getSortingItemForSubject(set, subject, parent)
			.forEach( item -> {
				Optional<AssetSortingConfigurationItem> optPrevious = configurationDAO.getSortingItemForNext(set, item, parent).findAny();
				Optional<AssetSortingConfigurationItem> optNext = item.getNextItem();
				configurationDAO.inTransaction(em -> {
					if(optPrevious.isPresent()) {
						AssetSortingConfigurationItem previous = optPrevious.get();
						previous.setNextItem(optNext.orElse(null));
						em.merge(previous);
					} else {
						configurationDAO.getSortingHeadForParent(set, parent).findFirst().ifPresent(headItem -> {
							if(optNext.isPresent()) {
								headItem.setFirstItem(optNext.get());
								em.merge(headItem);
							} else {
								// JPA remove needs a managed entity, so the head and the item are
								// merged first and the managed copy returned by merge is removed.
								em.remove(em.merge(headItem));
							}
						});
					}
					em.remove(em.merge(item));
					// The flush makes the unlinking visible to the DAO queries made by the
					// following insert.
					em.flush();
				});
			});
	}

	/**
	 * Links a new sorting item for subject directly after previousAsset's item, or at the head
	 * when previousAsset is null. previousAsset must already have a sorting item under parent, or
	 * an IllegalStateException is thrown.
	 */
	protected void insertSortingItemForAsset(ConfigurationSet set, AssetEntity subject, AssetEntity previousAsset, AssetEntity parent) {
		configurationDAO.inTransaction( em -> {
			// The new item is merged with no successor. The managed instance returned by merge is
			// the one linked into the chain.
			AssetSortingConfigurationItem newSortingItem = em.merge(new AssetSortingConfigurationItem(subject, set, parent, null));
			if(previousAsset == null) {
				configurationDAO.getSortingHeadForParent(set, parent).findFirst().ifPresent(headItem -> {
					newSortingItem.setNextItem(headItem.getFirstItem());
					headItem.setFirstItem(newSortingItem);
					em.merge(headItem);
				});
			} else {
				Optional<AssetSortingConfigurationItem> optPreviousItem = configurationDAO.getSortingItemForSubject(set, previousAsset, parent).findFirst();
				if(!optPreviousItem.isPresent()) {
					throw new IllegalStateException("Previous asset doesnt have an attached sorting item!");
				}
				AssetSortingConfigurationItem previousItem = optPreviousItem.get();
				// The new item takes over the predecessor's old successor before the predecessor
				// is pointed at it. In the reverse order the new item would point to itself and
				// the rest of the chain would be lost.
				newSortingItem.setNextItem(previousItem.getNextItem().orElse(null));
				previousItem.setNextItem(newSortingItem);
				em.merge(previousItem);
			}
			em.flush();
		});
	}

	/*
	 * assets with partOf or locatedAt connections to the parent that have no sorting item yet get one appended.
	 * also creates a sorting head if it doesn't exist yet
	 */
	private void validateSortingStructure(ConfigurationSet set, AssetEntity parent) {
		// A null parent means the root level: the candidate assets then come from getRootAssets
		// instead of from part and location links.
		EntityId<ConfigurationSet> configSetID = EntityId.of(set);
		EntityId<AssetEntity> parentId = EntityId.of(parent);

		configurationDAO.inTransaction( em -> {
			List<AssetSortingConfigurationItem> assetSortingItems = treeService.getSortedAssetSortingItems(configSetID, parentId).collect(Collectors.toList());
			List<AssetEntity> sortedAssetEntities = assetSortingItems.stream().map(AbstractConfigurationItem::getSubjectAsset).collect(Collectors.toList());

			Stream<AssetEntity> unsortedUnfilteredAssetEntities;
			if(parent == null) {
				unsortedUnfilteredAssetEntities = treeService.getRootAssets(configSetID);
			} else {
				unsortedUnfilteredAssetEntities = treeService.getPartAndLocationEntities(configSetID, EntityId.of(parent)).stream();
			}

			/*
			 * We need to have a fixed order here, so the unsorted assets are ordered by id.
			 */

			List<AssetEntity> unsortedAssetEntities = unsortedUnfilteredAssetEntities
				.filter(ae -> !sortedAssetEntities.contains(ae))
				.sorted(Comparator.comparing(AbstractEntity::getId))
				.collect(Collectors.toList());
			// When every candidate already has a sorting item, nothing is written.
			if (unsortedAssetEntities.isEmpty()) { return; }

			AssetSortingConfigurationItem lastItem = null;
			// The run is built from its end backwards, so each item is created already pointing at
			// its successor. For unsorted assets with ids 3 and 7, the item for 7 is made with
			// next null, then the item for 3 with next set to it. lastItem finishes as the first
			// item of the new run.
			for (int i = unsortedAssetEntities.size() - 1; i >= 0; i--) {
				lastItem = new AssetSortingConfigurationItem(unsortedAssetEntities.get(i), set, parent, lastItem);
				lastItem = em.merge(lastItem);
			}

			// The new run is attached after the last element of the existing sorted items. If
			// there are none, a new head is created that points at the run.
			if (!assetSortingItems.isEmpty()) {
				AssetSortingConfigurationItem previousLastItem = em.merge(assetSortingItems.get(assetSortingItems.size() - 1));
				previousLastItem.setNextItem(lastItem);
			} else {
				em.merge(new AssetSortingHeadConfigurationItem(parent, set, lastItem));
			}
		});
	}

	/**
	 * Depth-first deep copy: it creates a new asset with the same name and types, links it to
	 * newParent, then copies each child of inputAsset under the copy. It runs in the transaction
	 * opened by pasteSubtree's execute.
	 */
	private AssetEntity pasteSubtreeRecursive(ConfigurationSet configSet, AssetEntity inputAsset, AssetEntity newParent, ConfigurationDAO.CopyConfig copyConfig) {
		Objects.requireNonNull(inputAsset);
		// The new URL is the hex form of the bit pattern of a random double.
		String url = Long.toHexString(Double.doubleToLongBits(Math.random())); //TODO find a better way of ensuring uniqueness

		AssetEntity asset = new AssetEntity(url, inputAsset.getDefaultName(), configurationDAO.merge(configSet.getProject().getRealm()));
		asset.addTypes(inputAsset.getEntityTypes());
		configurationDAO.getEm().persist(asset);
		logger.debug("created asset {} ({})", asset.getUrl(), asset.getDefaultName());

		// Copies link to their parent with PartOf, except measurement locations, which use
		// LocatedAt.
		PropertyValue property = PropertyValue.PartOf;
		// Only measurement locations get the attribute values listed in the copy config and the
		// copy adapters applied.
		if (inputAsset.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation)) {
			property = PropertyValue.LocatedAt;
			AttributeDAO dao = new AttributeDAO(configSet.getProject().getRealm(), configurationDAO.getEm());
			
			if(copyConfig.getAttributeSet() != null) {
				for (String attributeUrl : copyConfig.getAttributeSet()) {
					Optional<RegisteredAttribute> attrId = dao.toRegisteredAttribute(attributeUrl);
					if (attrId.isPresent()) {
						// An attribute is copied only when the source asset has a value for it.
						// Attribute URLs that do not resolve to a registered attribute are
						// skipped.
						Optional<?> value = dao.getAttributeValue(inputAsset, configSet, attrId.get(), attrId.get().getValueClass());
						value.ifPresent(o -> dao.setAttributeValue(asset, configSet, attrId.get(), o));
					}
				}
			}
			if(copyConfig.getAdapters() != null) {
				for (CopyActionAdapter<?> adaper : copyConfig.getAdapters()) {
					adaper.copy(inputAsset, asset, dao, configSet);
				}
			}

		}

		// Each media gallery of the source is copied and attached to the new asset, within a
		// MediaGalleryEntityDao transaction for the realm.
		DAOs.with(MediaGalleryEntityDao.class, configSet.getProject().getRealm(), mediaDao -> mediaDao.inTransaction(em -> {
			Map<String, MediaGalleryEntity> galleries = inputAsset.getMediaGalleries();
			galleries.values().forEach(gallery -> asset.addGalery(mediaDao.copyGallery(gallery)));
		}));

		AssetToAssetConfigurationItem relation = new AssetToAssetConfigurationItem(asset, property, configSet, newParent);
		configurationDAO.getEm().merge(relation);

		// Children are read from the source asset, so the recursion follows the original tree and
		// attaches each copy under the fresh asset.
		treeService.getPartAndLocationEntities(EntityId.of(configSet), EntityId.of(inputAsset)).forEach(child -> {
			pasteSubtreeRecursive( configSet, child, asset, copyConfig);
		});
		return asset;
	}


	/**
	 * Tries up to 100 random hex URLs and uses the first that no asset in the configuration has.
	 * Returns null if all 100 are taken, and never reaches the creating overload in that case.
	 */
	public AssetEntity addNewChildAsset(String defaultName, AssetEntity parent, EntityType entityType, ConfigurationSet configSet, TemplateEntity template, Optional<AssetEnums.Orientation> orientation) {
		EntityId<ConfigurationSet> configSetId = EntityId.of(configSet);
		String uniqeUrl = null;
		for (int i = 0; i < 100; i++) {
			String url = Long.toHexString(Double.doubleToLongBits(Math.random()));
			if (!treeService.findAssetInConfiguration(configSetId, url).isPresent()) {
				uniqeUrl = url;
				break;
			}
		}

		if (uniqeUrl != null) {
			return addNewChildAsset(uniqeUrl, defaultName, parent, entityType, configSet, template, orientation);
		} else {
			return null;
		}
	}

	/**
	 * Creates the asset and its LocatedAt link to parent in one ConfigurationDAO transaction for
	 * the project's realm, and returns the new asset.
	 */
	public AssetEntity addNewChildAsset(String url, String defaultName, AssetEntity parent, EntityType entityType, ConfigurationSet configSet, TemplateEntity template, Optional<AssetEnums.Orientation> orientation) {
		Objects.requireNonNull(configSet);
		Objects.requireNonNull(url);
		Objects.requireNonNull(parent);

		CustomerProject project = configSet.getProject();
		return DAOs.with(ConfigurationDAO.class, project.getRealm(), dao -> dao.getInTransaction(em -> {
			AssetEntity newAsset = new AssetEntity(url, defaultName, project.getRealm());
			newAsset.addTypes(entityType);

			// The link is stored in the project's own configuration, with parent reloaded for this
			// transaction. The orientation below is written against the given configSet instead.
			AssetToAssetConfigurationItem configItem = new AssetToAssetConfigurationItem(newAsset, PropertyValue.LocatedAt, dao.merge(project.getProjectConfiguration()), dao.reload(parent));
			dao.save(configItem);

			// A template, when given, is applied before the orientation, so an orientation value
			// set afterwards replaces one the template may have set.
			if (template != null) {
				AttributeDAO aDao = new AttributeDAO(project.getRealm(), dao.getEm());
				aDao.applyTemplate(project, newAsset, template);			
			}

			if (orientation.isPresent()) {
				AttributeDAO attrDao = new AttributeDAO(project.getRealm(), dao.getEm());
				attrDao.setAttributeValue(newAsset, configSet, Attributes.CoreAttribute.OrientationKey, orientation.get().name());
			}

			// Hooks run last, inside the same transaction, and receive the merged project
			// configuration, the new asset and the DAO.
			assetCreationHooks.forEach(hook -> hook.afterAssetCreated(em.merge(project.getProjectConfiguration()), newAsset, dao));

			return newAsset;
		}));
	}

}
