/*
 * Measurement location tree widget built on the monitoring asset tree widget. It adds a context
 * menu to each row, an add-layer dialog, and a severity cell that shows an icon only for
 * characteristic and measurement location assets. Each menu item starts enabled only when the user
 * has write permission on the current project. Rules based on the node's position, the clipboard,
 * its asset types and the channel linking setting then switch items off. Adding a layer creates
 * the asset inside a DAO scope and then calls buildTreeFromConfig.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import de.selsavel.server.assetmanagement.EntityType.FixedEntityType;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.server.uielements.dialogs.RemoveLinkDialog;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.utils.SeverityIconLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.dialogs.ConfirmDialog;

import security.Subjects;

/**
 * Prototype scope gives each lookup from the Spring container a new widget instance.
 */
@Component("measurementLocationTreeWidget")
@Scope("prototype")
@StyleSheet("severity-icons.css")
public class MeasurementLocationTreeWidget extends MonitoringAssetTreeWidget{

	private static final long serialVersionUID = 6490897239421489903L;

	public MeasurementLocationTreeWidget(final AbstractPerspective parent, final UserInteractionController uiController) {
		// Passes the message key for the panel caption to the base widget.
		super(parent, uiController, "panel.caption.mloctree");
	}

	@Override
	protected void addContextMenuColumn() {
		// Builds a new menu bar for every rendered row, so the permission check below runs again
		// for each row.
		assetTreeGrid.addComponentColumn(item -> {
			final AssetTreeBean bean = item;

			final MenuBar split = new MenuBar();
			split.addStyleName("borderless");
			split.setId("fullcontextmenu");
			// Checked for the current subject on the current project; false disables the dropdown
			// and every item in it.
			final boolean userHasProjectWritePermissions = 
					PermissionChecker.check().forProject(uiController.getCurrentProject())
					.hasPermission(Subjects.getSubject(), PermissionType.WRITE);

			// Add dropdown "three-dots" symbol
			final MenuBar.MenuItem dropdown = split.addItem("", VaadinIcons.ELLIPSIS_DOTS_V, null);
			dropdown.setEnabled(userHasProjectWritePermissions);


			// Add "add layer" option
			final MenuBar.MenuItem miLayer = dropdown.addItem(text("assettree.dialog.add_layer", new Object[]{}), VaadinIcons.PLUS_CIRCLE, c -> openAddLayerMenu(bean));
			miLayer.setEnabled(userHasProjectWritePermissions);

			// Add "remove" option
			final MenuBar.MenuItem miRemove = dropdown.addItem(text("assettree.dialog.remove", new Object[]{}), VaadinIcons.MINUS_CIRCLE, c -> openDeleteMenu(bean));
			miRemove.setEnabled(userHasProjectWritePermissions);

			// Add "rename" option
			final MenuBar.MenuItem miRename = dropdown.addItem(text("assettree.dialog.rename", new Object[]{}), VaadinIcons.PENCIL, c -> openRenameMenu(bean));
			miRename.setEnabled(userHasProjectWritePermissions);

			// Add "copy" option
			final MenuBar.MenuItem miCopy = dropdown.addItem(text("assettree.dialog.copy", new Object[]{}), VaadinIcons.COPY_O, c -> copySubtree(bean));
			miCopy.setEnabled(userHasProjectWritePermissions);

			// Add "cut" option
			final MenuBar.MenuItem miCut = dropdown.addItem(text("assettree.dialog.cut", new Object[]{}), VaadinIcons.SCISSORS, c -> cutSubtree(bean));
			miCut.setEnabled(userHasProjectWritePermissions);

			// Add "paste" option
			final MenuBar.MenuItem miPaste = dropdown.addItem(text("assettree.dialog.paste", new Object[]{}), VaadinIcons.PASTE, c -> pasteSubtree(bean));
			miPaste.setEnabled(userHasProjectWritePermissions);

			// Add "remove linked channel" option - only enabled for assets with characteristic children
			final MenuBar.MenuItem miRemoveLinkedChannel = dropdown.addItem(text("assettree.dialog.unlink", new Object[]{}), VaadinIcons.UNLINK, c -> new RemoveLinkDialog(getUI(), 
					l -> {
						// Unlinks only when the user confirms the dialog; cancelling leaves the
						// tree unchanged.
						if(l.isConfirmed()){
							unlinkChannel(bean);
						}
					}));
			miRemoveLinkedChannel.setEnabled(userHasProjectWritePermissions);

			// Root nodes cannot be removed, copied or cut.
			if(bean.getParent() == null) {
				miRemove.setEnabled(false);
				miCopy.setEnabled(false);
				miCut.setEnabled(false);
			}

			// Disable "remove" on top element
			if(bean.getParent() == null) {
				miRemove.setEnabled(false);
			}

			// If clip is empty disable 'paste'
			if(clip == null){
				miPaste.setEnabled(false);
			}

			// Unlink stays enabled only when at least one direct child is a characteristic; deeper
			// descendants are not checked, and a node without children always has unlink disabled.
			if(bean.getChildren().stream().noneMatch(assetTreeBean -> assetTreeBean.getAsset().getEntityTypes().contains(FixedEntityType.Characteristic))){
				miRemoveLinkedChannel.setEnabled(false);
			}

			// Measurement locations take no new layers and no pasted subtrees.
			if(bean.getAsset().getEntityTypes().contains(FixedEntityType.MeasurementLocation)) {
				miLayer.setEnabled(false);
				miPaste.setEnabled(false);
			}
			// With channel linking on, characteristic nodes lose every editing item, leaving
			// unlink as the only item the rules here do not switch off.
			if(configuration.enableChannelLinking) {
				if(bean.getAsset().getEntityTypes().contains(FixedEntityType.Characteristic)) {
					miLayer.setEnabled(false);
					miRemove.setEnabled(false);
					miRename.setEnabled(false);
					miPaste.setEnabled(false);
					miCopy.setEnabled(false);
					miCut.setEnabled(false);
				}
			}
			return split;
		}).setWidth(40)
		.setStyleGenerator(bean -> "fullContextMenu")
		.setResizable(false);
	}

