/*
 * AssetRuleManager that defines no rules: getChildSlots returns null for every parent, not an
 * empty list.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.util.List;

public class NoOpAssetRuleManager implements AssetRuleManager {

	@Override
	public List<AssetChildSlot> getChildSlots(AssetEntity parent) {
		return null; // no rules here
	}
}
