/*
 * Holds the description of one child position under a parent asset: a key, a default name, the
 * entity type the child should have and whether it must exist. Every field except the parent is
 * fixed at construction. setParent rebinds the slot to another parent and returns the same object
 * so calls can be chained.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

public class AssetChildSlot {
	private final String defaultName;
	private final String key;
	private AssetEntity parent;
	
	private final EntityType entityType;
	private final boolean mandatory;

	public AssetChildSlot(String defaultName, String key, AssetEntity parent, EntityType entityType,
			boolean mandatory) {
		super();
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

	public AssetChildSlot setParent(AssetEntity parent) {
		this.parent = parent;
		return this;
	}

}
