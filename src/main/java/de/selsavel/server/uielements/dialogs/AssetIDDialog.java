/*
 * Shows a modal window for adding and editing the identifiers of the asset currently selected in
 * the UserInteractionController. The constructor builds an input row (category combo, value field,
 * add button) and a grid with an inline editor, so every field is set before show is called. show
 * reloads the grid from AssetService and adds the window to the parent's UI. Adding saves a new
 * AssetIdEntity through a ConfigurationDAO and reloads the grid, while a saved row edit merges the
 * changed entity inside a transaction.
 */
package de.selsavel.server.uielements.dialogs;

import com.vaadin.data.Binder;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;
import com.vaadin.ui.components.grid.Editor;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetService;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * This dialog enables editing the asset ID mappings, i.e. adding a new mapping, and editing a
 * previously added one.
 */
public class AssetIDDialog extends AbstractPerspectiveComponent {

	private static final long serialVersionUID = 6404904176862682638L;

	private static final Logger logger = LoggerFactory.getLogger(AssetIDDialog.class);

	/**
	 * The names of these constants are the category strings shown and stored, as produced by
	 * getCategories.
	 */
	public enum AssetIDCategories {
		TEXT, QR_CODE, KKS
	}

	private Window assetIDDialog;
	private MVerticalLayout mainLayout;

	private final UserInteractionController uiController;

	private CssLayout addIDLayout;
	private Grid<AssetIdEntity> assetIDsGrid;
	private ComboBox<String> idCat;
	private TextField idVal;

	/**
	 * Looked up from the Spring context once, when the dialog is created.
	 */
	final AssetService assetService = SpringContext.getBean(AssetService.class);

