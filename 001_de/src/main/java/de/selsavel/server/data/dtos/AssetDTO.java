package de.selsavel.server.data.dtos;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Detached, unchangeable copy of an asset's core data, safe to hand out of a transaction.
 */
public class AssetDTO implements Serializable {

	private static final long serialVersionUID = 6371305102386049562L;

	private final Long id;

	private final Long realmId;

	private final String url;

	private final String name;

	private final String uuid;

	/**
	 * URLs of the asset's entity types.
	 */
	private final Set<String> typeUrls;

	private final Class<? extends AssetEntity> entityClass;

	public AssetDTO(Long id, Long realmId, String url, String name, String uuid, Collection<String> typeUrls,
			Class<? extends AssetEntity> entityClass) {
		this.id = id;
		this.realmId = realmId;
		this.url = url;
		this.name = name;
		this.uuid = uuid;
		this.typeUrls = typeUrls == null ? Collections.emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<>(typeUrls));
		this.entityClass = entityClass;
	}

	public Long getId() {
		return id;
	}

	public Long getRealmId() {
		return realmId;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return the asset's default name
	 */
	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * @return the entity class the asset is stored as
	 */
	public Class<? extends AssetEntity> getEntityClass() {
		return entityClass;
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
		return id == null ? System.identityHashCode(this) : Objects.hash(id, entityClass);
	}

	@Override
	public String toString() {
		return "AssetDTO [id=" + id + ", name=" + name + ", url=" + url + "]";
	}
}
