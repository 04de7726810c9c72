/*
 * Drives an asset's image gallery through MediaGalleryController the way the media widgets do. Two
 * images are added in separate DAO transactions, the second is moved to the front, and the other
 * is then removed. A SimpleUserInteractionController supplies the selected project and asset, and
 * each change is followed by refreshCurrentAsset before the names are read again. A stub
 * BusProvider collects posted messages, so the removal's update event can be checked.
 */
package de.selsavel.server.data.types;

import static org.assertj.core.api.Assertions.assertThat;

import de.selsavel.server.ServerTest;
import de.selsavel.server.controller.ProjectController;
import de.selsavel.server.data.mass.jpa.dao.MediaGalleryEntityDao;
import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.BusReceiver;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.MediaGalleryUpdateEvent;
import de.selsavel.server.userinteraction.SimpleUserInteractionController;
import de.selsavel.type.MediaGalleryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import security.Subjects;

/**
 * The image gallery of an asset as the media widgets use it: upload two images, mark one favourite,
 * delete one.
 */
@ServerTest
class MediaGalleryControllerTest {

	@Autowired
	private ProjectController projectController;

	/**
	 * Holds every message posted on the stub bus. It is cleared just before the removal, so the
	 * last check sees only messages posted after that point.
	 */
	private final List<SelsavelServerMessage> posted = new ArrayList<>();

	/**
	 * Stub bus: register hands out a random id, unregister does nothing, and post only records the
	 * message, so no receiver is ever called.
	 */
	private final BusProvider bus = new BusProvider() {
		@Override
		public UUID register(BusReceiver receiver) {
			return UUID.randomUUID();
		}

		@Override
		public void unregister(UUID id) {
		}

		@Override
		public void post(SelsavelServerMessage message) {
			posted.add(message);
		}
	};

	@AfterEach
	void logout() {
		Subjects.getSubject().logout();
	}

	@Test
	void twoImagesAreUploadedOneBecomesFavouriteAndTheOtherIsDeleted() {
		Subjects.login(new UsernamePasswordToken("admin", "admin"));
		CustomerProject project = projectController.createProjectAndOwn("Media", "gallery test").orElseThrow();
		// The asset is saved directly through the gallery DAO before it is selected, so the
		// gallery transactions below can reload it.
		AssetEntity pump = new AssetEntity("media:pump", "Pump", project.getRealm());
		try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(project.getRealm())) {
			dao.save(pump);
		}
		SimpleUserInteractionController uic = new SimpleUserInteractionController();
		uic.init();
		uic.selectProject(project);
		// Selects the pump with an empty list as the second argument, making it the asset whose
		// image gallery names() reads below.
		uic.selectAsset(pump, Collections.emptyList());
		MediaGalleryController controller = new MediaGalleryController(uic, bus);

		// the first upload creates the gallery, the second adds to it (AbstractMediaWidget.onUploadSuccess)
		MediaGalleryEntity gallery;
		try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(project.getRealm())) {
			// The gallery is created and the first image is attached in one transaction on the
			// reloaded asset. The gallery returned from the lambda is kept for the second upload.
			gallery = dao.getInTransaction(em -> {
				AbstractWithGalleriesEntity asset = dao.reload(pump);
				MediaGalleryEntity images = new MediaGalleryEntity(MediaGalleryType.IMAGE, "images", "asset images");
				asset.addGalery(images);
				images.addMedia(image("red.png"));
				return images;
			});
			MediaGalleryEntity created = gallery;
			// The second image goes in through a separate transaction on the reloaded gallery, so
			// the gallery now exists and is added to rather than created.
			dao.getInTransaction(em -> dao.reload(created).addMedia(image("blue.png")));
		}
		uic.refreshCurrentAsset();
		// Items come back in the order they were added, red first.
		assertThat(names(controller)).containsExactly("red.png", "blue.png");

		MediaGalleryEntity images = controller.getAssetGalleriesForType(MediaGalleryType.IMAGE).orElseThrow().get(0);
		// Index 1 is blue.png, as the order just asserted shows.
		GalleryItemEntity blue = images.getItems().get(1);
		// Moving blue to position 0 puts it ahead of red, so after the refresh the order is blue,
		// then red.
		controller.moveItems(images, Collections.singleton(blue), 0);
		uic.refreshCurrentAsset();
		assertThat(names(controller)).containsExactly("blue.png", "red.png");

		// The gallery is fetched again after the refresh instead of reusing the earlier object, so
		// index 1 now refers to red.png.
		images = controller.getAssetGalleriesForType(MediaGalleryType.IMAGE).orElseThrow().get(0);
		GalleryItemEntity red = images.getItems().get(1);
		posted.clear();
		// Removing red must leave only blue and post at least one MediaGalleryUpdateEvent on the
		// stub bus.
		controller.removeItems(images, Collections.singleton(red));
		uic.refreshCurrentAsset();
		assertThat(names(controller)).containsExactly("blue.png");
		assertThat(posted).hasAtLeastOneElementOfType(MediaGalleryUpdateEvent.class);
	}

	private static BinaryValueEntity image(String name) {
		// The content bytes and type are arbitrary; only the name is checked in this test.
		return new BinaryValueEntity(new byte[] { 1, 2, 3 }, "image/jpeg").setName(name);
	}

	private static List<String> names(MediaGalleryController controller) {
		// Reads the first image gallery of the current asset and maps each item to its stored
		// name. It throws if there is no image gallery, or if the gallery list is empty.
		return controller.getAssetGalleriesForType(MediaGalleryType.IMAGE).orElseThrow().get(0).getItems().stream()
				.map(item -> item.getValue().getName()).collect(Collectors.toList());
	}
}
