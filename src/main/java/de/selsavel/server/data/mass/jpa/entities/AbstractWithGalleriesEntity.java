/*
 * Base for entities holding named media galleries, kept in a map keyed by each gallery's name and
 * cascaded on all operations. Adding a gallery whose name is already present merges its items into
 * the stored gallery instead of replacing it. Readers get the map read-only, or a single gallery
 * by name as either null or an Optional.
 */
package de.selsavel.server.data.mass.jpa.entities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.CascadeType;
import javax.persistence.MapKey;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

@MappedSuperclass
public abstract class AbstractWithGalleriesEntity extends AbstractEntity {

	@OneToMany(cascade = CascadeType.ALL)
	@MapKey(name = "name")
	private final Map<String, MediaGalleryEntity> mediaGalleries;

	/**
	 * Always returns true. When the name already exists, the passed gallery object is dropped and
	 * only its new items are copied into the stored one.
	 */
	public boolean addGalery(MediaGalleryEntity gallery) {
		Objects.requireNonNull(gallery);
		if (mediaGalleries.containsKey(gallery.getName())) {
			addItemsToGallery(mediaGalleries.get(gallery.getName()), gallery.getItems());
		} else {
			mediaGalleries.put(gallery.getName(), gallery);
		}
		return true;
	}

	protected void addItemsToGallery(MediaGalleryEntity gallery, List<GalleryItemEntity> items) {
		items.forEach(item -> {
			// An item counts as already present only when its value's block values are the same
			// object reference (==), not equal content. Items that don't match are added through
			// addMedia.
			if (!gallery.getItems().stream().anyMatch(
					existingItem -> existingItem.getValue().getBlockValues() == item.getValue().getBlockValues())) {
				gallery.addMedia(item.getValue());
			}
		});
	}

	public AbstractWithGalleriesEntity() {
		super();
		// LinkedHashMap keeps galleries in the order they were added when iterated.
		this.mediaGalleries = new LinkedHashMap<>();
	}

	public MediaGalleryEntity getMediaGallery(String name) {
		Objects.requireNonNull(name);
		return mediaGalleries.get(name);
	}

	public Map<String, MediaGalleryEntity> getMediaGalleries() {
		return Collections.unmodifiableMap(this.mediaGalleries);
	}

	public Optional<MediaGalleryEntity> getGallery(String name) {
		return Optional.ofNullable(mediaGalleries.get(name));
	}

}
