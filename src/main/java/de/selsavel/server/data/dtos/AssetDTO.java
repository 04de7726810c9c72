package de.selsavel.server.data.dtos;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

/**
 * Detached, unchangeable copy of an asset's core data, safe to hand out of a transaction.
 */
public class AssetDTO implements Serializable {

	/**
	 * Changing this breaks deserializing copies serialized with the current value.
	 */
	private static final long serialVersionUID = 6371305102386049562L;

	private final Long id;

	private final String name;

	private final Class<? extends AssetEntity> entityClass;

	public AssetDTO(Long id, Long realmId, String url, String name, String uuid, Collection<String> typeUrls,
			Class<? extends AssetEntity> entityClass) {
		this.id = id;
		this.name = name;
		this.entityClass = entityClass;
	}

	public Long getId() {
		return id;
	}

	/**
	 * @return the asset's default name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Equal when both copy the same stored asset (same class and id); copies of unsaved assets
	 * are only equal to themselves.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AssetDTO)) {
			return false;
		}
		final AssetDTO other = (AssetDTO) obj;
		return id != null && id.equals(other.id) && Objects.equals(entityClass, other.entityClass);
	}

	@Override
	public int hashCode() {
		// Matches equals: unsaved copies hash by identity, saved ones by id and class, so equal
		// copies share a hash.
		return id == null ? System.identityHashCode(this) : Objects.hash(id, entityClass);
	}
}
