/*
 * Event-bus message carrying an optional asset entity, so listeners receive either one asset or an
 * empty Optional.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

import java.util.Optional;

public class AssetNameChangeEvent extends SelsavelServerMessage {
	private final Optional<AssetEntity> assetEntityOptional;

	/**
	 * The Optional is stored without a null check; passing null makes the getter return null.
	 */
	public AssetNameChangeEvent(Optional<AssetEntity> assetEntityOptional) {
		this.assetEntityOptional = assetEntityOptional;
	}

	public Optional<AssetEntity> getAssetEntityOptional() {
		return assetEntityOptional;
	}

}
