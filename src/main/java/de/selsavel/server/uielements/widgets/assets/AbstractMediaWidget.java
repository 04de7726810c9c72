/*
 * Shows the image, text-note and voice-memo galleries of an entity that a subclass supplies
 * through getEntity, with getUniqueGalleryKeys naming the gallery for each media type. configure
 * must run before initGUI, because initGUI reads the configuration's default tab. initGUI builds
 * the tab sheet, lets the subclass add tabs through the build*Tab methods, and then hooks update
 * events, bus events and browser resizes. Those hooks lead to updateAsset or
 * refreshWidgetElements, which re-read the galleries and refill the notes grid, the image viewer
 * and the voice memo tab. Every write reloads the entity inside a MediaGalleryEntityDao
 * transaction, then calls mediaController.galleryChanged and uiController.refreshCurrentAsset.
 */
package de.selsavel.server.uielements.widgets.assets;

import com.vaadin.data.provider.DataProvider;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.ThemeResource;
import com.vaadin.shared.Registration;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;
import com.vaadin.ui.Window;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.MediaGalleryEntityDao;
import de.selsavel.server.data.mass.jpa.entities.AbstractWithGalleriesEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.types.MediaGalleryController;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.MediaGallerySelectionEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.uielements.SimpleUpload;
import de.selsavel.server.uielements.dialogs.AudioSourceDialog;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.type.MediaGalleryType;
import de.selsavel.zipimport.MediaMetaKey;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bouncycastle.util.Strings;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tepi.imageviewer.ImageViewer;
import org.vaadin.viritin.layouts.MHorizontalLayout;

import tools.DateTools;
import tools.MimeTypes;
import tools.UiTools;

/**
 * Typed on its own nested Configuration, so configure and getConfigurationClass work with that
 * class.
 */
public abstract class AbstractMediaWidget extends AbstractView<AbstractMediaWidget.Configuration> {

  private static final long serialVersionUID = -8093197019110317430L;

  private static final Logger logger = LoggerFactory.getLogger(AbstractMediaWidget.class);

  /**
   * Removes, moves and announces gallery changes; both constructors build it from the uiController
   * that the superclass set.
   */
  protected final MediaGalleryController mediaController;

  /**
   * Handle returned by the bus registration in initGUI; detach uses it to unregister.
   */
  private UUID uuidBusListener;
  
  /**
   * Assigned by configure; read by initGUI for the first tab and by refreshVoiceMemos for the
   * voice memo switch.
   */
  protected Configuration config;

  private VerticalLayout mainVerticalLayout;
  
  
  // Upload window
  private final Window uploadWindow = SimpleUpload.createWindow("   "+translator.text("upload.image"));

  // Tabsheet attributes
  protected TabSheet tabSheet;
  
  /**
   * Null until buildImageGalleryTab runs; updateAsset refreshes images only when this is set.
   */
  private TabSheet.Tab imageTab;
  
  // Image gallery attributes
  private ImageViewer imageViewer;
  /**
   * Shows "position/count" for the centred image, or "0/0" for a placeholder slot.
   */
  private Label imageIndex;
  private Label imageName;
  private Label imageDate;
  /**
   * Maps a viewer slot position to {file name, creation date string}; placeholder slots map to two
   * empty strings.
   */
  private HashMap<Integer, String[]> imageNameMap;
  /**
   * Maps a viewer slot position to its gallery item; placeholder slots map to null.
   */
  private HashMap<Integer, GalleryItemEntity> imageItemMap;
  private GalleryItemEntity currentImage = null;
  /**
   * Number of real images; any slot at or above this position is a placeholder.
   */
  private int trueImageCount = 0;
  protected MenuBar imageGalleryDropDownMenu;
  private MenuBar.MenuItem uploadItem;
  private MenuBar.MenuItem favItem;
  private MenuBar.MenuItem deleteItem;

  // Memo list and edit elements
  protected TabSheet.Tab notesTab;
  /**
   * Lists the items of the TEXT gallery that have a value; its selection drives the editor below
   * it.
   */
  protected Grid<GalleryItemEntity> notesGrid;
  protected VerticalLayout editNoteLayout;
  protected VerticalSplitPanel noteSplitPanel;
  protected TextArea editNotesTextArea;
  /**
   * Position in refreshNotes' filtered item list to reselect after a refresh; set on selection,
   * set to the last item after an add, and reset to 0 after a delete.
   */
  protected int selectedNoteIndex = 0;
  /**
   * Enabled only while getEntity returns a value; refreshNotes re-checks this each time it runs.
   */
  protected MenuBar.MenuItem notesDropDownMenu;

  //VoiceMemo
  protected TabSheet.Tab voiceMemoTab;
  /**
   * Replaced by a fresh dialog every time refreshVoiceMemos runs, so its main component identifies
   * the current voice memo tab.
   */
  protected AudioSourceDialog audioSourceDialog;

  /**
   * Stays null when initGUI finds no UI; detach removes the listener only when this is set.
   */
  private Registration resizeListenerRegistration;

  public AbstractMediaWidget(final AbstractPerspective parent, final UserInteractionController uiController) {
    super(parent, uiController);
    // this.uiController is already set by the superclass constructor, so it can be passed on here.
    this.mediaController = new MediaGalleryController(this.uiController, parent.getSelsavelUI());
  }

