/*
 * Maps entity type URLs to lists of child slots, read once from a named class-path resource, and
 * answers which slots apply to a given asset by matching the asset's types against that map.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.tools.FileTools;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class DefaultAssetRuleManager implements AssetRuleManager{
	private static class DummyAssetSlots extends LinkedHashMap<String, List<AssetChildSlot>>{
		private static final long serialVersionUID = 5247975730431747013L;
	}
	
	private final DummyAssetSlots map;

	public DefaultAssetRuleManager(final String configName) {
		// A null or empty name yields an empty map, so every later lookup returns null.
		if(configName != null && !configName.isEmpty()) {
			this.map = FileTools.loadConfigResource(getClass().getResourceAsStream(configName), DummyAssetSlots.class);
		} else {
			map = new DummyAssetSlots();
		}
	}

	@Override
	public List<AssetChildSlot> getChildSlots(final AssetEntity entity) {
		Objects.requireNonNull(entity);
		final Set<EntityType> types = entity.getEntityTypes();

		// If more than one of the asset's types has an entry, findAny may pick any of them, so
		// which list comes back is not fixed.
		final Optional<List<AssetChildSlot>> anyMatch =
		types.stream().filter(type -> map.containsKey(type.getUrl()))
			.findAny()
			.map(e -> map.get(e.getUrl()));
		
		// Returns null, not an empty list, when none of the asset's types is configured.
		return anyMatch.orElse(null);
	}
}