	@Override
	protected void openAddLayerMenu(final AssetTreeBean bean) {
		final AddLayerDialog addDialog = new AddLayerDialog();
		// The confirm dialog is shown first and the form is placed into it afterwards; the child
		// is created only on confirm.
		final ConfirmDialog cd = ConfirmDialog.show(getUI(), text("assettree.dialog.add_layer", new Object[]{}), "", text("assettree.dialog.add", new Object[]{}), text("assettree.dialog.cancel", new Object[]{}), l -> {
			if(l.isConfirmed()){
				addDialog.confirmAddChild(bean);
			}
		});
		cd.setHeight("24em");
		// Depends on the confirm dialog's content being a vertical layout whose first component is
		// a panel; otherwise the casts throw ClassCastException.
		final VerticalLayout layout = (VerticalLayout)cd.getContent();
		((Panel) layout.getComponent(0)).setContent(addDialog);
		// The name is empty when the dialog opens, so OK starts disabled; the listener then
		// enables it whenever the name has at least one character.
		if(addDialog.nameTextField.getValue().isEmpty()) {
			cd.getOkButton().setEnabled(false);
		}
		addDialog.nameTextField.addValueChangeListener(l -> cd.getOkButton().setEnabled(l.getValue().length() != 0));
	}

	@Override
	AbstractComponent getSeverityComponent( final AssetTreeBean bean) {
		// When isA is false for the characteristic and measurement location pair, an empty HTML
		// label fills the cell; otherwise the icon uses priority class NA.
		if(!bean.getAsset().isA(FixedEntityType.Characteristic, FixedEntityType.MeasurementLocation)) {
			return new Label("", ContentMode.HTML);
		}else {
			return SeverityIconLoader.getBearingSeverityIcon(PriorityClass.NA);
		}
	}
	
	/**
	 * Form for a new child layer: a name field and a type choice limited to Location and
	 * MeasurementLocation.
	 */
	protected class AddLayerDialog extends VerticalLayout {

		private static final long serialVersionUID = 6408998413864144799L;
		private final TextField nameTextField = new TextField(text("assettree.dialog.textfield.name", new Object[]{}));
		private final ComboBox<FixedEntityType> entityTypeSelect = new ComboBox<>(text("assettree.dialog.combobox.entitytype", new Object[]{}));

		public AddLayerDialog() {
			nameTextField.setId("layer-name-textfield");
			entityTypeSelect.setId("application-select");
			// Captions come from message keys built from the enum name, for example
			// assettree.item.type.Location.
			entityTypeSelect.setItemCaptionGenerator(item -> text(String.format("assettree.item.type.%s", item.name()), new Object[]{}));

			final List<FixedEntityType> items = new ArrayList<>(List.of(
					FixedEntityType.Location,
					FixedEntityType.MeasurementLocation
					));
			entityTypeSelect.setSelectedItem(FixedEntityType.Location);
			entityTypeSelect.setItems(items);
			entityTypeSelect.setPopupWidth(null);
			entityTypeSelect.setWidth(null);
			// Empty selection is not allowed, so the user cannot clear the chosen type.
			entityTypeSelect.setEmptySelectionAllowed(false);
			addComponents(nameTextField, entityTypeSelect);
			nameTextField.focus();
		}

		/**
		 * Returns null and creates nothing when no type is selected, after an info notice naming
		 * the parent. Otherwise the asset is added through a DAO for the project's realm, which
		 * try-with-resources closes even if the transformer throws.
		 */
		protected AssetTreeBean confirmAddChild(final AssetTreeBean parentBean) {
			Objects.requireNonNull(parentBean);
			final String defaultName = nameTextField.getValue();
			final Optional<FixedEntityType> optSelectedType = entityTypeSelect.getSelectedItem();

			if(optSelectedType.isEmpty()) {
				Notify.info(MeasurementLocationTreeWidget.this.text("assettree.dialog.notify.notype", new Object[]{}), parentBean.getAsset().getDefaultName());
				return null;
			}

			try(final ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				final AssetEntity newChildAsset = new ProjectAssetTreeTransformer(dao)
						.registerAssetCreationHooks(streamAssetCreationHooks())
						.addNewChildAsset(
								defaultName, 
								parentBean.getAsset(), 
								optSelectedType.get(), 
								uiController.getCurrentProject().getProjectConfiguration(), 
								null, 
								Optional.empty());
				// The new bean joins parentBean's child list and is what the method returns.
				final AssetTreeBean newChildBean = new AssetTreeBean(newChildAsset, parentBean);
				buildTreeFromConfig(null);

				Notify.info(MeasurementLocationTreeWidget.this.text("assettree.dialog.notify.added_mp", new Object[]{}), newChildAsset.getDefaultName());
				return newChildBean;
			}
		}

		/**
		 * Prefills the name; once openAddLayerMenu has attached its listener, this also updates
		 * the enabled state of OK.
		 */
		public void setName(final String name) {
			nameTextField.setValue(name);
		}

		/**
		 * Prefills the type; a type outside Location and MeasurementLocation is not among the
		 * offered items.
		 */
		public void setAssetType(final FixedEntityType assetType) {
			entityTypeSelect.setValue(assetType);
		}
	}
}