  public AbstractMediaWidget(final AbstractPerspective parent, final UserInteractionController uiController,
    final String title, final AbstractUIElement.MaximizeButton btn) {
    super(parent, uiController, title, btn);
    this.mediaController = new MediaGalleryController(this.uiController, parent.getSelsavelUI());
  }

  /**
   * Builds the widget; configure must have run first and the subclass's getters must work, since
   * the calls below use config and getEntity.
   */
  protected void initGUI() {
    this.mainVerticalLayout = new VerticalLayout();
    // The maps must exist before the tabs and the first updateAsset fill them.
    this.imageNameMap = new HashMap<>();
    this.imageItemMap = new HashMap<>();
    tabSheet = buildTabSheet();
    // Subclass hook; each build*Tab method it calls stores its tab, and updateAsset checks those
    // fields.
    addTabsToTabSheet();
    tabSheet.setSelectedTab(config.defaultTabIndex);
    mainVerticalLayout.addStyleName("selsavel-perspective");
    mainVerticalLayout.setVisible(false);
      setContent(tabSheet);
    setSizeFull();
    try {
      // getUI() is null while the component is not attached, so the resulting NullPointerException
      // is caught and resizes are not tracked.
      Page page = getUI().getPage();
          resizeListenerRegistration = page.addBrowserWindowResizeListener((listener) -> refreshWidgetElements());
    } catch (NullPointerException e) {
      logger.info("Couldn't find a UI. Window resize listener not added.");
    }
    // Each message listed by the subclass triggers a full updateAsset.
    Arrays.stream(getUpdateEvents()).forEach(msg -> addUiControllerListener(msg, this::updateAsset));
    // First fill of every tab, with no triggering message.
    this.updateAsset(null);
    uuidBusListener = getSelsavelUI().register(this::onBusEvent);
  }

