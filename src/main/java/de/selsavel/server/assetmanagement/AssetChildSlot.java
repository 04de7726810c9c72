/*
 * Describes one slot for a child asset under a parent: a suggested name, a key, an entity type and
 * whether the child is mandatory. All fields except the parent are fixed at construction, and
 * setParent returns the slot itself so calls can be chained.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.Collections;
import java.util.List;

public class AssetChildSlot {

	private final String defaultName; // suggested name
	private final String key;
	private final EntityType entityType;

	private AssetEntity parent;
	private final boolean mandatory;

	private List<AssetChildSlot> childrenHint = null; 
	
	private final boolean fixedName = false;

	public AssetChildSlot(String defaultName, String key, AssetEntity parent, EntityType entityType, boolean mandatory) {
		this.defaultName = defaultName;
		this.key = key;
		this.parent = parent;
		this.entityType = entityType;
		this.mandatory = mandatory;
	}


	public String getDefaultName() {
		return defaultName;
	}


	public String getKey() {
		return key;
	}


	public AssetEntity getParent() {
		return parent;
	}


	public EntityType getEntityType() {
		return entityType;
	}


	public boolean isMandatory() {
		return mandatory;
	}

	public List<AssetChildSlot> getChildrenHint() {
		// Returns null, not an empty list, when no hint is set; otherwise returns a read-only view
		// over the list.
		if (childrenHint == null) {
			return null;
		}
		return Collections.unmodifiableList(childrenHint);
	}


	public AssetChildSlot setParent(AssetEntity parent) {
		this.parent = parent;
		return this;
	}

}
