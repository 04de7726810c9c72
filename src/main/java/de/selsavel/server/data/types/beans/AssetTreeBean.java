/*
 * Wraps an asset as a node in a UI tree, with a parent link, a child list, a node kind and drag
 * and route flags. Constructors that receive a parent append the new node to that parent's child
 * list. Paths are rebuilt by walking parent links up to the root. Equality compares the asset plus
 * that path, so the same asset under two different parents gives unequal nodes. getSettings builds
 * a fresh Vaadin layout from the asset's fixed entity types each time it is called.
 */
package de.selsavel.server.data.types.beans;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.EntityType.FixedEntityType;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetTreeBean {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	private AssetEntity asset;
	private boolean inRoute;
	private boolean isDragged;
	private String id;
	private AssetTreeBean parent;
	private List<AssetTreeBean> children;
	private NodeType type;

	protected HorizontalLayout options;
	protected HorizontalLayout settings;

	
	public boolean isDragged() {
		return isDragged;
	}

	public void setDragged(boolean isDragged) {
		this.isDragged = isDragged;
	}
	public enum NodeType {
		GENERIC,
		DIAGNOSISOBJECT,
		MEASUREMENTPOINT,
	}

	/**
	 * Appends this node to the parent before its own child list exists, which works because only
	 * the parent's list is touched; inRoute starts false and type stays null.
	 */
	public AssetTreeBean(final AssetEntity asset, final AssetTreeBean parent) {
		this.setAsset(asset);
		this.parent = parent;
		if(this.parent != null) {
			this.parent.addChild(this);
		}
		children = new ArrayList<>();
		this.inRoute = false;
	}

	/**
	 * Creates a node without a parent or node type; setAsset rejects a null asset here.
	 */
	public AssetTreeBean(final AssetEntity asset) {
		this.setAsset(asset);
		children = new ArrayList<>();
	}

	/**
	 * ID-only nodes carry no asset; the asset field stays null, which hashCode tolerates by
	 * counting it as 0.
	 */
	public AssetTreeBean(final String id) {
		this(null, NodeType.GENERIC);
		this.setID(id);
	}

	public AssetTreeBean(final String id, final AssetTreeBean parent) {
		this(parent, NodeType.GENERIC);
		this.setID(id);
	}

	/**
	 * Sets no asset; when a parent is given, it gets this node appended to its children.
	 */
	public AssetTreeBean(final AssetTreeBean parent, final NodeType type) {
		this.parent = parent;
		this.children = new ArrayList<>();
		this.type = type;
		if(this.parent != null) {
			this.parent.addChild(this);
		}
	}

	public AssetEntity getAsset() {
		return asset;
	}

	public void setAsset(AssetEntity asset) {
		// Throws NullPointerException, so the asset-taking constructors never store null.
		Objects.requireNonNull(asset);
		this.asset = asset;
	}

	public String getID() {
		return id;
	}

	public void setID(final String id) {
		this.id = id;
	}

	public AssetTreeBean getParent() {
		return parent;
	}

	public void setParent(AssetTreeBean parent) {
		this.parent = parent;
	}

	public List<AssetTreeBean> getChildren() {
		return children;
	}


	public NodeType getType() {
		return type;
	}
	public HorizontalLayout getOptions() {
		return options;
	}

	/**
	 * Replaces the stored settings layout on every call. The first type that matches wins, in the
	 * order MachineSet, Machine, MachinePart; an asset with none of these types gets an empty
	 * layout.
	 */
	public HorizontalLayout getSettings() {
		this.settings = new HorizontalLayout();
		if(asset.getEntityTypes().contains(EntityType.FixedEntityType.MachineSet)) {
			this.settings.addComponent(new Label("MachineSet"));
		} 
		else if(asset.getEntityTypes().contains(EntityType.FixedEntityType.Machine)) {
			this.settings.addComponent(new Label("Machine"));
		}
		else if(asset.getEntityTypes().contains(EntityType.FixedEntityType.MachinePart)) {
			final Button btnConfig = new Button(VaadinIcons.COG);
			btnConfig.addStyleName("borderless");
			this.settings.addComponent(btnConfig);
		}

		return this.settings;
	}
	public boolean isInRoute() {
		return inRoute;
	}

	public void setInRoute(boolean inRoute) {
		this.inRoute = inRoute;
	}

	public void addChild(final AssetTreeBean child) {
		this.children.add(child);
	}

	public void removeChild(final AssetTreeBean child) {
		this.children.remove(child);
	}

	/**
	 * Stores the given list object itself, so later addChild and removeChild calls change that
	 * list.
	 */
	public void setChildren(List<AssetTreeBean> children) {
		this.children = children;
	}

	/**
	 * Collects matches depth-first in post-order: all matches from each child's subtree come
	 * before this node, which is added last if its asset is of the type. Example: root R matching,
	 * with a matching child A, gives [A, R].
	 */
	public List<AssetTreeBean> getChildrenOfType(final FixedEntityType type) {
		final List<AssetTreeBean> result = new ArrayList<>();
		if(children != null && !children.isEmpty()) {
			children.forEach(child -> result.addAll(child.getChildrenOfType(type)));
		}
		if(this.getAsset().isA(type)) {
			result.add(this);
		}
		return result;
	}
	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}
	
	public List<AssetEntity> getPath(){
		return getPathRecursive(this);
	}
	
	/**
	 * The recursion reaches the root first and then appends each ancestor's asset on the way back,
	 * so the list runs root first and leaves out this node's own asset. Example: for root R, child
	 * C and grandchild G, G's path is [R, C]; a root's path is empty.
	 */
	private List<AssetEntity> getPathRecursive(final AssetTreeBean bean){
		if(bean.getParent() == null) return new ArrayList<>();
		
		final AssetEntity parentAsset = bean.getParent().getAsset();
		final List<AssetEntity> path = getPathRecursive(bean.getParent());
		path.add(parentAsset);
		return path;
	}

	/**
	 * Hashes only the asset, so nodes that are equal (same asset and same path) share a hash code;
	 * nodes with the same asset on different paths collide but stay unequal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((asset == null) ? 0 : asset.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final AssetTreeBean other = (AssetTreeBean) obj;
		// Compares the assets first; the path is checked only for matching assets, by size and
		// then position by position.
		if(getAsset().equals(other.getAsset())) {
			// Check path
			final List<AssetEntity> otherPath = other.getPath();
			final List<AssetEntity> path = getPath();
			if(path.size() != otherPath.size()) {
				return false;
			}
			boolean isPathEqual = true;
			for(int pathIndex = 0; pathIndex < path.size(); pathIndex++) {
				if(!path.get(pathIndex).equals(otherPath.get(pathIndex))) {
					isPathEqual = false;
					break;
				}
			}
			if(isPathEqual) {
				return asset.equals(((AssetTreeBean)obj).getAsset());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		// Renders the ancestors' default names, each followed by a slash, and then this node's
		// name, for example R/C/G for the grandchild above.
		final StringBuilder beanString = new StringBuilder();
		getPath().forEach(pathEntity -> beanString.append(pathEntity.getDefaultName()).append("/"));
		beanString.append(getAsset().getDefaultName());
		return beanString.toString();
	}
}
