/*
 * Builds a modal Vaadin window that lists one media gallery's items in a single-select grid, plays
 * the selected item in an audio player, and lets the user reorder items by dragging, delete them,
 * or clear the whole gallery. Each change goes through MediaGalleryController. The gallery it
 * returns replaces currentGalery and reloads the grid, the controller is told that the gallery
 * changed, and the player source is cleared. The constructor runs initGUI, which builds the window
 * and layout that show and getMainComponent later hand out. getMainComponent reuses the same
 * layout without its close button, for embedding elsewhere.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.data.HasValue;
import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.dnd.DropEffect;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Window;
import com.vaadin.ui.components.grid.GridDropTarget;
import com.vaadin.ui.components.grid.GridRowDragger;
import com.vaadin.ui.components.grid.SourceDataProviderUpdater;
import com.vaadin.ui.themes.ValoTheme;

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

public class AudioSourceDialog extends AbstractPerspectiveComponent implements SelsavelGridContextMenu<GalleryItemEntity>{

	
	// ====================================================================
	// Static Attributes
	// ====================================================================
	private static final long serialVersionUID = 8807532215071272271L;
	private static final Logger logger = LoggerFactory.getLogger(AudioSourceDialog.class);	

	// ====================================================================
	// Attributes
	// ====================================================================
	private Window audioSourceDialog;
	
	/**
	 * Gallery whose items the grid shows. It stays null until activeGalleryChanged receives a
	 * non-null gallery, and every controller call replaces it with the entity the controller
	 * returns.
	 */
	private MediaGalleryEntity currentGalery;
	
	private MVerticalLayout mainLayout;
	
	/**
	 * Kept as a field so getMainComponent can detach the close-button row.
	 */
	Layout dialogButtonLayout;
	
    private MediaGalleryController mediaController;
    
    private Grid<GalleryItemEntity> audioSourceGrid;
    
    private Audio player;
    
	// ====================================================================
	// Constructors
	// ====================================================================
    public AudioSourceDialog(AbstractPerspective parent, MediaGalleryController mediaController, Optional<MediaGalleryEntity> gallery) {
        super(parent);
        this.mediaController = mediaController;
        // Must be assigned before initGUI runs, because initGUI reads it. A null Optional, rather
        // than an empty one, would fail at isPresent.
        this.audioGallery = gallery;
        initGUI();
    }
    
    private Optional<MediaGalleryEntity> audioGallery;
    
    @SuppressWarnings("serial")
    protected void initGUI() {
    	
    	audioSourceDialog = new Window("audiodialogwindow.caption"); //$NON-NLS-1$
    	audioSourceDialog.setId("audiodialogwindow");
    	
    	audioSourceDialog.setWidth(400, Sizeable.Unit.PIXELS);

		audioSourceDialog.setModal(true);

		// The grid is created before activeGalleryChanged runs below, because that method calls
		// setItems on it.
		audioSourceGrid = createAudioSourceGrid();
		Layout controlButtonLayout = initAudioItemsControlLayout();
		
		dialogButtonLayout = initDialogButtonLayout();
		
		// Preloads the caller's gallery with notify false, so the controller is not told about a
		// gallery it handed in itself.
		if (audioGallery.isPresent() && audioGallery.isPresent()) {
            activeGalleryChanged(audioGallery.get(), false);
		}
		
		Panel shortcutContext = new Panel();
		shortcutContext.setSizeFull();
		shortcutContext.setStyleName(ValoTheme.PANEL_BORDERLESS);
		
		shortcutContext.setContent(audioSourceGrid);
		// Delete key removes the selected audio items
		shortcutContext.addShortcutListener(new ShortcutListener("", KeyCode.DELETE, null) {
			@Override
			public void handleAction(Object sender, Object target) {
				if (getKeyCode() == KeyCode.DELETE) {
					deleteSelectedItems();
				}
			}
		});

		// An expand ratio of 1 gives the grid panel all the height the two button rows leave over.
		mainLayout = new MVerticalLayout(shortcutContext, controlButtonLayout, dialogButtonLayout).withExpandRatio(shortcutContext, 1f);
		mainLayout.setComponentAlignment(controlButtonLayout, Alignment.MIDDLE_LEFT);
		mainLayout.setComponentAlignment(dialogButtonLayout, Alignment.BOTTOM_RIGHT);
				
	    // The context-menu entry passes the clicked row to deleteItemCommand, independent of the
	    // grid selection.
	    ContextMenuItem deleteMenuItem = new ContextMenuItem<>(text("media.audio.delete"), VaadinIcons.TRASH, this.deleteItemCommand);
	    addContextMenu(audioSourceGrid, deleteMenuItem);

		// Assign to UI
	    audioSourceDialog.setContent(mainLayout);

    }

	@SuppressWarnings("serial")
	private Layout initAudioItemsControlLayout() {
        /*
         * Clear all items from current gallery button. 
         */
        Button clearItemsButton= new Button(VaadinIcons.TRASH);
        clearItemsButton.setId("removeallaudioitembutton");
        clearItemsButton.addClickListener(e -> {
        	// clearGallery is handed to the confirmation dialog as its action, so nothing is
        	// removed when the dialog is cancelled.
        	confirmDialog("audiosourcedialog.delete.all.caption", "audiosourcedialog.delete.all.message", () -> clearGallery());        	
        }); 
        clearItemsButton.setDescription("audiosourcedialog.delete.all.caption"); 
        
    	player = new Audio();
    	player.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // The player expands to fill the row, while the trash button keeps its natural width.
        return new MHorizontalLayout(player, clearItemsButton).withExpand(player, 1f).withFullWidth();
	}
	
    @SuppressWarnings("serial")
	private HorizontalLayout initDialogButtonLayout() {
    	Button closeButton = new Button();
    	closeButton.addStyleName(ValoTheme.BUTTON_PRIMARY);
    	closeButton.setId("cancelbutton");
    	closeButton.setCaption(text("audiosourcedialog.window.exit"));
    	// Closing only closes the window. Edits have already been applied through the controller
    	// when they were made.
    	closeButton.addClickListener(l -> audioSourceDialog.close());

		HorizontalLayout buttonLayout = new HorizontalLayout(closeButton);
		buttonLayout.setMargin(false);
		return buttonLayout;
    }
	
	@SuppressWarnings("serial")
    private Grid<GalleryItemEntity> createAudioSourceGrid() {
    	audioSourceGrid = new Grid<GalleryItemEntity>();
    	audioSourceGrid.setCaption("audiosourcedialog.grid.caption");
    	audioSourceGrid.setSizeFull();
    	audioSourceGrid.setId("audiogrid");
    	audioSourceGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
    	audioSourceGrid.setHeaderVisible(false);

    	// The single column shows the name of the item's value.
    	audioSourceGrid.addColumn(item -> {
    		return item.getValue().getName();
    	}).setId("name");

    	audioSourceGrid.addSelectionListener(gie -> audioItemSelected(gie));
    	
        GridRowDragger<GalleryItemEntity> gridRowDragger = new GridRowDragger<GalleryItemEntity>(audioSourceGrid);
        // Source and target are the same grid, so the source side does nothing. The target updater
        // rebuilds the whole list from the controller's result instead.
        gridRowDragger.setSourceDataProviderUpdater(SourceDataProviderUpdater.NOOP);
        
        // index is the drop position among the displayed rows. moveItems returns the reordered
        // gallery, which is then reloaded into the grid.
        gridRowDragger.setTargetDataProviderUpdater((dropEffect, dataProvider, index, items) -> {
        	currentGalery = mediaController.moveItems(currentGalery, items, index);
            audioSourceGrid.setItems(currentGalery.getItems());
            audioSourceGrid.getDataProvider().refreshAll();
        });
        
    	// Sorting is disabled so the displayed order stays the gallery order that drop indexes
    	// refer to.
    	audioSourceGrid.getColumns().forEach(col -> col.setSortable(false));

        GridDropTarget<GalleryItemEntity> dropTarget = new GridDropTarget<>(audioSourceGrid, DropMode.ON_TOP);
        dropTarget.setDropEffect(DropEffect.MOVE);
        
    	return audioSourceGrid;
	}

	/**
	 * Returns the window so the caller can attach listeners or close it.
	 */
	public Window show() {
		parent.getSelsavelUI().addWindow(audioSourceDialog);
		return audioSourceDialog;
	}

	/**
	 * Removes the close-button row and fills the available space, for use as an embedded component
	 * rather than a window.
	 */
	public Component getMainComponent() {
		mainLayout.removeComponent(dialogButtonLayout);
		mainLayout.setSizeFull();
		return mainLayout;
	}

    @SuppressWarnings("serial")
	private void gallerySelected(HasValue.ValueChangeEvent<MediaGalleryEntity> e) {
        // Programmatic value changes are ignored, so only a user's pick reaches the controller.
        if(!e.isUserOriginated())
            return;
       
        activeGalleryChanged(e.getValue(), true);
               
    }
	
	/**
	 * With notify true, the controller hears of the change before the grid reloads. A null gallery
	 * leaves both currentGalery and the grid untouched.
	 */
	private void activeGalleryChanged(MediaGalleryEntity currentGaleryO, boolean notify) {
        if (notify)
        	mediaController.galleryChanged(Optional.of(currentGaleryO));
        
        if (currentGaleryO != null) {
            currentGalery = currentGaleryO;
            audioSourceGrid.setItems(currentGalery.getItems());
        }
	}
	
	@SuppressWarnings("unchecked")
	private void deleteSelectedItems() {
		// With nothing selected, the Delete key does nothing.
		if (audioSourceGrid.getSelectedItems().isEmpty()) {
			return;
		} else if (audioSourceGrid.getDataProvider() instanceof ListDataProvider) {
			logger.debug("Delete selected audio files...");

			 // Remove selected audio items
			currentGalery = mediaController.removeItems(currentGalery, audioSourceGrid.getSelectedItems());
             
             // Update audio grid
             audioSourceGrid.setItems(currentGalery.getItems());
        	 audioSourceGrid.getDataProvider().refreshAll();
             
             // Galery changed, show new target items
        	 mediaController.galleryChanged(Optional.of(currentGalery));
        	 mediaController.getUiController().refreshCurrentAsset();
        	 // The removed item may be the one playing, so the player is emptied.
        	 player.setSource(null);
		}
	}
	
	private void clearGallery() {
		logger.info("Removing all items from current audio gallery.");
		// Remove all audio items from current audio gallery
		currentGalery = mediaController.clearGallery(currentGalery);
         
		// Update audio grid
		audioSourceGrid.setItems(Collections.emptyList());
		audioSourceGrid.getDataProvider().refreshAll();
		
		// Inform EventListener about changed audio gallery
		mediaController.galleryChanged(Optional.of(currentGalery));       
        player.setSource(null);

	}

	private void audioItemSelected(SelectionEvent<GalleryItemEntity> event) {
		// Selections made in code do not start playback.
		if (!event.isUserOriginated()) {
            return;
		}
		
        // This is empty when the user deselects, for example by clicking the selected row again.
        Optional<GalleryItemEntity> selectedItem = event.getFirstSelectedItem();
        
        Resource res = MediaGalleryController.convertToResource(selectedItem);
        
        // Shows an error when no resource could be built. The player is still set to null below,
        // which stops any current playback.
        if (res == null) {
    	   Notify.error(text("audiosourcedialog.error.nomedia.caption"), text("audiosourcedialog.error.nomedia.description"));		   
        }
              
        player.setSource(res);
	}
	
	
    /**
     * Runs the same remove, reload and notify sequence as deleteSelectedItems, but for the one
     * item the context menu passes in, cast to GalleryItemEntity.
     */
    Consumer<Object> deleteItemCommand = item -> {
    	currentGalery = mediaController.removeItems(currentGalery, Arrays.asList((GalleryItemEntity) item));
        audioSourceGrid.setItems(currentGalery.getItems());
        audioSourceGrid.getDataProvider().refreshAll();
        mediaController.galleryChanged(Optional.of(currentGalery));
        mediaController.getUiController().refreshCurrentAsset();
        player.setSource(null);
    };
	
    private void confirmDialog(String caption, String message, Runnable r) {
    	// Caption, message and button labels are translated through text. r is passed in as the
    	// dialog's confirm action.
    	ConfirmDialog.show(parent.getSelsavelUI(), text(caption), text(message), text("ok"), text("cancel"), r);		
	}

	public void showContextMenu(boolean show) {
		// Toggles visibility of whichever column is currently last in the grid. If the name column
		// is the only one, this hides the names.
		getAudioSourceGrid().getColumns().get(getAudioSourceGrid().getColumns().size() - 1).setHidden(!show);
	}

	public Grid<GalleryItemEntity> getAudioSourceGrid() {
		return audioSourceGrid;
	}

}
