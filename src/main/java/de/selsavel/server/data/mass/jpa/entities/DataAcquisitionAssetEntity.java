package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.connect.SelsavelTool;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * The asset of a data acquisition tool (e.g. a VLX device) in a realm. The tool logs in as its
 * tool user; its channels are {@link ChannelMetaAssetEntity} assets referring back to it. Stored in
 * the asset table with asset type 1.
 */
@Entity
@DiscriminatorValue("1")
public class DataAcquisitionAssetEntity extends AssetEntity {

	/**
	 * The user the tool logs in as; a new user is saved with the asset.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	private SelsavelUser toolUser;

	/**
	 * For JPA only.
	 */
	public DataAcquisitionAssetEntity() {
		super();
	}

	public DataAcquisitionAssetEntity(String url, String defaultName, CustomerManager realm) {
		// The tool user stays null until setToolUser, and getTool returns null until then.
		super(url, defaultName, realm);
	}

	public SelsavelUser getToolUser() {
		return toolUser;
	}

	/**
	 * Only PERSIST cascades: a new user is saved with the asset, but changes to an existing user
	 * need their own merge.
	 */
	public void setToolUser(SelsavelUser toolUser) {
		this.toolUser = toolUser;
	}

	/**
	 * The tool acting as the tool user, or null without tool user.
	 */
	public SelsavelTool getTool() {
		// Each call creates a new SelsavelTool, so two calls never return the same object.
		return toolUser != null ? new SelsavelTool(toolUser) : null;
	}

}
