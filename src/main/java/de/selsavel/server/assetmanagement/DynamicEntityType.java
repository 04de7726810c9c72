package de.selsavel.server.assetmanagement;

import java.util.Objects;

/**
 * Entity type that is not one of the built-in {@link EntityType.FixedEntityType}s, known only by
 * its URL (e.g. a type defined by imported asset data). Two instances with the same URL are
 * equal.
 */
public class DynamicEntityType implements EntityType {

	private static final long serialVersionUID = -5521869358716047420L;

	private final String url;

	public DynamicEntityType(String url) {
		this.url = Objects.requireNonNull(url);
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only another DynamicEntityType with the same URL is equal; a fixed type is never equal
		// to a dynamic one, even with the same URL.
		if (!(obj instanceof DynamicEntityType)) {
			return false;
		}
		return url.equals(((DynamicEntityType) obj).url);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}
}
