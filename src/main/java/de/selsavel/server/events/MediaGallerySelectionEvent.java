/*
 * Event-bus message carrying an optional media gallery entity, so listeners get one gallery or an
 * empty Optional.
 */
package de.selsavel.server.events;

import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.eventbus.SelsavelServerMessage;

import java.util.Optional;

public class MediaGallerySelectionEvent extends SelsavelServerMessage {
	/**
	 * Stored as given; a null Optional is returned unchanged.
	 */
	private final Optional<MediaGalleryEntity> gallery;

	public MediaGallerySelectionEvent(Optional<MediaGalleryEntity> gallery) {
		this.gallery = gallery;
	}

	public Optional<MediaGalleryEntity> getGallery() {
		return gallery;
	}

}
