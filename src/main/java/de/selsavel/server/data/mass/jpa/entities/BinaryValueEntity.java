package de.selsavel.server.data.mass.jpa.entities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;

/**
 * A binary value with its MIME type, e.g. an image ("image/jpeg"), a text note ("text/plain") or
 * a report ("data/report"), plus an optional name, description and free string metadata (such as
 * a media id or creation date).
 */
@Entity
public class BinaryValueEntity extends AbstractEntity {

	/**
	 * Stored as a large object; the getter returns this same array, so changing the returned array
	 * changes the entity.
	 */
	@Lob
	private byte[] blockValues;

	private String mimeType;

	private String name;

	private String description;

	/**
	 * Loaded eagerly with the entity, so the metadata can be read after the entity is detached.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	private Map<String, String> customMetaData = new HashMap<>();

	/**
	 * For JPA only.
	 */
	public BinaryValueEntity() {
		super();
	}

	/**
	 * The array is stored as given, not copied.
	 */
	public BinaryValueEntity(byte[] blockValues, String mimeType) {
		super();
		this.blockValues = blockValues;
		this.mimeType = mimeType;
	}

	public byte[] getBlockValues() {
		return blockValues;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public BinaryValueEntity setName(String name) {
		this.name = name;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public BinaryValueEntity setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Read-only view; entries are added through {@link #putCustomMetaData(String, String)}.
	 */
	public Map<String, String> getCustomMetaData() {
		return Collections.unmodifiableMap(customMetaData);
	}

	/**
	 * A null value is stored as given; putting a key again replaces its value.
	 */
	public BinaryValueEntity putCustomMetaData(String key, String value) {
		Objects.requireNonNull(key);
		customMetaData.put(key, value);
		return this;
	}

}
