/*
 * Shared JPA mapping base for configuration items: each item ties a subject asset to a
 * ConfigurationSet and carries a PropertyValue type. Subclasses add the other end of the relation
 * and pass their type through the three-argument constructor. No setter exists for the type, so it
 * is fixed once the item is built.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.PropertyValue;

import javax.persistence.CascadeType;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class AbstractConfigurationItem extends AbstractEntity {

	/**
	 * Persisting, refreshing or merging an item cascades to its set, so a new ConfigurationSet is
	 * saved together with its first item.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.REFRESH, CascadeType.MERGE })
	protected ConfigurationSet set;

	/**
	 * Stored as the enum constant's name, so renaming a PropertyValue constant stops existing rows
	 * from loading.
	 */
	@Enumerated(EnumType.STRING)
	protected PropertyValue type;

	@ManyToOne(cascade = CascadeType.PERSIST)
	protected AssetEntity subjectAsset;

	/**
	 * JPA needs a no-argument constructor to create instances when loading rows.
	 */
	public AbstractConfigurationItem() {
		super();
	}

	public AbstractConfigurationItem(AssetEntity subjectAsset, PropertyValue type, ConfigurationSet set) {
		super();
		this.subjectAsset = subjectAsset;
		this.type = type;

		this.set = set;
	}

	public ConfigurationSet getSet() {
		return set;
	}

	public AssetEntity getSubjectAsset() {
		return subjectAsset;
	}

	public PropertyValue getType() {
		return type;
	}

	public void setSubjectAsset(AssetEntity subjectAsset) {
		this.subjectAsset = subjectAsset;
	}

	public void setSet(ConfigurationSet set) {
		this.set = set;
	}

}
