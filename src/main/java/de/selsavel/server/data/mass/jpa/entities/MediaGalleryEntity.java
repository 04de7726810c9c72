/*
 * Persists a named gallery of media items sharing one type key, kept in a list ordered by each
 * item's index. addMedia numbers each new item by its position, and removeItems renumbers the rest
 * so indexes stay contiguous from zero. Callers read items only through an unmodifiable view.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.type.MediaGalleryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;

@Entity
public class MediaGalleryEntity extends AbstractEntity {

  /**
   * The typekey of the contained data objects
   */
  private String typeKey;

  /**
   * The gallery name
   */
  private String name;

  /**
   * Gallery description
   */
  private String description;

  @Override
  public String toString() {
    return "MediaGalleryEntity [name=" + name + ", mimeType=" + typeKey + "]";
  }

  /**
   * All three arguments must be non-null; the first one is stored as the type key.
   */
  public MediaGalleryEntity(String mimeType, String name, String description) {
    Objects.requireNonNull(mimeType);
    Objects.requireNonNull(name);
    Objects.requireNonNull(description);
    this.typeKey = mimeType;
    this.name = name;
    this.description = description;

  }

  /**
   * Items in this gallery
   */
  @OneToMany(cascade = CascadeType.ALL)
  @OrderBy("index ASC")
  private final List<GalleryItemEntity> items = new ArrayList<>();

  public MediaGalleryEntity() {}

  public MediaGalleryEntity(MediaGalleryType galleryType, String name, String description) {
    this(galleryType.getTypeKey(), name, description);
  }

  public String getDescription() {
    return description;
  }

  public String getName() {
    return name;
  }

  public String getTypeKey() {
    return typeKey;
  }

  /**
   * @return <strong>unmodifiable</strong> view of the gallery items
   */
  public List<GalleryItemEntity> getItems() {
    return Collections.unmodifiableList(items);
  }

  public MediaGalleryEntity addMedia(BinaryValueEntity media) {
    // The size before adding becomes the new item's index, e.g. a gallery with 3 items gives the
    // new one index 3.
    items.add(new GalleryItemEntity(media, items.size()));
    return this;
  }

  public void removeItems(Collection<GalleryItemEntity> itemsToRemove) {
    items.removeAll(itemsToRemove);
    // Without renumbering, removing index 1 from items 0, 1, 2 would leave 0, 2, a gap in the
    // persisted order.
    resetIndexes();
  }

  public void clearItems() {
    items.clear();
  }

  private void resetIndexes() {
    int index = 0;
    for (GalleryItemEntity item : items) {
      item.setIndex(index++);
    }
  }
}
