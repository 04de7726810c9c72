package de.selsavel.server.data.mass.jpa.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * A channel (sensor input) of a data acquisition tool, kept as an asset so that it can be linked
 * to measurement locations. Stored in the asset table with asset type 2.
 */
@Entity
@DiscriminatorValue("2")
public class ChannelMetaAssetEntity extends AssetEntity {

	/**
	 * The tool this channel belongs to.
	 */
	@ManyToOne
	private DataAcquisitionAssetEntity acquisitionEntity;

	/**
	 * For JPA only.
	 */
	public ChannelMetaAssetEntity() {
		super();
	}

	/**
	 * The realm comes from the argument, not from the tool, and the tool is not checked for null.
	 */
	public ChannelMetaAssetEntity(String url, String defaultName, DataAcquisitionAssetEntity acquisitionEntity,
			CustomerManager realm) {
		super(url, defaultName, realm);
		this.acquisitionEntity = acquisitionEntity;
	}

	public DataAcquisitionAssetEntity getAcquisitionEntity() {
		return acquisitionEntity;
	}

}
