package de.selsavel.server.data.mass.jpa.entities;

import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToOne;

/**
 * One entry of a {@link MediaGalleryEntity}: a binary value at a position (index) in the gallery.
 * The gallery keeps the indexes gapless from 0 in list order.
 */
@Entity
public class GalleryItemEntity extends AbstractEntity {

	/**
	 * Saved and removed with the item.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private BinaryValueEntity value;

	/**
	 * Nothing here checks the index; the gallery keeps the indexes 0..n-1 without gaps.
	 */
	private int index;

	/**
	 * For JPA only.
	 */
	public GalleryItemEntity() {
		super();
	}

	public GalleryItemEntity(BinaryValueEntity value, int index) {
		super();
		Objects.requireNonNull(value);
		this.value = value;
		this.index = index;
	}

	public BinaryValueEntity getValue() {
		return value;
	}

	public void setValue(BinaryValueEntity value) {
		Objects.requireNonNull(value);
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * A caller that changes one index must renumber the others to keep the sequence gapless.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

}
