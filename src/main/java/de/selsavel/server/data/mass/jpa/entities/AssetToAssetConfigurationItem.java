/*
 * Configuration item linking a subject asset to an object asset under a PropertyValue chosen by
 * the caller, within a configuration set. The table allows one such link per set, object asset,
 * subject asset and type.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.PropertyValue;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "set_id, objectAsset_id, subjectAsset_id, type"))
public class AssetToAssetConfigurationItem extends AbstractConfigurationItem {

	/**
	 * Persisting the item also persists a new object asset.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	private AssetEntity objectAsset;

	public AssetToAssetConfigurationItem() {
		super();
	}

	/**
	 * Unlike the sorting items, which fix their own type, the type here comes from the caller.
	 */
	public AssetToAssetConfigurationItem(AssetEntity subjectAsset, PropertyValue propertyValue, ConfigurationSet set, AssetEntity objectAsset) {
		super(subjectAsset, propertyValue, set);
		this.objectAsset = objectAsset;
	}

	public AssetEntity getObjectAsset() {
		return objectAsset;
	}

	@Override
	public String toString() {
		return "AssetToAssetConfigurationItem [subjectAsset=" + subjectAsset + ", type=" + type + ", set=" + set + ", objectAsset=" + objectAsset + "]";
	}

	public void setObjectAsset(AssetEntity objectAsset) {
		this.objectAsset = objectAsset;
	}

}
