/*
 * One node of a singly linked list of assets sorted under a parent asset within a configuration
 * set, each node pointing to its successor through nextItem. The list starts from an
 * AssetSortingHeadConfigurationItem whose firstItem is the first node, and a null nextItem ends
 * it. Every node built with the four-argument constructor has type SortingAssetItem.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.PropertyValue;

import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "set_id, subjectAsset_id, parentAsset_id"))
public class AssetSortingConfigurationItem extends AbstractConfigurationItem {

	/**
	 * Persisting a node cascades to its successor, so saving the first node of a newly built chain
	 * saves the whole chain.
	 */
	@OneToOne(cascade = CascadeType.PERSIST)
	private AssetSortingConfigurationItem nextItem;

	/**
	 * Persisting a node also persists a new parent asset.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	private AssetEntity parentAsset;

	public AssetSortingConfigurationItem(AssetEntity subjectAsset, ConfigurationSet configurationSet, AssetEntity parentAsset, AssetSortingConfigurationItem nextItem) {
		super(subjectAsset, PropertyValue.SortingAssetItem, configurationSet);
		this.parentAsset = parentAsset;
		this.nextItem = nextItem;
	}

	public AssetSortingConfigurationItem() {
		super();
	}

	public AssetEntity getParentAsset() {
		return parentAsset;
	}

	public void setParentAsset(AssetEntity parentAsset) {
		this.parentAsset = parentAsset;
	}

	/**
	 * An empty Optional marks the last node of the list.
	 */
	public Optional<AssetSortingConfigurationItem> getNextItem() {
		return Optional.ofNullable(nextItem);
	}

	public void setNextItem(AssetSortingConfigurationItem nextItem) {
		this.nextItem = nextItem;
	}

	@Override
	public String toString() {
		// Includes nextItem, whose own toString prints its successor in turn, so the text covers
		// the rest of the chain.
		return "AssetToAssetConfigurationItem [subjectAsset=" + subjectAsset + ", type=" + type + ", set=" + set + ", nextItem=" + nextItem + "]";
	}

}
