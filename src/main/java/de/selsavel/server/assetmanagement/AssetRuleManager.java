/*
 * Strategy contract that returns the child slots offered for a given parent asset.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.List;

public interface AssetRuleManager {

	public List<AssetChildSlot> getChildSlots(AssetEntity parent);
}
