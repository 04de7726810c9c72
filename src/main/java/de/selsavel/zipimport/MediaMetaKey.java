package de.selsavel.zipimport;

/**
 * Keys of the custom metadata stored with media items (images of asset galleries).
 */
public enum MediaMetaKey {
	/** When the item was added, as ISO zoned date time text. */
	CreationDate("creationDate"),
	/** Number of the item within its gallery, as decimal text. */
	MediaId("mediaId");

	/**
	 * Spelling used in the stored metadata; unlike the constant name, it starts lower case.
	 */
	private final String key;

	private MediaMetaKey(String key) {
		this.key = key;
	}

	/**
	 * @return the key under which the value is stored
	 */
	public String getKey() {
		return key;
	}
}
