/*
 * Builds the tree of asset nodes for one configuration set by asking the tree service for the
 * sorted assets of each level, leaving out data acquisition assets. A predicate can also prune the
 * tree. Each node's subtree is collected before the node is emitted, while the top level stays a
 * lazy stream built as it is consumed.
 */
package de.selsavel.server.data.types.beans;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetEntityTreeService;

import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssetTreeBeanProvider {
	private final EntityId<ConfigurationSet> configSetID;
	private final AssetEntityTreeService treeService;

	public AssetTreeBeanProvider(final EntityId<ConfigurationSet> configSetID) {
		this.configSetID = configSetID;
		treeService = SpringContext.getBean(AssetEntityTreeService.class);
	}

	/**
	 * A null parent asks the service for the top level. The constructor already appends each node
	 * to the parent's children, and the parent's setChildren later replaces that list with the
	 * collected stream holding the same nodes, so no node appears twice.
	 */
	private Stream<AssetTreeBean> createTree(final AssetTreeBean parent){
		EntityId<AssetEntity> parentID = null;
		if(parent != null) {
			parentID = EntityId.of(parent.getAsset());
		}
		return treeService.getSortedSubtreeAssets(configSetID, parentID)
				// DataAcquisitions should not be displayed in this tree
				.filter(assetEntity -> !(assetEntity instanceof DataAcquisitionAssetEntity))
				.map(assetEntity -> {
					final AssetTreeBean treeBean = new AssetTreeBean(assetEntity, parent);
					treeBean.setChildren(createTree(treeBean).collect(Collectors.toList()));
					return treeBean;
				});
	}


	/**
	 * Prunes in post-order: the children are filtered first, and then a node stays if any child
	 * survived or its own asset matches. Example: a leaf that fails the predicate is dropped, and
	 * its parent, if it also fails, is dropped once it has no children left.
	 */
	private Stream<AssetTreeBean> filterTree(
			final Stream<AssetTreeBean> rootBeans,
			final Predicate<AssetEntity> predicate
			){
		return rootBeans.flatMap(bean -> {
			bean.setChildren(filterTree(bean.getChildren().stream(), predicate).collect(Collectors.toList()));
			if(bean.hasChildren() || predicate.test(bean.getAsset())) {

				return Stream.of(bean);
			} else {
				return Stream.empty();
			}
		});
	}

	/**
	 * Roots whose whole subtree fails the predicate are absent from the result.
	 */
	public Stream<AssetTreeBean> getRootBeans(final Predicate<AssetEntity> predicate){
		return  filterTree(createTree(null), predicate);
	}

	public Stream<AssetTreeBean> getRootBeans(){
		return createTree(null);
	}
}
