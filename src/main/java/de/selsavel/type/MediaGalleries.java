/*
 * Binds each gallery to the media type it holds; IMAGES, the only constant, maps to IMAGE.
 */
package de.selsavel.type;

/**
 *
 * available media galleries
 */
public enum MediaGalleries {

	IMAGES(MediaGalleryType.IMAGE);
	
	private MediaGalleryType galleryType;
	
	MediaGalleries(MediaGalleryType galleryType) {
		this.galleryType = galleryType;
	}
	
	public MediaGalleryType getGalleryType() {
		return galleryType;
	}
	
}