	public AssetIDDialog(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent);
		this.uiController = uiController;
		this.initGUI();
	}

	protected void initGUI() {

		// The caption string is used exactly as given.
		this.assetIDDialog = new Window("assetiddialogwindow.caption");
		this.assetIDDialog.setId("assetiddialogwindow");

		this.assetIDDialog.setWidthUndefined();
		this.assetIDDialog.setModal(true);

		this.addIDLayout = this.builAddIDLayout();

		this.assetIDsGrid = this.buildAssetIDsGrid();

		this.mainLayout = new MVerticalLayout(this.addIDLayout, this.assetIDsGrid);
		// The grid gets three times the space of the input row.
		this.mainLayout.withExpandRatio(this.addIDLayout, 1f).withExpand(this.assetIDsGrid, 3f);

		this.assetIDDialog.setContent(this.mainLayout);
	}

	private CssLayout builAddIDLayout() {

		// ID Category
		this.idCat = new ComboBox<>();
		this.idCat.setId("assetidcatcombobox");
		this.idCat.setItems(this.getCategories());
		// TEXT is the default category, selected at start and again after each save.
		final String defCat = AssetIDCategories.TEXT.toString();
		this.idCat.setSelectedItem(defCat);
		this.idCat.setEmptySelectionAllowed(false);

		// ID Value
		this.idVal = new TextField();
		this.idVal.setId("assetidvaltextfield");
		final String idValPlaceholder = "ID value";
		this.idVal.setPlaceholder(idValPlaceholder);

		// Confirm
		final Button confirmButton = new Button("Add ID");
		confirmButton.setId("assetidconfirmbutton");
		// When there is no current asset, the click only logs an error and nothing is saved.
		confirmButton.addClickListener(l -> {
			final Optional<AssetEntity> assetOpt = this.uiController.getCurrentAsset();
			if (!assetOpt.isPresent()) {
				logger.error("Current asset not present!");
				return;
			}
			final ConfigurationSet configSet = this.uiController.getCurrentProject().getProjectConfiguration();
			final AssetEntity asset = assetOpt.get();
			final CustomerManager realm = this.uiController.getCurrentProject().getRealm();

			// Empty selection is turned off on this combo, so the category should always be one of
			// the enum names.
			final String category = this.idCat.getValue().toString();
			final String value = this.idVal.getValue();
			final AssetIdEntity newId = new AssetIdEntity(configSet, asset, category, value);

			// try-with-resources closes the DAO once the save is done.
			try (ConfigurationDAO dao = new ConfigurationDAO(realm)) {
				dao.save(newId);
				logger.info("Saved asset-ID: {}, {}", category, value);
			}

			// Clears the inputs for the next entry, then reloads the grid so the new ID appears.
			this.idCat.setSelectedItem(defCat);
			this.idVal.clear();
			this.idVal.setPlaceholder(idValPlaceholder);

			this.loadAssetIDs();
		});

		// Layout
		CssLayout addIDLayout = new CssLayout();
		addIDLayout.addComponents(this.idCat, this.idVal, confirmButton);
		addIDLayout.addStyleName("v-component-group"); // for aligning items
		return addIDLayout;
	}

	private Grid<AssetIdEntity> buildAssetIDsGrid() {

		this.assetIDsGrid = new Grid<>();
		this.assetIDsGrid.setId("assetidsgrid");
		this.assetIDsGrid.setCaption("Double-click row to enable editing");
		// The column ids catcol and valcol are how enableEditor finds the columns, so the two
		// places must use the same ids.
		this.assetIDsGrid.addColumn(item -> item.getIdCategory())
				.setCaption("ID Type").setId("catcol");
		this.assetIDsGrid.addColumn(item -> item.getIdValue())
				.setCaption("ID Value").setId("valcol");
		this.assetIDsGrid.setHeaderVisible(true);
		this.assetIDsGrid.setSizeFull();

		this.enableEditor();

		return this.assetIDsGrid;
	}

	/**
	 * The editor uses its own combo and text field bound to the entity's setters. These are
	 * separate from the input row's fields.
	 */
	private void enableEditor() {

		Binder<AssetIdEntity> binder = this.assetIDsGrid.getEditor().getBinder();

		// Category column
		ComboBox<String> cbox = new ComboBox<>();
		cbox.setItems(this.getCategories());
		this.assetIDsGrid.getColumn("catcol").setEditorBinding(binder.forField(cbox)
				.bind(item -> item.getIdCategory(),
						(bean, value) -> bean.setIdCategory(value)));

		// Value column
		TextField idVal = new TextField();
		this.assetIDsGrid
				.getColumn("valcol").setEditorBinding(binder.forField(idVal)
						.bind(item -> item.getIdValue(),
								(bean, value) -> bean.setIdValue(value)));

		// Editor
		Editor<AssetIdEntity> editor = this.assetIDsGrid.getEditor();
		editor.setEnabled(true);
		// On save, the changed entity is merged in a transaction opened with the current project's
		// realm. The grid is not reloaded here.
		editor.addSaveListener(l -> {
			AssetIdEntity assetID = l.getBean();
			try (ConfigurationDAO dao = new ConfigurationDAO(this.uiController.getCurrentProject().getRealm())) {
				dao.inTransaction(em -> em.merge(assetID));
				logger.info("Updated asset-ID: {}, {}", assetID.getIdCategory(), assetID.getIdValue());
			}
		});
	}

	/**
	 * Loads current asset IDs to the grid
	 */
	private void loadAssetIDs() {
		// setItems replaces the grid's data with a new list taken from getAssetIDs.
		this.assetIDsGrid.setItems(this.getAssetIDs());
		this.assetIDsGrid.getDataProvider().refreshAll();
	}

	/**
	 * @return current asset ID mappings
	 */
	private List<AssetIdEntity> getAssetIDs() {
		// When no asset is selected, an empty list is returned, so the grid shows no rows.
		final List<AssetIdEntity> assetIDs = new ArrayList<>();
		final Optional<AssetEntity> assetOpt = this.uiController.getCurrentAsset();
		if (assetOpt.isPresent()) {
			final AssetEntity asset = assetOpt.get();
			assetIDs.addAll(this.assetService.getAssetIds(
					EntityId.of(this.uiController.getCurrentProject().getProjectConfiguration()), EntityId.of(asset)));
		}
		return assetIDs;
	}

	/**
	 * 
	 * Opens the editor corresponding to the given asset ID mapping.
	 * 
	 * 
	 * @param assetID
	 *            asset ID mapping that is to be edited
	 */
	public void editAssetID(AssetIdEntity assetID) {
		// The row index comes from a newly loaded list and depends on AssetIdEntity equality. It
		// is only right if that list has the same order as the grid's rows.
		int rowIndex = this.getAssetIDs().indexOf(assetID);
		logger.debug("Edit Asset-ID at index: {}", rowIndex);
		this.assetIDsGrid.getEditor().editRow(rowIndex);
	}

	/**
	 * Shows a dialog in which all mappings of current asset to asset IDs can be edited.
	 * 
	 * @return the created dialog
	 */
	public Window show() {
		logger.debug("Displaying Asset-ID dialog");
		// Reloading before the window is added makes sure it shows the IDs of the asset selected
		// now.
		this.loadAssetIDs();
		this.parent.getSelsavelUI().addWindow(this.assetIDDialog);
		return this.assetIDDialog;
	}

	private List<String> getCategories() {
		// The same list feeds both the input combo and the editor combo, so stored categories
		// always match the enum names.
		return Stream.of(AssetIDCategories.values()).map(Enum<AssetIDCategories>::name).collect(Collectors.toList());
	}

	public Window getDialogWindow() {
		return this.assetIDDialog;
	}
}
