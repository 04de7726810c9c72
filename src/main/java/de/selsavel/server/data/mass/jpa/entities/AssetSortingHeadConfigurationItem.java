/*
 * Head record of a sorted asset list: it binds a subject asset and configuration set to the first
 * AssetSortingConfigurationItem, and the other nodes follow through each node's nextItem. The
 * constructor always sets the type to SortingHeadItem.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.PropertyValue;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "set_id, firstItem_id, subjectAsset_id, type"))
public class AssetSortingHeadConfigurationItem extends AbstractConfigurationItem {

	/**
	 * Cascade on persist saves a new first node, and that node's own cascade saves the rest of a
	 * new chain.
	 */
	@OneToOne(cascade = CascadeType.PERSIST)
	private AssetSortingConfigurationItem firstItem;

	public AssetSortingHeadConfigurationItem(AssetEntity subjectAsset, ConfigurationSet configurationSet, AssetSortingConfigurationItem firstItem) {
		super(subjectAsset, PropertyValue.SortingHeadItem, configurationSet);
		this.firstItem = firstItem;
	}

	public AssetSortingHeadConfigurationItem() {
		super();
	}

	public AssetSortingConfigurationItem getFirstItem() {
		return firstItem;
	}

	public void setFirstItem(AssetSortingConfigurationItem firstItem) {
		this.firstItem = firstItem;
	}

	@Override
	public String toString() {
		// Printing firstItem prints the whole chain, because each node's toString includes its
		// successor.
		return "AssetSortingHeadConfigurationItem [subjectAsset=" + subjectAsset + ", type=" + type + ", set=" + set + ", firstItem=" + firstItem + "]";
	}

}
