/*
 * Persists and looks up media galleries within a realm. saveGallery inserts a gallery that has no
 * id yet inside a transaction, and findMediaGalleryEntity looks one up by name. copyGallery builds
 * a new gallery whose items are fresh binary value objects copied from the source's items, then
 * saves it.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.persistence.TypedQuery;

public class MediaGalleryEntityDao extends
		AbstractRealmDAO<MediaGalleryEntity> {
	
	public MediaGalleryEntityDao(CustomerManager realm) {
		super(realm);
	}
	
	/**
	 * save a new gallery
	 * @param gallery
	 */
	public void saveGallery(MediaGalleryEntity gallery) {

		Objects.requireNonNull(gallery);

		// An id above zero marks an already stored gallery, which is rejected; ids of zero or
		// below are taken as new.
		if (gallery.getId() > 0) {
			throw new IllegalStateException(
					"saveGallery is for saving a new route only!");
		}

		inTransaction(em -> {
			em.persist(gallery);
		});
	}
	
	
	/**
	 * find gallery byname
	 * @param name
	 * @return
	 */
	public Optional<MediaGalleryEntity> findMediaGalleryEntity(String name) {
		Objects.requireNonNull(name);

		TypedQuery<MediaGalleryEntity> q = em.createQuery(
				"SELECT mge FROM MediaGalleryEntity mge where mge.name=:name",
				MediaGalleryEntity.class);
		q.setParameter("name", name);
		// When several galleries share the name, the first row the query yields is returned; no
		// match gives an empty Optional.
		return q.getResultStream().findFirst();
	}
	
	
	
	public MediaGalleryEntity copyGallery(MediaGalleryEntity fromGallery) {
		MediaGalleryEntity toGallery = new MediaGalleryEntity(fromGallery.getTypeKey(), fromGallery.getName(), fromGallery.getDescription());
		for (GalleryItemEntity item: fromGallery.getItems()) {
			BinaryValueEntity itemBinary = item.getValue();
			// Each item's binary is rebuilt from its block values and mime type, so the copy gets
			// new BinaryValueEntity objects; name, description and custom metadata are then
			// carried over entry by entry.
			BinaryValueEntity itemCopy = new BinaryValueEntity(itemBinary.getBlockValues(), itemBinary.getMimeType());
			itemCopy.setName(itemBinary.getName());
			itemCopy.setDescription(itemBinary.getDescription());
			for (Map.Entry<String, String> entry: itemBinary.getCustomMetaData().entrySet()) {
				itemCopy.putCustomMetaData(entry.getKey(), entry.getValue());
			}
			// addMedia returns the gallery to keep using, so the result is reassigned each time.
			toGallery = toGallery.addMedia(itemCopy);
		}
		// The copy is stored once, after all items are added, and the instance returned by save is
		// handed back.
		toGallery = save(toGallery);
		return toGallery;
	}
	
	
}
