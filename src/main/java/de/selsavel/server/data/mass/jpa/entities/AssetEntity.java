/*
 * Persistent asset within a realm, stored in one table with its subclasses and told apart by an
 * integer ASSET_TYPE_ID discriminator, 0 for plain assets. Its entity types are kept as a set of
 * URL strings, which EntityTypes.urlToEntityType turns into EntityType objects when they are read
 * or checked. A random UUID is set before the first insert, and toDTO copies the fields into an
 * AssetDTO. equals and hashCode extend the base id-and-timestamp comparison with realm and url.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.EntityTypes;
import de.selsavel.server.data.dtos.AssetDTO;
import de.selsavel.server.data.mass.types.DTOCreator;
import de.selsavel.server.logic.type.DiagnosisObjectType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "realm_id", "url" }), indexes = { @Index(columnList = "realm_id, url"), @Index(columnList = "realm_id, defaultname") })
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(discriminatorType = DiscriminatorType.INTEGER, name = "ASSET_TYPE_ID", columnDefinition = "INT")
@DiscriminatorValue("0")
public class AssetEntity extends AbstractWithGalleriesEntity implements DTOCreator<AssetDTO> {

	// Unlike AbstractRealmEntity, this realm link has no NOT NULL join column, but toDTO calls
	// realm.getId() and so needs it set.
	@ManyToOne
	private CustomerManager realm;

	private String url;

	private String defaultName;

	private String uuid;

	// Kept in a separate element-collection table as plain strings. Adding the same URL twice
	// leaves one entry.
	@ElementCollection
	protected final Set<String> entityTypeUrls;

	public AssetEntity(String url, String defaultName, CustomerManager realm) {
		super();
		this.entityTypeUrls = new HashSet<>();
		this.url = url;
		this.defaultName = defaultName;
		this.realm = realm;
	}

	public AssetEntity() {
		super();
		this.entityTypeUrls = new HashSet<>();
	}

	// Runs before insert alongside the base class's timestamp callback and draws a fresh random
	// UUID for the new row.
	@PrePersist
	public void initUuid() {
		this.uuid = UUID.randomUUID().toString();
	}

	public String getDefaultName() {
		// Falls back to url, so an asset with only a url still shows a name. toString and toDTO
		// use the raw field, which may be null.
		if (defaultName == null) {
			return url;
		}
		return defaultName;
	}

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	/**
	 * 
	 * @return read only
	 */
	public Set<EntityType> getEntityTypes() {
		// Converts every stored URL on each call and returns an unmodifiable new set, so changes
		// must go through addTypes or removeTypes.
		return Collections.unmodifiableSet(entityTypeUrls.stream().map(EntityTypes::urlToEntityType).collect(Collectors.toSet()));
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUUID() {
		return uuid;
	}

	@Override
	public String toString() {
		return "Asset [url=" + url + ", defaultName=" + defaultName + ", entityTypes=" + entityTypeUrls + "]";
	}

	public boolean isA(EntityType... types) {
		// Compares by URL after converting the stored URLs to EntityType and back. Example: asking
		// for Machine or Bearing on an asset storing only the Bearing URL gives true. With no
		// types passed the result is false.
		Set<String> setUrls = Stream.of(types).map(EntityType::getUrl).collect(Collectors.toSet());
		return streamEntityTypeUrls().map(EntityTypes::urlToEntityType).anyMatch(type -> setUrls.contains(type.getUrl()));
	}

	public Stream<String> streamEntityTypeUrls() {
		return entityTypeUrls.stream();
	}

	public CustomerManager getRealm() {
		return realm;
	}

	public void setRealm(CustomerManager realm) {
		this.realm = realm;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((realm == null) ? 0 : realm.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The base equals has already checked for null, same class, timestamp and id.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AssetEntity other = (AssetEntity) obj;
		if (realm == null) {
			if (other.realm != null) {
				return false;
			}
		} else if (!realm.equals(other.realm)) {
			return false;
		}
		if (url == null) {
			if (other.url != null) {
				return false;
			}
		} else if (!url.equals(other.url)) {
			return false;
		}
		return true;
	}

	public DiagnosisObjectType getDiagnosisObjectType() {
		// The order of the checks sets priority: an asset typed both Machine and Bearing reports
		// Machine. The result is null when none of the three matches.
		if (isA(EntityType.FixedEntityType.Machine)) {
			return DiagnosisObjectType.Machine;
		}
		if (isA(EntityType.FixedEntityType.Transmission)) {
			return DiagnosisObjectType.Gear;
		}
		if (isA(EntityType.FixedEntityType.Bearing)) {
			return DiagnosisObjectType.RollerBearing;
		}
		return null;
	}

	public void addTypes(EntityType... type) {
		Stream.of(type).forEach(t -> entityTypeUrls.add(t.getUrl()));
	}

	public void addTypes(Collection<EntityType> types) {
		Objects.requireNonNull(types);
		types.forEach(t -> entityTypeUrls.add(t.getUrl()));
	}
	
	// Adds raw URL strings as given, without mapping them through EntityType first.
	public void addTypes (String... type) {
		Stream.of(type).forEach(entityTypeUrls::add);
	}

	public boolean removeTypes(EntityType... types) {
		// True if at least one of the given types' URLs was present and has been removed.
		return entityTypeUrls.removeAll(Arrays.stream(types).map(EntityType::getUrl).collect(Collectors.toList()));
	}

	@Override
	public AssetDTO toDTO() {
		// Passes the raw id field, so an unsaved asset yields a null id.
		return new AssetDTO(id, realm.getId(), url, defaultName, uuid, entityTypeUrls, this.getClass());
	}

}
