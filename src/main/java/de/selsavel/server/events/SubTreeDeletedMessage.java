/*
 * Bus message carrying the AssetEntity it was built with; its ID and number stay at the defaults,
 * null and -1.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

public class SubTreeDeletedMessage extends SelsavelServerMessage {
	private AssetEntity asset;

	public SubTreeDeletedMessage(AssetEntity asset) {
		this.asset = asset;
	}

	public AssetEntity getAsset() {
		return asset;
	}
	
	
}
