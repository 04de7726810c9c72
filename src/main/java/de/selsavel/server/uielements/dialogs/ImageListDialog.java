package de.selsavel.server.uielements.dialogs;

import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.dnd.DropEffect;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Window;
import com.vaadin.ui.components.grid.GridDropTarget;
import com.vaadin.ui.components.grid.GridRowDragger;
import com.vaadin.ui.components.grid.SourceDataProviderUpdater;

import de.selsavel.server.data.mass.jpa.entities.GalleryItemEntity;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;
import de.selsavel.server.data.types.MediaGalleryController;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.perspectives.uielements.types.ContextMenuItem;
import de.selsavel.server.tools.Notify;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.dialogs.ConfirmDialog;
import org.vaadin.viritin.layouts.MHorizontalLayout;
import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * Simple dialog to give user a list overview of all saved images.
 */
public class ImageListDialog extends AbstractPerspectiveComponent
    implements SelsavelGridContextMenu {

  /**
   * Wraps a modal window that lists the items of one media gallery and allows deleting, clearing
   * and drag-reordering them. Every change goes through the controller, which returns a new
   * gallery object, and then the grid is reloaded and galleryChanged is broadcast.
   */
  private static final long serialVersionUID = 1501697025479683804L;
  private static final Logger logger = LoggerFactory.getLogger(ImageListDialog.class);

  private Window imageListDialog;

  /** currently selected gallery */
  private MediaGalleryEntity currentGallery;

  /** main gui layout */
  private MVerticalLayout mainLayout;
  /** exit dialog button layout */
  Layout dialogButtonLayout;

  // this is a reference to the data holding-controller
  private MediaGalleryController mediaController;

  // this grid contains the available images
  private Grid<GalleryItemEntity> imageListGrid;

  // the gallery, that is currently selected
  private Optional<MediaGalleryEntity> imageGallery;

  // item deletion command
  Consumer<Object> deleteItemCommand =
      value -> {
        GalleryItemEntity item = (GalleryItemEntity)value;
        // The controller returns the updated gallery. It must replace currentGallery, otherwise
        // later edits would work on the old state.
        currentGallery = mediaController.removeItems(currentGallery, Arrays.asList(item));
        // notify the list gui item
        imageListGrid.setItems(currentGallery.getItems());
        imageListGrid.getDataProvider().refreshAll();

        // notify other components waiting for the gallery to change
        mediaController.galleryChanged(Optional.of(currentGallery));
      };

  public ImageListDialog(
      AbstractPerspective parent,
      MediaGalleryController mediaController,
      Optional<MediaGalleryEntity> gallery) {
    super(parent);
    this.mediaController = mediaController;
    this.imageGallery = gallery;

    // initGUI reads imageGallery, so that field must be assigned before this call.
    initGUI();
  }

  @Override
  protected void initGUI() {
    imageListDialog = new Window("imagedialogwindow.caption");
    imageListDialog.setId("imagelistdialogwindow");
    imageListDialog.setWidth(400, Sizeable.Unit.PIXELS);

    imageListDialog.setModal(true);

    // the grid in which the images are listed
    imageListGrid = createimageListGrid();

    // initialize the layout for the "clear" button
    Layout controlButtonLayout = initImageItemsControlLayout();

    // button to close the dialog
    dialogButtonLayout = initDialogButtonLayout();

    // make sure the current onject list is up-to-date
    if (imageGallery.isPresent()) {
      // Passes notify=false because the gallery came in from the caller, so rebroadcasting it
      // would only echo back to listeners.
      activeGalleryChanged(imageGallery.get(), false);
    }

    mainLayout =
        new MVerticalLayout(imageListGrid, controlButtonLayout, dialogButtonLayout)
            .withExpandRatio(imageListGrid, 1);

    mainLayout.setComponentAlignment(controlButtonLayout, Alignment.MIDDLE_LEFT);
    mainLayout.setComponentAlignment(dialogButtonLayout, Alignment.BOTTOM_RIGHT);

    // add menu for item deletion
    ContextMenuItem deleteItemMenu =
        new ContextMenuItem<>(
            text("media.images.delete"), VaadinIcons.TRASH, deleteItemCommand);
    // ContextMenuItem is used as a raw type here, so deleteItemCommand gets an Object and casts it
    // to GalleryItemEntity.
    addContextMenu(imageListGrid, deleteItemMenu);

    imageListDialog.setContent(mainLayout);
  }

  /**
   * initializes the button for clearing all objects from the list.
   *
   * @return layout containing the clear button
   */
  private Layout initImageItemsControlLayout() {
    // delete all items button
    Button clearItemsButton =
        new Button(text("media.images.delete.all"), VaadinIcons.TRASH);
    clearItemsButton.setId("removeallimageitembutton");

    clearItemsButton.addClickListener(
        e ->
            confirmDialog(
                "imagesourcedialog.delete.all.caption",
                "imagesourcedialog.delete.all.message",
                () -> clearGallery()));
    clearItemsButton.setDescription("imagesourcedialog.delete.all.caption");

    MHorizontalLayout controlButtonLayout =
        new MHorizontalLayout(clearItemsButton).withExpand(clearItemsButton, 1).withFullWidth();

    return controlButtonLayout;
  }

  /**
   * Initialize the button layout within the dialog; containing the exit button.
   *
   * @return - new HorizontalLayout
   */
  private HorizontalLayout initDialogButtonLayout() {
    Button closeButton = new Button();
    closeButton.addStyleName("primary");
    closeButton.setId("cancelbutton");
    closeButton.setCaption(text("imagesourcedialog.window.exit"));
    closeButton.addClickListener(l -> imageListDialog.close());

    HorizontalLayout buttonLayout = new HorizontalLayout(closeButton);
    buttonLayout.setMargin(false);
    return buttonLayout;
  }

  /**
   * Initialize the grid containing all available image objects to choose from.
   *
   * @return grid that can be added to the ui
   */
  private Grid<GalleryItemEntity> createimageListGrid() {
    imageListGrid = new Grid<>();
    imageListGrid.setCaption("imagesourcedialog.grid.caption");

    imageListGrid.setWidth(100, Sizeable.Unit.PERCENTAGE);
    imageListGrid.setId("imagegrid");
    imageListGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
    imageListGrid.setHeaderVisible(false);
    imageListGrid.addColumn(item -> item.getValue().getName());
    imageListGrid.addSelectionListener(gie -> imageItemSelected(gie));

    // make the rows dragable
    GridRowDragger<GalleryItemEntity> gridRowDragger = new GridRowDragger<>(imageListGrid);
    // NOOP on the source side and the target updater below do the reordering through the
    // controller, not by changing the grid's data provider in place.
    gridRowDragger.setSourceDataProviderUpdater(SourceDataProviderUpdater.NOOP);

    gridRowDragger.setTargetDataProviderUpdater(
        (dropEffect, dataProvider, index, items) -> {
          // index is the drop position passed to the controller's moveItems. After the move the
          // grid is reloaded from the returned gallery, so its order matches the stored order.
          currentGallery = mediaController.moveItems(currentGallery, items, index);
          imageListGrid.setItems(currentGallery.getItems());
          imageListGrid.getDataProvider().refreshAll();
          mediaController.galleryChanged(Optional.of(currentGallery));
        });
    // Sorting is turned off so that the displayed order always matches the gallery order that drag
    // and drop changes.
    imageListGrid.getColumns().forEach(col -> col.setSortable(false));
    GridDropTarget<GalleryItemEntity> dropTarget = new GridDropTarget<>(imageListGrid, DropMode.ON_TOP);
    dropTarget.setDropEffect(DropEffect.MOVE);

    // listener in case the delete key is pressed
    imageListGrid.addShortcutListener(
        new ShortcutListener("", ShortcutAction.KeyCode.DELETE, null) {
          private static final long serialVersionUID = -4478084410685119997L;

          @Override
          public void handleAction(Object sender, Object target) {
            if (getKeyCode() == ShortcutAction.KeyCode.DELETE) {
              deleteSelectedItems();
            }
          }
        });

    return imageListGrid;
  }

  /**
   * Make the Dialog appear on-screen.
   *
   * @return - reference to the dialog
   */
  public Window show() {
    parent.getSelsavelUI().addWindow(imageListDialog);
    return imageListDialog;
  }

  public Component getMainComponent() {
    // Removes the close button when the layout is embedded elsewhere instead of shown as a window.
    // This changes mainLayout permanently, so show() afterwards would display it without the close
    // button.
    mainLayout.removeComponent(dialogButtonLayout);
    return mainLayout;
  }

  /**
   * handle the selection of a gallery entry from the drop-down list.
   *
   * @param e - selection change event
   */
  private void gallerySelected(HasValue.ValueChangeEvent<MediaGalleryEntity> e) {
    // Only user changes are handled, so programmatic value changes do not trigger a galleryChanged
    // broadcast.
    if (!e.isUserOriginated()) return;
    activeGalleryChanged(e.getValue(), true);
  }

  /**
   * a new gallery has been selected in the combo box, so the gui needs to be updated accordingly.
   *
   * @param notify -- should the listener above be notified ? false e.g. in case this is called from
   *     there
   */
  private void activeGalleryChanged(MediaGalleryEntity currentGaleryO, boolean notify) {
    // The notification goes out before the null check, so a null gallery is still broadcast as
    // Optional.of(null), which throws.
    if (notify) {
      this.mediaController.galleryChanged(Optional.of(currentGaleryO));
    }

    // With a null gallery the previous gallery and grid contents are kept.
    if (currentGaleryO != null) {
      currentGallery = currentGaleryO;

      imageListGrid.setItems(currentGallery.getItems());
    }
  }

  private void deleteSelectedItems() {
    // Does nothing when there is no selection or when the grid is not backed by a
    // ListDataProvider, for example before any gallery has been loaded.
    if (imageListGrid.getSelectedItems().isEmpty()
        || !(imageListGrid.getDataProvider() instanceof ListDataProvider)) return;
    logger.debug("Delete selected Image...");

    // remove selected objects
    currentGallery = mediaController.removeItems(currentGallery, imageListGrid.getSelectedItems());
    imageListGrid.setItems(currentGallery.getItems());
    imageListGrid.getDataProvider().refreshAll();

    mediaController.galleryChanged(Optional.of(currentGallery));
  }

  private void clearGallery() {
    logger.info("Removing all items from current image gallery.");
    currentGallery = mediaController.clearGallery(currentGallery);

    // update list selection
    imageListGrid.setItems(Collections.emptyList());
    imageListGrid.getDataProvider().refreshAll();

    mediaController.galleryChanged(Optional.of(currentGallery));
  }

  /**
   * When a new entry in the ImageObject list is selected check whether this is a valid image file.
   *
   * @param event
   */
  private void imageItemSelected(SelectionEvent<GalleryItemEntity> event) {
    // Programmatic selection changes, such as those from setItems, are ignored so the error is not
    // shown for them.
    if (!event.isUserOriginated()) return;
    Optional<GalleryItemEntity> itemO = event.getFirstSelectedItem();
    // A null resource means the selected entry cannot be shown as media. The user is warned, but
    // the item stays in the list.
    Resource res = MediaGalleryController.convertToResource(itemO);
    if (res == null) {
      Notify.error(
          text("imagesourcedialog.error.nomedia.caption"),
          text("imagesourcedialog.error.nomedia.description"));
    }
  }

  /**
   * caption and message are localization keys resolved with text(). r runs only when the user
   * confirms.
   */
  private void confirmDialog(String caption, String message, Runnable r) {
    ConfirmDialog.show(
        parent.getSelsavelUI(),
        text(caption),
        text(message),
        text("ok"),
        text("cancel"),
        r);
  }
}
