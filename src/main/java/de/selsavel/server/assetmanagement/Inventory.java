/*
 * Holds a list of assets; getAssets returns the live list itself, so callers add to it and remove
 * from it directly.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<AssetEntity> assets = new ArrayList<>();


	public List<AssetEntity> getAssets() {
		return assets;
	}

}
