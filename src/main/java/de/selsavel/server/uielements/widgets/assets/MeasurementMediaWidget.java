/*
 * Displays the media galleries of the user's current recording instead of an asset, always with
 * image, memo and voice memo tabs. The constructor builds its own configuration and hands it to
 * configure. The widget also reloads when the current recording changes.
 */
package de.selsavel.server.uielements.widgets.assets;

import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.MediaGalleryType;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

public class MeasurementMediaWidget extends AbstractMediaWidget {
	private static final long serialVersionUID = -2463822982007003452L;

	/**
	 * For placement in the UI configuration, whose configuration then names the gallery keys.
	 */
	public MeasurementMediaWidget(final AbstractPerspective parent, final UserInteractionController diagController) {
		// With an empty key map, the gallery keys come from the UI configuration, as the
		// constructor's comment says.
		this(parent, diagController, Collections.emptyMap());
	}

	public MeasurementMediaWidget(final AbstractPerspective parent,
			final UserInteractionController diagController,
			final Map<MediaGalleryType, String> uniqueGalleryKeys) {
		super(parent, diagController);

		// Builds the configuration in code with the given keys and voice memos switched on, so
		// callers do not need a configuration file.
		final AbstractMediaWidget.Configuration config = new AbstractMediaWidget.Configuration();
		config.uniqueGalleryKeys = uniqueGalleryKeys;
		config.showVoiceMemos = true;
		configure(config);
	}

	@Override
	public void addTabsToTabSheet() {
		// All three tabs are added on every build, whatever the voice memo flag says.
		buildImageGalleryTab();
		buildTextNotesTab();
		buildVoiceMemoTab();
	}

	@Override
	Optional<AbstractWithGalleriesEntity> getEntity() {
		final Optional<RecordingMetaDataEntity> rec = uiController
				.getCurrentUserRecording();

		if (rec.isPresent()) {
			// The recording entity is upcast so the base class can read its galleries; with no
			// current recording the result is empty.
			return Optional.of((AbstractWithGalleriesEntity) rec.get());
		}
		return Optional.empty();
	}

	@Override
	UserInteractionController.InteractionControlMessage[] getUpdateEvents() {
		// CurrentRecordingChanged is listened to in addition to the asset events, because the
		// displayed galleries belong to the recording.
		return new UserInteractionController.InteractionControlMessage[] {
				UserInteractionController.InteractionControlMessage.CurrentAssetChanged,
				UserInteractionController.InteractionControlMessage.CurrentAssetRefreshed,
				UserInteractionController.InteractionControlMessage.CurrentRecordingChanged };
	}

	@Override
	Map<MediaGalleryType, String> getUniqueGalleryKeys() {
		return config.uniqueGalleryKeys;
	}
}
