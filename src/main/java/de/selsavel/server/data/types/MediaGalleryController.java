/*
 * Reads the current asset's media galleries, filtered by type, and edits gallery contents:
 * reordering, removing or clearing items and attaching a gallery to an asset. Each edit opens a
 * DAO on the current project's realm, merges the given detached entities in one transaction and
 * works on the merged copies. After a reorder, removal or clear, a MediaGalleryUpdateEvent is
 * posted on the bus so listeners can reload. Selection changes are forwarded as
 * MediaGallerySelectionEvent.
 */
package de.selsavel.server.data.types;

import com.vaadin.server.Resource;

import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.data.mass.jpa.dao.MediaGalleryEntityDao;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.MediaGallerySelectionEvent;
import de.selsavel.server.events.MediaGalleryUpdateEvent;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.MediaGalleryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import tools.UiTools;

public class MediaGalleryController {
    private final UserInteractionController uiController;
    private final BusProvider bus;

    public MediaGalleryController(UserInteractionController uiController, BusProvider bus) {
        Objects.requireNonNull(uiController);
        Objects.requireNonNull(bus);
        this.bus = bus;
        this.uiController = uiController;
    }

    /**
     * Returns empty when there is no current asset; otherwise returns the list of matching
     * galleries, which may be empty.
     */
    public Optional<List<MediaGalleryEntity>> getAssetGalleriesForType(MediaGalleryType type) {
        Optional<AssetEntity> ae = uiController.getCurrentAsset();
        return ae.map(assetEntity -> getGalleriesOfType(type, assetEntity.getMediaGalleries()));
    }

    /**
     * The current asset only gates the lookup; the galleries come from the recording rmde. If
     * several galleries share the type, findAny returns any one of them.
     */
    public Optional<MediaGalleryEntity> getAssetRecordingGalleryForType(MediaGalleryType type, RecordingMetaDataEntity rmde) {
        Optional<AssetEntity> ae = uiController.getCurrentAsset();
        if (ae.isPresent()) {
            return getGalleriesOfType(type, rmde.getMediaGalleries())
                    .stream().findAny();
        }
        return Optional.empty();
    }

    /**
     * Matches on the type key string, and the result follows the iteration order of the map's
     * values.
     */
    private List<MediaGalleryEntity> getGalleriesOfType(MediaGalleryType type, Map<String, MediaGalleryEntity> fromMap) {
        return fromMap.values()
                .stream().filter((mg -> mg.getTypeKey().equals(type.getTypeKey())))
                .collect(Collectors.toList());
    }

    public MediaGalleryEntity moveItems(MediaGalleryEntity gallery, Collection<GalleryItemEntity> items, int index) {
        try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
            MediaGalleryEntity moved = dao.getInTransaction(em -> {
                MediaGalleryEntity result = dao.merge(gallery);
                List<GalleryItemEntity> tempList = new ArrayList<>(result.getItems());
                // Only moved items that sit before the target count, because removing them shifts
                // the target left. Example: items A0 B1 C2 D3 E4, moving B and D to index 4 gives
                // minusIndex 2. After removal the list is A C E, and inserting at 2 gives A C B D
                // E, so the moved items land just before the item that was at index 4.
                int minusIndex = (int) items.stream().filter(item -> item.getIndex() < index).count();
                int newIndex = index - minusIndex;
                tempList.removeAll(items);
                // Moved items are merged and inserted in the collection's iteration order.
                tempList.addAll(newIndex, items.stream().map(dao::merge).collect(Collectors.toList()));
                // Renumbers every item from 0 so the stored indices stay contiguous after the
                // move.
                int i = 0;
                for (GalleryItemEntity item : tempList) {
                    item.setIndex(i++);
                }
                dao.refresh(result);
                return result;
            });
            // The refresh above runs in the open transaction and leaves the shared cache with the
            // old item order, so the gallery is dropped from it.
            SelsavelPersistence.getEmFactory().getCache().evict(MediaGalleryEntity.class, moved.getId());
            // Posted after the transaction has finished, while the DAO is still open.
            bus.post(new MediaGalleryUpdateEvent());
            return moved;
        }
    }

    /**
     * Attaches the merged gallery to the merged asset. The flush writes this change before
     * refreshCurrentAsset reloads the asset. The result is always present, and no update event is
     * posted.
     */
    public Optional<AssetEntity> addToAsset(final AssetEntity ae, MediaGalleryEntity gallery) {
        try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
            return dao.getInTransaction(em -> {
                AssetEntity result = dao.merge(ae);
                MediaGalleryEntity merged = dao.merge(gallery);
                result.addGalery(merged);
                em.flush();
                uiController.refreshCurrentAsset();
                return Optional.of(result);
            });
        }
    }

    /**
     * Items are removed from the merged gallery, and that merged copy is returned.
     */
    public MediaGalleryEntity removeItems(MediaGalleryEntity gallery, Collection<GalleryItemEntity> items) {
        Objects.requireNonNull(gallery);
        Objects.requireNonNull(items);
        MediaGalleryEntity result;
        try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
            result = dao.getInTransaction(em -> {
                MediaGalleryEntity merged = dao.merge(gallery);
                merged.removeItems(items);
                return merged;
            });
        }
        // Posted after the transaction closes.
        bus.post(new MediaGalleryUpdateEvent());
        return result;
    }

    public void galleryChanged(Optional<MediaGalleryEntity> gallery) {
        bus.post(new MediaGallerySelectionEvent(gallery));
    }

    /**
     * A null gallery returns null without opening a DAO or posting an event.
     */
    public MediaGalleryEntity clearGallery(MediaGalleryEntity gallery) {
        if (gallery == null) {
            return null;
        }
        MediaGalleryEntity result;
        try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
            result = dao.getInTransaction(em -> {
                MediaGalleryEntity merged = dao.merge(gallery);
                merged.clearItems();
                return merged;
            });
        }
        bus.post(new MediaGalleryUpdateEvent());
        return result;
    }

    /**
     * Returns null when no item is given, so callers must handle a missing resource.
     */
    public static Resource convertToResource(Optional<GalleryItemEntity> item) {
        return item.map(galleryItemEntity -> UiTools.convertToResource(galleryItemEntity.getValue())).orElse(null);
    }

    public UserInteractionController getUiController() {
        return uiController;
    }
}
