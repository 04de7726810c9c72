/*
 * Displays the media galleries of the selected asset in tabs: images, text memos and, when the
 * configuration allows, voice memos. getEntity decides which entity owns the galleries. For a
 * Characteristic or MeasurementChannel asset it asks CharacteristicsService for the parent
 * measurement location; for any other asset it uses the asset itself. The memo tab links a header
 * drop-down menu to a single-selection grid: the grid's selection enables edit and delete and
 * records selectedNoteIndex. Add and edit open modal windows, while delete removes the selected
 * items through mediaController and then refreshes the current asset.
 */
package de.selsavel.server.uielements.widgets.assets;

import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.services.CharacteristicsService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.MediaGalleryType;

import java.util.Map;
import java.util.Optional;

import org.bouncycastle.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new widget for every lookup, so each perspective holds its
 * own grid and menu state.
 */
@SuppressWarnings("rawtypes")
@Component("mayoAssetMediaWidget")
@Scope("prototype")
public class MayoAssetMediaWidget extends AbstractMediaWidget {
	private static final long serialVersionUID = 6538324695553740889L;
	private static final Logger logger = LoggerFactory.getLogger(MayoAssetMediaWidget.class);

	public MayoAssetMediaWidget(final AbstractPerspective parent,
                                final UserInteractionController diagController) {
		// Supplies the localized caption key and a borderless maximize button to the shared media
		// widget base.
		super(parent, diagController, "widget.caption.assetmedia", AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	public void addTabsToTabSheet() {
		// Tabs are added in this order, so images come first, memos second, and the optional voice
		// memo tab last.
		buildImageGalleryTab();
		buildTextNotesTab();
		if (config.showVoiceMemos) {
			buildVoiceMemoTab();
		}
	}

	@Override
	protected Optional<AbstractWithGalleriesEntity> getEntity() {
		// No selected asset yields an empty Optional, which disables note actions further on.
		final Optional<AssetEntity> optCurrentAsset = uiController.getCurrentAsset();

		// For Characteristics and MeasurementChannels use parent MeasurementLocation though Parameter is explicitly selected:
		if (optCurrentAsset.isPresent() && (optCurrentAsset.get().isA(EntityType.FixedEntityType.Characteristic)
				|| optCurrentAsset.get().isA(EntityType.FixedEntityType.MeasurementChannel))) {

			// The DAO is opened for the current project's realm and closed by try-with-resources
			// once the parent lookup returns. If no parent location is found, the result is empty
			// rather than falling back to the asset.
			try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				CharacteristicsService characteristicsService = EntityServiceFactory.create(CharacteristicsService.class, dao);
				return characteristicsService.getParentMeasurementLocation(uiController.getCurrentProject(), optCurrentAsset.get())
						.map(AbstractWithGalleriesEntity.class::cast);
			}
		}
		return optCurrentAsset.map(AbstractWithGalleriesEntity.class::cast);
	}

	@Override
	protected TabSheet.Tab buildTextNotesTab() {
		final VerticalLayout verticalLayout = new VerticalLayout();
		verticalLayout.setSizeFull();
		verticalLayout.setMargin(false);
		verticalLayout.setSpacing(false);

		final HorizontalLayout headerLayout = new HorizontalLayout();
		headerLayout.setSpacing(false);
		headerLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
		headerLayout.setHeight(40f, Sizeable.Unit.PIXELS);

		final Label l = new Label(" Memos");
		headerLayout.addComponent(l);
		headerLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
		// Expanding the label takes up the free header width, which pushes the menu bar to the
		// right edge.
		headerLayout.addComponentsAndExpand(l);
		headerLayout.addStyleName("v-sono-notesheader");

		final MenuBar menuBar = new MenuBar();
		menuBar.addStyleNames("borderless");
		menuBar.setId("notecontextmenu");

		// This top-level item has only an icon and a null command, so clicking it just opens its
		// sub-items.
		notesDropDownMenu = menuBar.addItem("", VaadinIcons.ELLIPSIS_DOTS_V, null);
		notesDropDownMenu.setStyleName("contextMenu");
		notesDropDownMenu.addItem(text("media.notes.add"), VaadinIcons.PLUS, c -> {
			// The entity is checked again at click time because the selected asset may have
			// changed since the tab was built.
			if (getEntity().isPresent()) {
				UI.getCurrent().addWindow(buildNoteAddWindow());
			} else {
				Notification.show("No asset selected", Notification.Type.ERROR_MESSAGE);
			}
		});

		final MenuBar.MenuItem menuEditItem = notesDropDownMenu.addItem(text("media.notes.edit"), VaadinIcons.EDIT,
				c -> {
					// The grid uses single selection, so the first selected item is the only one.
					final Optional<GalleryItemEntity> note = notesGrid.getSelectedItems().stream().findFirst();
					note.ifPresent(galleryItemEntity -> UI.getCurrent().addWindow(buildEditNoteWindow(galleryItemEntity)));
				});
		// Edit and delete start disabled; only the grid's selection listener turns them on.
		menuEditItem.setEnabled(false);

		final MenuBar.MenuItem menuDeleteItem = notesDropDownMenu.addItem(text("media.notes.delete"), VaadinIcons.TRASH,
				c -> {
					if (!notesGrid.getSelectedItems().isEmpty()) {
						// Deletion needs the TEXT gallery of the current entity; if there is none,
						// the click does nothing.
						final Optional<MediaGalleryEntity> notesGallery = getMediaGallery(MediaGalleryType.TEXT);
						if (notesGallery.isPresent()) {
							final MediaGalleryEntity currentGallery = mediaController
									.removeItems(notesGallery.get(), notesGrid.getSelectedItems());
							mediaController.galleryChanged(Optional.of(currentGallery));
							// The index of the deleted note is no longer valid, so the selection
							// index returns to 0 before the asset refresh reloads the memos.
							selectedNoteIndex = 0;
							uiController.refreshCurrentAsset();
						}
					}
				});
		menuDeleteItem.setEnabled(false);

		// This enabled state is computed once, when the tab is built.
		notesDropDownMenu.setEnabled(getEntity().isPresent());

		headerLayout.addComponent(menuBar);

		verticalLayout.addComponent(headerLayout);

		notesGrid = new Grid();
		notesGrid.setId("notegrid");
		notesGrid.setSizeFull();
		// Each row decodes the item's block values as UTF-8. If the bytes are invalid, the user is
		// warned, the error is logged and the cell shows an empty string instead of failing the
		// whole grid.
		notesGrid.addColumn(item -> {
			try {
				return Strings
						.fromUTF8ByteArray(item.getValue().getBlockValues());
			} catch (final IllegalArgumentException e) {
				Notify.warn(text("media.notes.invalid.caption"),
						text("media.notes.invalid.description"));
				logger.warn("Note does not comply with utf-8", e);
				return "";
			}
		}).setCaption("Memos");
		notesGrid.setHeaderVisible(false);
		notesGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
		notesGrid.addSelectionListener(e -> {
			// only activate edit menu, if there are selected items
			menuDeleteItem.setEnabled(!e.getAllSelectedItems().isEmpty());
			menuEditItem.setEnabled(!e.getAllSelectedItems().isEmpty());
			// update selected index
			final Optional<GalleryItemEntity> oitem = e.getFirstSelectedItem();
			// Stores the entity's own gallery index, not the grid row. On deselection no item is
			// present, so the previous index stays.
			oitem.ifPresent(galleryItemEntity -> selectedNoteIndex = galleryItemEntity.getIndex());
		});
		verticalLayout.addComponent(notesGrid);
		verticalLayout.addStyleName("selsavel-perspective");
		verticalLayout.setExpandRatio(notesGrid, 1.0f);
		// The tab has an empty caption and is shown only by its file icon.
		notesTab = tabSheet.addTab(verticalLayout, "", VaadinIcons.FILE_TEXT);
		notesTab.setId("notestab");
		return notesTab;
	}

	/**
	 * Builds a modal 400 by 400 pixel editor prefilled with the note's decoded text; saving passes
	 * the trimmed text to editNote.
	 */
	private Window buildEditNoteWindow(final GalleryItemEntity noteItem) {
		final Window w = new Window(text("media.notes.edit.caption"));
		w.setModal(true);
		w.setIcon(VaadinIcons.EDIT);
		w.setHeight(400f, Sizeable.Unit.PIXELS);
		w.setWidth(400f, Sizeable.Unit.PIXELS);
		w.setId("editnotewindow");

		final VerticalLayout rootLayout = new VerticalLayout();
		rootLayout.setSizeFull();
		final TextArea textArea = new TextArea();
		textArea.setWordWrap(true);
		textArea.setSizeFull();
		textArea.setId("notetextarea");
		textArea.setValue(Strings.fromUTF8ByteArray(noteItem.getValue().getBlockValues()));

		final HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setHeight(30f, Sizeable.Unit.PIXELS);
		buttonLayout.setWidth(100f, Sizeable.Unit.PERCENTAGE);
		final Button btnEditMemo = new Button(text("media.notes.edit"));
		btnEditMemo
				.addClickListener(c -> {
					final String text = textArea.getValue();
					// Text that is empty or only whitespace after trimming is rejected: the window
					// stays open and a hint label is added under the buttons.
					if (!text.trim().isEmpty()) {
						editNote(noteItem, text.trim());
						textArea.clear();
						w.close();
					} else {
						final Label emptyNoteHint = new Label(
								text("media.notes.add.empty_note"));
						emptyNoteHint.setId("emptynotehint");
						rootLayout.addComponent(emptyNoteHint);
					}
				});
		btnEditMemo.setSizeFull();
		btnEditMemo.setId("editnotebutton");
		final Button btnCancel = new Button(text("media.notes.cancel"));
		btnCancel.addClickListener(c -> {
			textArea.clear();
			w.close();
		});
		btnCancel.setSizeFull();
		buttonLayout.addComponents(btnEditMemo, btnCancel);

		rootLayout.addComponents(textArea, buttonLayout);
		rootLayout.setExpandRatio(textArea, 1.0f);
		w.setContent(rootLayout);
		return w;
	}

	@Override
	UserInteractionController.InteractionControlMessage[] getUpdateEvents() {
		return new UserInteractionController.InteractionControlMessage[] {
				UserInteractionController.InteractionControlMessage.CurrentAssetChanged,
				UserInteractionController.InteractionControlMessage.CurrentAssetRefreshed
		};
	}

	@Override
	Map<MediaGalleryType, String> getUniqueGalleryKeys() {
		return config.uniqueGalleryKeys;
	}

	protected String getHelpTooltip() {
		// The cast to Object passes null as a single format argument instead of a null varargs
		// array.
		return Localizer.text("monitoring.assetMedia.infoPopup.text", (Object) null);
	}
}
