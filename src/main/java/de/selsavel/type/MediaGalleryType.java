/*
 * Pairs each media type with a lowercase string key, which getTypeKey returns.
 */
package de.selsavel.type;

/**
 * media type of a gallery.
 */
public enum MediaGalleryType {
	
	AUDIO("audio"), VIDEO("video"), IMAGE("image"), TEXT("text");
	
	private String type;
	
	MediaGalleryType(String type) {
		this.type = type;
	}
	
	public String getTypeKey() {
		return type;
	}
	
}
