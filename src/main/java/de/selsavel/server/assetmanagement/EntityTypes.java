package de.selsavel.server.assetmanagement;

import de.selsavel.server.assetmanagement.EntityType.FixedEntityType;

import java.util.HashMap;
import java.util.Map;

/**
 * Static representation of entity types. Can be queried by name, etc.
 */
public class EntityTypes {

	/**
	 * Holds each fixed type under both its name and its URL, so lookup works with either form.
	 */
	static final Map<String, FixedEntityType> mapFixedTypes = new HashMap<>();


	static {
		for (FixedEntityType type : FixedEntityType.values()) {
			mapFixedTypes.put(type.name(), type);
			mapFixedTypes.put(type.getUrl(), type);
		}
	}


	/**
	 * Convention: if entity type is unknown, a DynamicEntityType is returned.
	 */
	public static EntityType urlToEntityType(String url) {
		if (mapFixedTypes.containsKey(url)) {
			return mapFixedTypes.get(url);
		} else {
			return new DynamicEntityType(url);
		}
	}

}