  /**
   * Runs on every browser resize and rebuilds all three media views.
   */
  protected void refreshWidgetElements() {
    this.refreshImageViewer();
    this.refreshNotes();
    // Passes the current tab position so the rebuilt voice memo tab can restore the user's tab
    // selection.
    this.refreshVoiceMemos(tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab())));
  }

  /**
   * Empty when no key is configured for the type; when the entity has no gallery under that key,
   * Optional.map also yields empty because the mapper returns null.
   */
  protected Optional<MediaGalleryEntity> getMediaGallery(MediaGalleryType type) {
    if (!getUniqueGalleryKeys().containsKey(type)) {
      return Optional.empty();
    }
    return getEntity().map(
      entity -> entity.getMediaGallery(getUniqueGalleryKeys().get(type)));
  }

  /**
   * Entity whose galleries are shown; when it is empty, the menus are disabled and the grid and
   * viewer show nothing.
   */
  abstract Optional<AbstractWithGalleriesEntity> getEntity();

  /**
   * Messages whose arrival makes initGUI's listeners call updateAsset.
   */
  abstract UserInteractionController.InteractionControlMessage[] getUpdateEvents();

  /**
   * Gallery key per media type; a type without a key has no gallery here.
   */
  abstract Map<MediaGalleryType, String> getUniqueGalleryKeys();
  
  /**
   * Called once by initGUI after tabSheet exists and before the default tab is selected.
   */
  public abstract void addTabsToTabSheet();
  
  private TabSheet buildTabSheet() {
    TabSheet tabSheet = new TabSheet ();
    tabSheet.setId("mediatabsheet");
    tabSheet.addStyleNames("equal-width-tabs", "v-tabsheet-toolcontrol");
    tabSheet.setSizeFull();
    return tabSheet;
  }
  
  /**
   * The dialog is bound to one gallery snapshot, so its tab is removed and a new one appended; the
   * voice memo tab therefore ends up last, and tabIndex restores the previous selection.
   */
  protected void refreshVoiceMemos(int tabIndex) {
    if (config.showVoiceMemos) {
      tabSheet.removeTab(tabSheet.getTab(this.audioSourceDialog.getMainComponent()));
      this.audioSourceDialog = new AudioSourceDialog(this.getParentPerspective(), mediaController, getMediaGallery(MediaGalleryType.AUDIO));
      TabSheet.Tab voicememotab = tabSheet.addTab(this.audioSourceDialog.getMainComponent(), "", VaadinIcons.MICROPHONE);
      voicememotab.setId("voicememotab");
      tabSheet.setSelectedTab(tabIndex);
    }
  }
  
  /**
   * Adds the voice memo tab without checking config.showVoiceMemos, and keeps the dialog so
   * refreshVoiceMemos can find and replace its tab.
   */
  protected TabSheet.Tab buildVoiceMemoTab() {
    this.audioSourceDialog =  new AudioSourceDialog(this.getParentPerspective(),
            this.mediaController, getMediaGallery(MediaGalleryType.AUDIO));
    Component voiceMemoLayout = this.audioSourceDialog.getMainComponent();
    voiceMemoLayout.setSizeFull();
    voiceMemoTab = tabSheet.addTab(voiceMemoLayout, "", VaadinIcons.MICROPHONE);
    voiceMemoTab.setId("voicememotab");
    return voiceMemoTab;
  }

  /**
   * Builds a header with a context menu, and a split panel with the note list above and the note
   * editor below.
   */
  protected TabSheet.Tab buildTextNotesTab() {
    final VerticalLayout verticalLayout = new VerticalLayout();
    verticalLayout.setSizeFull();
    verticalLayout.setMargin(false);
    verticalLayout.setSpacing(false);
    final HorizontalLayout headerLayout = new HorizontalLayout();
    headerLayout.setSpacing(false);
    headerLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
    headerLayout.setHeight(40, Sizeable.Unit.PIXELS);
    final Label l = new Label(" Memos");
    headerLayout.addComponent(l);
    headerLayout.setDefaultComponentAlignment(Alignment.MIDDLE_LEFT);
    headerLayout.addComponentsAndExpand(l);
    headerLayout.addStyleName("v-sono-notesheader");
    final MenuBar menuBar = new MenuBar();
    menuBar.addStyleNames("borderless");
    menuBar.setId("notecontextmenu");

    // 'Create note' button
    notesDropDownMenu = menuBar.addItem("", VaadinIcons.ELLIPSIS_DOTS_V, null);
    notesDropDownMenu.setStyleName("contextMenu");
    // The add dialog opens only when an entity is present; otherwise an error notification is
    // shown.
    notesDropDownMenu.addItem(
      text("media.notes.add"), VaadinIcons.PLUS, c -> {

        if (getEntity().isPresent()) {
          UI.getCurrent().addWindow(buildNoteAddWindow());
        } else {
          Notification.show("No asset selected", Notification.Type.ERROR_MESSAGE);
        }
      });

    // Deletes the selected notes through mediaController, then resets selectedNoteIndex so the
    // next refresh selects the first note.
    MenuBar.MenuItem menuDeleteItem = notesDropDownMenu.addItem(
      text("media.notes.delete"), VaadinIcons.TRASH, c -> {

        if (!notesGrid.getSelectedItems().isEmpty()) {
          final Optional<MediaGalleryEntity> notesGallery = getMediaGallery(MediaGalleryType.TEXT);
          if (notesGallery.isPresent()) {
            final MediaGalleryEntity currentGallery = mediaController.removeItems(notesGallery.get(), notesGrid.getSelectedItems());
            mediaController.galleryChanged(Optional.of(currentGallery));
            selectedNoteIndex = 0;
            uiController.refreshCurrentAsset();
            editNotesTextArea.clear();
          }
        }
      });
    // Disabled until the grid's selection listener sees a selection.
    menuDeleteItem.setEnabled(false);
    
    notesDropDownMenu.setEnabled(getEntity().isPresent());

    headerLayout.addComponent(menuBar);
    verticalLayout.addComponent(headerLayout);
    this.noteSplitPanel = new VerticalSplitPanel();
    this.noteSplitPanel.setSizeFull();

    // Notes list
    notesGrid = new Grid ();
    notesGrid.setId("notegrid");
    notesGrid.setSizeFull();
    notesGrid.setHeaderVisible(false);
    notesGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
    // Shows each note's bytes decoded as UTF-8; undecodable bytes produce a warning and an empty
    // cell instead of an exception.
    notesGrid.addColumn(item -> {

        try {
          return Strings.fromUTF8ByteArray(item.getValue().getBlockValues());
        } catch (IllegalArgumentException e) {
          Notify.warn(text("media.notes.invalid.caption"), text("media.notes.invalid.description"));
          logger.warn("Note does not comply with utf-8", e);
        }
        return "";
      })
      .setCaption("Memos");
    // Keeps the delete item and the editor in step with the selection; an empty selection clears
    // and disables the editor.
    notesGrid.addSelectionListener(e -> {
      menuDeleteItem.setEnabled(!e.getAllSelectedItems().isEmpty());
      final Optional<GalleryItemEntity> oitem = e.getFirstSelectedItem();
      if (oitem.isPresent()) {
        oitem.ifPresent(galleryItemEntity -> selectedNoteIndex = galleryItemEntity.getIndex());
        // Programmatic setValue is not user-originated, so the editor's listener does not save the
        // text back.
        editNotesTextArea.setValue(Strings.fromUTF8ByteArray(oitem.get().getValue().getBlockValues()));
        selectedNoteIndex = oitem.get().getIndex();
        editNotesTextArea.setEnabled(true);
      }
      if (e.getAllSelectedItems().isEmpty()) {
        this.editNotesTextArea.clear();
        this.editNotesTextArea.setEnabled(false);
      }
    });
    noteSplitPanel.setFirstComponent(notesGrid);
    final Label captionAction = new Label(text("media.notes.edit"));
    captionAction.addStyleName("selsavel-perspective");

    // Editor for selected note
    editNotesTextArea = new TextArea();
    editNotesTextArea.setId("notetextarea");
    editNotesTextArea.setWidth(100, Sizeable.Unit.PERCENTAGE);
    editNotesTextArea.setHeight(99, Sizeable.Unit.PERCENTAGE);
    editNotesTextArea.setReadOnly(false);
    editNotesTextArea.setWordWrap(true);
    editNotesTextArea.setEnabled(false);
    editNotesTextArea.setStyleName("no-margin");
    // Only user edits are saved, and each such change is written at once through editNote on the
    // selected note.
    editNotesTextArea.addValueChangeListener(event -> {
      if (event.isUserOriginated()) {
        final Optional<GalleryItemEntity> optGallery = notesGrid.getSelectedItems().stream().findFirst();
        optGallery.ifPresent(galleryItemEntity -> editNote(galleryItemEntity, event.getValue()));
      }
    });
    editNoteLayout = new VerticalLayout(captionAction, editNotesTextArea);
    editNoteLayout.setComponentAlignment(captionAction, Alignment.MIDDLE_LEFT);
    editNoteLayout.setComponentAlignment(editNotesTextArea, Alignment.MIDDLE_RIGHT);
    editNoteLayout.setExpandRatio(editNotesTextArea, 1);
    editNoteLayout.setMargin(false);
    editNoteLayout.setSpacing(false);
    editNoteLayout.setSizeFull();
    noteSplitPanel.setSecondComponent(editNoteLayout);
    verticalLayout.addComponent(noteSplitPanel);
    verticalLayout.setExpandRatio(noteSplitPanel, 1.0f);
    verticalLayout.addStyleName("selsavel-perspective");
    this.notesTab = tabSheet.addTab(verticalLayout, "", VaadinIcons.FILE_TEXT);
    this.notesTab.setId("notestab");
    return this.notesTab;
  }

  //Handle change event of noteArea and updates the specific item int the gallery:
  protected void editNote(GalleryItemEntity noteEntity, String newNote) {
    // The DAO is scoped to the current project's realm and closed by try-with-resources after the
    // write.
    try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
      // Builds a new value that replaces the old one; its name is the text's hashCode, e.g. "abc"
      // gives "96354".
      final BinaryValueEntity value = new BinaryValueEntity(Strings.toUTF8ByteArray(newNote), "text/plain");
      value.setName(String.valueOf(newNote.hashCode()));
      dao.inTransaction(em -> {
          // Reloads inside the transaction so the change is made on an entity this DAO tracks.
          final GalleryItemEntity reloadedEntity = dao.reload(noteEntity);
          reloadedEntity.setValue(value);
        });
      // Re-reads the grid, which reselects the note at selectedNoteIndex.
      refreshNotes();
    }
  }

  // Erzeugt Fenster zum hinzufügen einer neuen Notiz.
  protected Window buildNoteAddWindow() {
    final Window w = new Window(text("media.notes.add.caption"));
    w.setModal(true);
    w.setIcon(VaadinIcons.PLUS);
    w.setHeight(400, Sizeable.Unit.PIXELS);
    w.setWidth(400, Sizeable.Unit.PIXELS);
    w.setId("notedialogwindow");
    final VerticalLayout rootLayout = new VerticalLayout();
    rootLayout.setSizeFull();
    final TextArea textArea = new TextArea();
    textArea.setWordWrap(true);
    textArea.setSizeFull();
    textArea.setId("notedialogtextarea");
    final HorizontalLayout buttonLayout = new HorizontalLayout();
    buttonLayout.setHeight(30, Sizeable.Unit.PIXELS);
    buttonLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
    Button btnAddMemo = new Button(text("media.notes.add"));
    btnAddMemo.addClickListener(c -> {

        final String text = textArea.getValue();
        // Blank or whitespace-only text keeps the window open and adds a hint label.
        if (!text.trim().isEmpty()) {
          this.addNoteToGallery(text);
          textArea.clear();
          w.close();
        } else {
          final Label emptyNoteHint = new Label (text("media.notes.add.empty_note"));
          emptyNoteHint.setId("emptynotehint");
          rootLayout.addComponent(emptyNoteHint);
        }
      });
    btnAddMemo.setSizeFull();
    btnAddMemo.setId("addnotebutton");
    Button btnCancel = new Button(text("media.notes.cancel"));
    btnCancel.addClickListener(c -> {

        textArea.clear();
        w.close();
      });
    btnCancel.setSizeFull();
    buttonLayout.addComponents(btnAddMemo, btnCancel);
    rootLayout.addComponents(textArea, buttonLayout);
    rootLayout.setExpandRatio(textArea, 1);
    w.setContent(rootLayout);

    return w;
  }

  //Fügt als neu erzeugte Notiz zur Galerie hinzu und erzeugt die Gallerie, wenn noch nicht vorhanden:
  private void addNoteToGallery(String note) {
    // Without an entity, only the warning is logged, but refreshCurrentAsset still runs at the
    // end.
    if (getEntity().isPresent()) {
      final Optional<MediaGalleryEntity> optionalMediaGalleryEntity = getMediaGallery(MediaGalleryType.TEXT);
      // Named the same way as in editNote, from the text's hashCode.
      final BinaryValueEntity value = new BinaryValueEntity(Strings.toUTF8ByteArray(note), "text/plain");
      value.setName(String.valueOf(note.hashCode()));
      try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
        if (optionalMediaGalleryEntity.isPresent()) {
          MediaGalleryEntity updatedGallery = dao.getInTransaction(em -> {
              final MediaGalleryEntity entity = dao.reload(optionalMediaGalleryEntity.get());
              entity.addMedia(value);
              // Points at the new last item so refreshNotes selects it; e.g. 3 items after the add
              // gives 2.
              selectedNoteIndex = entity.getItems().size() - 1;
              return entity;
            });
          mediaController.galleryChanged(Optional.of(updatedGallery));
        } else {
          final Optional<AbstractWithGalleriesEntity> galleryEntity = getEntity();
          if (galleryEntity.isPresent()) {
            // No TEXT gallery yet: it is created under the configured key, attached to the
            // reloaded entity and given the note, all in one transaction.
            MediaGalleryEntity newGallery = dao.getInTransaction(em -> {
                final AbstractWithGalleriesEntity asset = dao.reload(galleryEntity.get());
                final MediaGalleryEntity textGallery =
                  new MediaGalleryEntity(MediaGalleryType.TEXT, getUniqueGalleryKeys().get(MediaGalleryType.TEXT), "text memos");
                asset.addGalery(textGallery);
                textGallery.addMedia(value);
                selectedNoteIndex = textGallery.getItems().size() - 1;
                return textGallery;
              });
            // A new gallery changes the entity itself, so the recording is refreshed before the
            // gallery change is announced.
            uiController.refreshCurrentRecording();
            mediaController.galleryChanged(Optional.of(newGallery));
          }
        }
      }
    } else {
      logger.warn("No asset selected!");
    }
    uiController.refreshCurrentAsset();
  }

  protected void refreshNotes() {

    // Every UI change here goes through access, so it runs under the session lock whichever thread
    // called this.
    getSelsavelUI().access(() -> notesDropDownMenu.setEnabled(getEntity().isPresent()));

    if (getEntity().isPresent()) {
      try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
        // Single-element array so the lambda passed to access can read a value assigned before it.
        final GalleryItemEntity[] lastSelectedItem = { null };
        final Optional<MediaGalleryEntity> optionalMediaGalleryEntity = getMediaGallery(MediaGalleryType.TEXT);
        if (optionalMediaGalleryEntity.isPresent()) {
          // Reloads to get the current items, and drops any item whose value is null.
          final List<GalleryItemEntity> itemEntityList = dao.reload(optionalMediaGalleryEntity.get()).getItems()
            .stream()
            .filter(item -> item.getValue() != null)
            .collect(Collectors.toList());
          // A stale index selects nothing; e.g. index 2 with only 2 notes leaves the grid
          // unselected.
          if (itemEntityList.size() > this.selectedNoteIndex) {
            lastSelectedItem[0] = itemEntityList.get(this.selectedNoteIndex);
          }
          getSelsavelUI().access(() -> {
              notesGrid.setDataProvider(DataProvider.ofCollection(itemEntityList));
              notesGrid.getDataProvider().refreshAll();
              if (lastSelectedItem[0] != null) {
                // Selecting fires the grid's selection listener, which loads the note into the
                // editor.
                notesGrid.select(lastSelectedItem[0]);
              }
          });
        } else {
          // The entity has no notes gallery, so the grid is emptied and any leftover text is
          // cleared from the editor.
          getSelsavelUI().access(() -> {
              notesGrid.setDataProvider(DataProvider.fromStream(Stream.empty()));
              notesGrid.getDataProvider().refreshAll();
              if (editNotesTextArea != null) {
                editNotesTextArea.clear();
              }
            });
        }
      }
    } else {
      getSelsavelUI().access(() -> {
          notesGrid.setDataProvider(DataProvider.fromStream(Stream.empty()));
          notesGrid.getDataProvider().refreshAll();
      });
    }
  }

  /**
   * Rebuilds the viewer slots from the IMAGE gallery; real images take slots 0..n-1, in gallery
   * order, and both maps are rebuilt to match.
   */
  protected void refreshImageViewer() {
    final List<Resource> imageResources = new ArrayList<>();
    this.imageNameMap.clear();
    this.imageItemMap.clear();
    int index = 0;
    Optional<MediaGalleryEntity> gallery = this.getMediaGallery(MediaGalleryType.IMAGE);
    if (gallery.isPresent()) {
      for (GalleryItemEntity gi : gallery.get().getItems()) {
        final Resource resource = this.convertToUniqueResource(gi.getValue());
        imageResources.add(resource);
        // Get image name and date
        final String[] metaData =
          { gi.getValue().getName(), gi.getValue().getCustomMetaData().get(MediaMetaKey.CreationDate.getKey()) };
        this.imageNameMap.put(index, metaData);
        this.imageItemMap.put(index, gi);
        index++;
      }
    }
    this.trueImageCount = index;
    // Fill remaining slots with empty gallery image resources
    for (int i = imageResources.size(); i < 3; i++) {
      imageResources.add(new ThemeResource("../conimonserver/img/noImageIcon.png"));
      this.imageNameMap.put(i, new String[] { "", "" });
      this.imageItemMap.put(i, null);
    }
    if (!imageResources.isEmpty()) {
      imageViewer.setImages(imageResources);
      // The viewer's listener shifts the reported index by one, so centring on the last slot shows
      // slot 0's data; e.g. 5 images: (4+1)%5 = 0, shown as "1/5".
      imageViewer.setCenterImageIndex(imageNameMap.size() - 1);
      imageViewer.setAnimationEnabled(true);
    } else {
      imageViewer.setImages(createEmptyGalleryImage());
      imageViewer.setCenterImageIndex(0);
      imageViewer.setAnimationEnabled(false);
    }
  }

  /**
   * Gives each resource a random name, so every refresh yields new resources; returns null when
   * the value has no bytes.
   */
  private Resource convertToUniqueResource(final BinaryValueEntity value) {
    if (value.getBlockValues() == null) {
      return null;
    }
    final byte[] content = value.getBlockValues();
    final String name = UUID.randomUUID().toString();
    final String mimeType = MimeTypes.getDefaultExt(value.getMimeType());
    return UiTools.convertToResource(content, name, mimeType);
  }

  /**
   * One side image on each side of the centre image, all at half width, starting with the
   * placeholder image.
   */
  private ImageViewer initImageViewer() {
    ImageViewer viewer = new ImageViewer();
    viewer.setId("controlpanelimageviewer");
    viewer.setSizeFull();
    viewer.setImages(createEmptyGalleryImage());
    viewer.setSideImageRelativeWidth(.5f);
    viewer.setCenterImageRelativeWidth(.5f);
    viewer.setSideImageCount(1);
    viewer.setHiLiteEnabled(false);
    viewer.addListener(e -> {

      if (imageNameMap.containsKey(e.getSelectedImageIndex())) {
        // Reported index plus one, wrapped by the slot count; e.g. 3 slots and index 2 gives
        // (2+1)%3 = 0.
        int realSelectedIndex = (e.getSelectedImageIndex() + 1) % imageNameMap.size();
        final String[] data = imageNameMap.get(realSelectedIndex);
        // Placeholder slots show "0/0" and disable favourite and delete; e.g. 1 real image and
        // slot 1 gives 1 ≥ 1, so "0/0".
        if (realSelectedIndex < trueImageCount) {
          imageIndex.setValue((realSelectedIndex + 1) + "/" + trueImageCount);
          setImageControlsEnabled(true);
        } else {
          imageIndex.setValue("0/0");
          setImageControlsEnabled(false);
        }
        final String name = data[0];
        imageName.setValue(name);
        imageName.setDescription(name);
        final String date = data[1];
        // The stored date string is parsed and reformatted for the client; the raw string is kept
        // as the tooltip.
        imageDate.setValue(DateTools.formatClientShortDateTime(DateTools.stringToDateTime(date)));
        imageDate.setDescription(date);
        // Same slot as realSelectedIndex, so placeholders leave currentImage null;
        // deleteCurrentImage and favCurrentImage act on this item.
        currentImage = imageItemMap.get((e.getSelectedImageIndex() + 1) % imageNameMap.size());
      } else {
        // The reported index is not a known slot, so all labels and the current image are cleared.
        imageIndex.setValue(null);
        imageIndex.setValue("0/0");
        imageName.setValue("");
        imageName.setDescription("");
        imageDate.setValue(null);
        imageDate.setDescription("");
        currentImage = null;
      }
    });
    return viewer;
  }

  private void setImageControlsEnabled(boolean enabled) {
    favItem.setEnabled(enabled);
    deleteItem.setEnabled(enabled);
  }

  /**
   * favItem and deleteItem are assigned here; the viewer's listener created just above toggles
   * them through setImageControlsEnabled.
   */
  protected TabSheet.Tab buildImageGalleryTab() {
    this.imageViewer = initImageViewer();
    this.imageViewer.setAnimationEnabled(false);
    this.imageGalleryDropDownMenu = new MenuBar();
    this.imageGalleryDropDownMenu.setId("imagecontextmenu");
    this.imageGalleryDropDownMenu.addStyleNames("borderless");
    MenuBar.MenuItem menuParent = imageGalleryDropDownMenu.addItem("", VaadinIcons.ELLIPSIS_DOTS_V, null);
    menuParent.setStyleName("contextMenu");
    addUploadMenuItem(menuParent);
    menuParent.addSeparator();
    favItem = menuParent.addItem(
      text("media.images.fav"), VaadinIcons.STAR, selectedItem -> favCurrentImage());
    deleteItem = menuParent.addItem(text("media.images.delete"), VaadinIcons.TRASH, selectedItem -> deleteCurrentImage());

    // The viewer takes all width that the context menu does not use.
    final MHorizontalLayout imageAndDots = new MHorizontalLayout(this.imageViewer, this.imageGalleryDropDownMenu)
      .withExpand(this.imageViewer, 1.0f);
    imageAndDots.setSizeFull();
        
    final VerticalLayout galleryLayout = new VerticalLayout();
    galleryLayout.setSizeFull ();
    galleryLayout.addComponent(imageAndDots);
    galleryLayout.setPrimaryStyleName("selsavel-generic-layout-right");
    final Layout controlButtonLayout = buildImageControlLayout();
    galleryLayout.addComponent (controlButtonLayout);
    galleryLayout.setExpandRatio(imageAndDots, 1.0f);

    imageTab = tabSheet.addTab(galleryLayout, "", VaadinIcons.PICTURE);
    imageTab.setId("imagegallerytab");
    return imageTab;
  }

  /**
   * The index label is fixed at 40px, and the name and date share the rest equally.
   */
  private Layout buildImageControlLayout() {
    this.imageIndex = new Label();
    this.imageIndex.setWidth("40px");
    this.imageIndex.addStyleName("media-image-index");
    this.imageName = new Label();
    this.imageName.setId("image-name");
    this.imageName.setWidth("100%");
    this.imageName.addStyleName("cut-text");
    this.imageDate = new Label();
    this.imageDate.setId("image-date");
    this.imageDate.setWidth("100%");
    this.imageDate.addStyleName("cut-text");

    final HorizontalLayout labels = new HorizontalLayout();
    labels.setWidth("100%");
    labels.addComponents(imageIndex, imageName, imageDate);
    labels.setExpandRatio(imageName, 1.0f);
    labels.setExpandRatio(imageDate, 1.0f);
    return labels;
  }

  private List<Resource> createEmptyGalleryImage() {
    final List<Resource> img = new ArrayList<>();
    img.add(new ThemeResource("../conimonserver/img/noImageIcon.png"));
    return img;
  }

  /**
   * Shows only a generic error; the stream and file name are not used.
   */
  private void uploadFailed(InputStream inputStream, String fileName) {
    Notify.error(text("mediawidget.upload.failed.caption"), text("mediawidget.upload.failed.description"));
  }

  /**
   * Accepts only MIME types starting with "image/", e.g. "image/png" but not "application/pdf",
   * and only when a file name is given.
   */
  private boolean acceptFile(String fileName, String mimeType) {
    return fileName != null && mimeType.startsWith("image/");
  }

  /**
   * The single uploadWindow field is reused; its content is replaced with a new upload component
   * each time this runs.
   */
  private void addUploadMenuItem(final MenuBar.MenuItem menuParent) {
    final FormLayout content = new FormLayout();
    final SimpleUpload uploadButton = new SimpleUpload("fileupload", this::onUploadSuccess, this::acceptFile)
        .setFailedListener(this::uploadFailed);
    content.addComponent(uploadButton);
    uploadWindow.setContent(content);
    uploadWindow.setIcon(VaadinIcons.UPLOAD);
    uploadItem = menuParent.addItem(translator.text("media.images.add"),
            VaadinIcons.UPLOAD, selectedItem -> {

      uploadWindow.center ();
      UI.getCurrent().addWindow(uploadWindow);
    });
    uploadItem.setCheckable(false);
    uploadItem.setStyleName("uploadassetdata-item");
  }

  /**
   * Removes the image chosen in the viewer, then announces the gallery change and refreshes the
   * asset.
   */
  private void deleteCurrentImage() {
    final Optional<MediaGalleryEntity> imageGallery = getMediaGallery(MediaGalleryType.IMAGE);
    if (imageGallery.isPresent()) {
      final MediaGalleryEntity currentGallery = mediaController.removeItems(imageGallery.get(), Collections.singleton(currentImage));
      mediaController.galleryChanged(Optional.of(currentGallery));
      uiController.refreshCurrentAsset ();
    }
  }

  /**
   * Moves the chosen image to position 0, making it the first image in the gallery.
   */
  private void favCurrentImage() {
    final Optional<MediaGalleryEntity> imageGallery = getMediaGallery(MediaGalleryType.IMAGE);
    if (imageGallery.isPresent()) {
      final MediaGalleryEntity currentGallery = mediaController.moveItems(imageGallery.get(), Collections.singleton(currentImage), 0);
      mediaController.galleryChanged(Optional.of(currentGallery));
      uiController.refreshCurrentAsset ();
    }
  }
  
  private void onUploadSuccess(InputStream inputStream, String fileName) {
    // Needs an entity, because the image has to be attached to one of its galleries.
    if (getEntity().isEmpty()) {
      logger.error("no asset selected!");
      return;
    }
    final Optional<MediaGalleryEntity> imageGallery = getMediaGallery(MediaGalleryType.IMAGE);
    try {
      // Reads the whole stream into memory; the upload is always stored with MIME type image/jpeg.
      final byte[] content = Streams.readAll(inputStream);
      final BinaryValueEntity imageEntity = new BinaryValueEntity(content, "image/jpeg")
        .setName(fileName);
      ZonedDateTime now = ZonedDateTime.now();
      // The creation date is the upload time, cut to milliseconds and written in ISO zoned form;
      // mediaExists and the viewer's date label use it.
      imageEntity.putCustomMetaData(MediaMetaKey.CreationDate.getKey(), now.truncatedTo(ChronoUnit.MILLIS).format(
          DateTimeFormatter.ISO_ZONED_DATE_TIME));
      try (MediaGalleryEntityDao dao = new MediaGalleryEntityDao(uiController.getCurrentProject().getRealm())) {
        if (imageGallery.isPresent()) {
          final MediaGalleryEntity gallery = imageGallery.get();
          // Skips the insert when an item with the same name, media id and creation date already
          // exists.
          if (!this.mediaExists(gallery, imageEntity)) {
            logger.debug("create image: {}", imageEntity.getName());
            Stream<GalleryItemEntity> items = gallery.getItems().stream();
            // Next id is one more than the highest stored MediaId, with missing or empty ids
            // counted as 0; e.g. ids 1, 3 and one missing give 4. A non-numeric id makes parseLong
            // throw, and the IOException handler below does not catch that.
            long newID = 1 + items
              .mapToLong(item -> {
                String strVal = item.getValue().getCustomMetaData().get(MediaMetaKey.MediaId.getKey());
                if (strVal == null || strVal.isEmpty()) {
                  return 0;
                }
                return Long.parseLong(strVal);
              })
              .max().orElse(0);
            imageEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), String.valueOf(newID));
            // addMedia's return value becomes the transaction result, which is then announced as
            // the changed gallery.
            MediaGalleryEntity updatedGallery = dao.getInTransaction(em -> dao.reload(gallery).addMedia(imageEntity));
            mediaController.galleryChanged(Optional.of(updatedGallery));
          }
        } else {
          // No IMAGE gallery yet: one is created under the configured key, or "images" when no key
          // is set, and the first image gets media id 1.
          final Optional<AbstractWithGalleriesEntity> entity = getEntity();
          if (entity.isPresent()) {
            MediaGalleryEntity newGallery = dao.getInTransaction(em -> {
                final AbstractWithGalleriesEntity asset = dao.reload(entity.get());
                final MediaGalleryEntity imgGallery = new MediaGalleryEntity(MediaGalleryType.IMAGE,
                  getUniqueGalleryKeys().getOrDefault(MediaGalleryType.IMAGE, "images"), "asset images");
                asset.addGalery(imgGallery);
                imageEntity.putCustomMetaData(MediaMetaKey.MediaId.getKey(), String.valueOf(1));
                imgGallery.addMedia(imageEntity);
                return imgGallery;
              });
            uiController.refreshCurrentRecording();
            mediaController.galleryChanged(Optional.of(newGallery));
          }
        }
      }
    } catch (IOException ioException) {
      // A read failure is only printed; the asset refresh and closing the window below still
      // happen.
      ioException.printStackTrace();
    }
    uiController.refreshCurrentAsset();
    uploadWindow.close();
  }

  /**
   * True when any existing item matches the new value by itemsEqual.
   */
  private boolean mediaExists(MediaGalleryEntity gallery, BinaryValueEntity media) {
    Stream<GalleryItemEntity> items = gallery.getItems().stream();
    return items.anyMatch(item -> itemsEqual(item.getValue(), media));
  }
  
  private boolean itemsEqual(BinaryValueEntity item1, BinaryValueEntity item2) {
    // Null-safe comparisons, so two values that both lack an id or a date count as equal on that
    // field.
    return Objects.equals(item1.getName(), item2.getName()) &&
      Objects.equals(item1.getCustomMetaData().get(MediaMetaKey.MediaId.getKey()),
          item2.getCustomMetaData().get(MediaMetaKey.MediaId.getKey())) &&
      Objects.equals(item1.getCustomMetaData().get(MediaMetaKey.CreationDate.getKey()),
          item2.getCustomMetaData().get(MediaMetaKey.CreationDate.getKey()));
  }

  /**
   * Synchronized because both the update messages and the bus call it.
   */
  protected synchronized void updateAsset(final UserInteractionController.InteractionControlMessage msg) {
    // Captured before any refresh so refreshVoiceMemos can restore the selected tab after
    // replacing its own.
    int tabIndex = tabSheet.getTabPosition(tabSheet.getTab(tabSheet.getSelectedTab()));
    Optional<AssetEntity> currAsset = this.uiController.getCurrentAsset();
    if (currAsset.isPresent()){
      AssetEntity channelAsset = currAsset.get();
      // A measurement channel is replaced by its measurement location when one is found; otherwise
      // the channel itself is used.
      if (channelAsset.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementChannel)) {
        final CustomerProject project = uiController.getCurrentProject();
        ConfigurationDAO dao = new ConfigurationDAO(project.getRealm());
        // Use the measurement location of a channel asset instead of the channel itself
        AssetEntityLinkService service = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
        Optional<AssetEntity> parentMloc = service.getMeasurementLocationForSource(project, channelAsset);
        if (parentMloc.isPresent()) {
          currAsset = parentMloc;
        }
      }
    }
    // Each tab refreshes only if the subclass built it; the galleries themselves come from
    // getEntity, not currAsset.
    if (this.notesTab != null) {
      refreshNotes();
    }
    if (this.voiceMemoTab != null) {
      refreshVoiceMemos(tabIndex);
    }
    if (this.imageTab != null) {
      refreshImageViewer();
      // Uploads and image actions need both a current asset and an entity.
      this.imageGalleryDropDownMenu.setEnabled(currAsset.isPresent() && getEntity().isPresent());
    }
    mainVerticalLayout.setVisible(currAsset.isPresent() && getEntity().isPresent());
    if (!currAsset.isPresent() && getEntity().isPresent()) {
      this.setLabel("Media");
    }
  }

  /**
   * Other bus messages are ignored.
   */
  protected void onBusEvent(final SelsavelServerMessage event) {
    if (event instanceof MediaGallerySelectionEvent) {
      updateAsset(null);
    }
  }

  /**
   * Undoes the bus and resize registrations from initGUI; the null checks cover a widget that was
   * never initialised or had no UI.
   */
  public synchronized void detach() {
    if (uuidBusListener != null) {
      getSelsavelUI().unregister(uuidBusListener);
    }
    if (resizeListenerRegistration != null) {
      resizeListenerRegistration.remove();
    }
    super.detach();
  }

  @Override
  public void configure(final Configuration config) {
    this.config = config;
  }

  public Class<Configuration> getConfigurationClass() {
    return Configuration.class;
  }
    
  /**
   * Wraps the tab sheet's component iterator as an Iterable and maps each component to its tab, in
   * sheet order.
   */
  public List<TabSheet.Tab> getTabs() {
    Iterable<Component> iterable = () -> tabSheet.iterator();
    return StreamSupport.stream(iterable.spliterator(), false)
      .map (c -> tabSheet.getTab (c))
      .collect(Collectors.toList());
  }
    
  /**
   * Settings passed in through configure.
   */
  public static final class Configuration implements ViewConfiguration {

    /**
     * When false, refreshVoiceMemos does nothing; buildVoiceMemoTab ignores this flag.
     */
    public boolean showVoiceMemos = true;
    /**
     * Position of the tab that initGUI selects after the subclass adds its tabs.
     */
    int defaultTabIndex = 0;
    Map<MediaGalleryType, String> uniqueGalleryKeys = Collections.emptyMap();
  }
}
