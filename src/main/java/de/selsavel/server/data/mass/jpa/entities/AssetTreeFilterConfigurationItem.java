/*
 * Links a user to a filter configuration within a configuration set. Unlike the other
 * configuration items it extends AbstractEntity directly and has no subject asset or PropertyValue
 * type.
 */
package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

@Entity
public class AssetTreeFilterConfigurationItem extends AbstractEntity {

	@OneToOne
	protected SelsavelUser user;

	@OneToOne
	private FilterConfigurationEntity filterEntity;

	/**
	 * Persisting, refreshing or merging cascades to the set only; the user and filter links have
	 * no cascade, so they must be saved separately.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.REFRESH, CascadeType.MERGE })
	protected ConfigurationSet configSet;

	public AssetTreeFilterConfigurationItem() {
		super();
	}

	public AssetTreeFilterConfigurationItem(SelsavelUser user, FilterConfigurationEntity filterEntity, ConfigurationSet configSet) {
		super();
		this.user = user;
		this.filterEntity = filterEntity;
		this.configSet = configSet;
	}

	public FilterConfigurationEntity getFilterConfig() {
		return filterEntity;
	}

	@Override
	public String toString() {
		return "AssetTreeFilterConfigurationItem [user=" + user + ", filterEntity=" + filterEntity + ", configSet=" + configSet + "]";
	}

}
