/*
 * Stores one identifier of an asset as a category and value pair, optionally scoped to a
 * configuration set. The table forbids duplicate combinations of category, value, asset and set.
 */
package de.selsavel.server.data.mass.jpa.entities;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "idCategory", "idValue", "asset_id", "configSet_id" }))
public class AssetIdEntity extends AbstractEntity {

	private String idCategory;

	private String idValue;

	@ManyToOne
	private AssetEntity asset;

	@ManyToOne
	private ConfigurationSet configSet;

	// Only idValue and asset are required; category and configSet may be null. The
	// NullPointerException is thrown before any field is assigned.
	public AssetIdEntity(ConfigurationSet configSet, AssetEntity asset, String idCategory, String idValue) {
		super();
		Objects.requireNonNull(idValue);
		Objects.requireNonNull(asset);

		this.idCategory = idCategory;
		this.idValue = idValue;
		this.configSet = configSet;
		this.asset = asset;
	}

	public AssetIdEntity() {
		super();
	}

	// Only category and value have setters, so the asset and configuration set are fixed after
	// construction.
	public String getIdCategory() {
		return idCategory;
	}

	public void setIdCategory(String idCategory) {
		this.idCategory = idCategory;
	}

	public String getIdValue() {
		return idValue;
	}

	public void setIdValue(String idValue) {
		this.idValue = idValue;
	}

}
