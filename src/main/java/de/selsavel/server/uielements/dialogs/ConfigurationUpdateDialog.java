package de.selsavel.server.uielements.dialogs;

import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.SingleSelectionListener;
import com.vaadin.server.ClassResource;
import com.vaadin.server.Resource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.ItemCaptionGenerator;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.services.CharacteristicsService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.VlConfigVersionService;
import de.selsavel.server.data.services.VlConfigVersionService.Operation;
import de.selsavel.server.importer.converter.VlConfigConverter;
import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.importer.converter.dto.AbstractVlMonitoringEntry;
import de.selsavel.server.importer.converter.dto.VlConfig;
import de.selsavel.server.importer.converter.dto.VlDspEntry;
import de.selsavel.server.importer.diff.DeepDiff;
import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.importer.validation.VlxConfigValidationService;
import de.selsavel.server.importer.validation.VlxConfigValidationSummary;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.tools.ToolAttribute;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.dialogs.ConfirmDialog;
import org.vaadin.viritin.layouts.MVerticalLayout;

/**
 * This class implements a configuration update dialog.
 * Based on the currently selected data acquisition asset,
 * the new tool configuration is compared with the currently
 * active tool configuration.
 * Any differences between the two configurations are displayed
 * where it is possible to pick the different necessary
 * update operations
 */
public class ConfigurationUpdateDialog extends Window {
	/**
	 * Define the logger of this class
	 */
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationUpdateDialog.class);

	private final transient UserInteractionController uiController;
	private final transient DataAcquisitionAssetEntity dataAcquisitionAssetEntity;

	protected TreeGrid<ConfigurationTreeBean> channelGrid = new TreeGrid<>();
	private transient VlConfig oldConfig;
	private transient VlConfig newConfig;
	private final String newConfigJson;
	private final String newConfigVersion;

	/**
	 * Constructor initializing the whole dialog window
	 * @param uiController Reference to the UI controller
	 * @param dataAcquisitionAssetEntity The currently selected data acquisition asset
	 * @param newConfigWrapper Wrapper containing the parsed new tool configuration
	 */
	public ConfigurationUpdateDialog(
			final UserInteractionController uiController,
			final DataAcquisitionAssetEntity dataAcquisitionAssetEntity,
			final VlConfigWrapper newConfigWrapper) {
		Objects.requireNonNull(dataAcquisitionAssetEntity);
		Objects.requireNonNull(uiController);
		Objects.requireNonNull(newConfigWrapper);
		this.setModal(true);
		this.uiController = uiController;
		this.dataAcquisitionAssetEntity = dataAcquisitionAssetEntity;
		this.newConfigJson = newConfigWrapper.toJson();
		this.newConfigVersion = newConfigWrapper.getConfig().getVersionString();

		Objects.requireNonNull(newConfigJson);
		try (AttributeDAO dao = uiController.getProjectDao(AttributeDAO.class)) {
			Optional<String> optConfig = dao.getAttributeValue(
					dataAcquisitionAssetEntity,
					this.uiController.getCurrentProject().getProjectConfiguration(),
					ToolAttribute.JSON_CONFIGURATION,
					String.class);

			// The old configuration stays null when the asset has no stored JSON configuration.
			// The tree code handles that as an empty configuration.
			optConfig.ifPresent(s -> this.oldConfig = VlConfigConverter.convertToObjectBasedConfig(VlConfigWrapper.create(s)));
		}

		this.newConfig = VlConfigConverter.convertToObjectBasedConfig(newConfigWrapper);
		// Validation of the new configuration decides whether the diff grid and the update button
		// are shown. An invalid configuration gets an error view instead.
		final VlxConfigValidationSummary configValidationSummary = VlxConfigValidationService.validateConfig(newConfig, true);
		final boolean isNewConfigValid = configValidationSummary.isConfigValid();

		this.buildDialogWindow(isNewConfigValid);
		// Items are set after the window is built, because buildChannelGrid adds the columns to
		// this same grid instance.
		this.channelGrid.setItems(createConfigurationTree(oldConfig, newConfig), ConfigurationTreeBean::getChildren);
	}

	/**
	 * Iterates over the two to be compared tool configuration and creates a tree based on the
	 * differences between both configurations.
	 *
	 * @param oldConfig The current (old) tool configuration
	 * @param newConfig The new (updated) tool configuration
	 * @return A list of tree beans containing the differences between both configurations
	 */
	protected List<ConfigurationTreeBean> createConfigurationTree(VlConfig oldConfig, VlConfig newConfig) {
		// A missing old configuration counts as zero channels. Every row then compares against
		// nothing and every characteristic gets ADD.
		final int oldChannelsSize = oldConfig != null ? oldConfig.getChannels().size() : 0;
		final int newChannelsSize = newConfig != null ? newConfig.getChannels().size() : 0;
		// One root row per channel index up to the larger of the two channel counts. Channels are
		// paired by position, not by name, so with 3 old and 5 new channels, indices 3 and 4 have
		// no old side and show "-".
		return IntStream.range(0, Math.max(oldChannelsSize, newChannelsSize))
				.mapToObj(channelIndex -> {
					final VlDspEntry oldDsp = oldConfig != null && channelIndex < oldChannelsSize ?
							oldConfig.getChannels().get(channelIndex).getDsp() : null;
					final VlDspEntry newDsp = newConfig != null && channelIndex < newChannelsSize ?
							newConfig.getChannels().get(channelIndex).getDsp() : null;

					final String channel = Localizer.text("configdialog.channel");
					final ConfigurationTreeBean channelBean = new ConfigurationTreeBean(
							String.format("%s: %s", channel, oldDsp != null ? oldDsp.getName() : "-"),
							String.format("%s: %s", channel, newDsp != null ? newDsp.getName() : "-")
					);

					final List<AbstractVlMonitoringEntry<?>> oldEntries =
							oldDsp != null ? oldDsp.getMonitoringEntries() : null;
					final List<AbstractVlMonitoringEntry<?>> newEntries =
							newDsp != null ? newDsp.getMonitoringEntries() : null;

					final int oldEntriesSize = oldEntries != null ? oldEntries.size() : 0;
					final int newEntriesSize = newEntries != null ? newEntries.size() : 0;
					// Characteristics are paired by position within the channel as well. The loop
					// runs to the larger count, so an entry present on only one side becomes an
					// ADD or DELETE row.
					for (int characteristicIndex = 0; characteristicIndex < Math.max(oldEntriesSize, newEntriesSize); characteristicIndex++) {
						final AbstractVlMonitoringEntry<?> oldEntry =
								characteristicIndex < oldEntriesSize ? oldEntries.get(characteristicIndex) : null;
						final AbstractVlMonitoringEntry<?> newEntry =
								characteristicIndex < newEntriesSize ? newEntries.get(characteristicIndex) : null;

						// DeepDiff supplies the nested field rows below the characteristic. The
						// top-level captions are then replaced with the localized characteristic
						// name for each side.
						final ConfigurationTreeBean characteristicBean = mapDiffToBean(DeepDiff.diff(oldEntry, newEntry));
						final String characteristic = Localizer.text("configdialog.characteristic");
						characteristicBean.setOldValue(String.format("%s: %s", characteristic, oldEntry != null ? oldEntry.getCustomName() : "-"));
						characteristicBean.setNewValue(String.format("%s: %s", characteristic, newEntry != null ? newEntry.getCustomName() : "-"));
						// Both sides exist. ARCHIVE is offered only when the old characteristic
						// has a parent measurement location in the current project. MERGE and
						// DELETE are always offered.
						if (oldEntry != null && newEntry != null) {
							final boolean isLinkedToMloc = characteristicLinkedToMloc(this.dataAcquisitionAssetEntity, channelIndex, characteristicIndex, oldConfig);
							if (isLinkedToMloc) {
								characteristicBean.getValidOperations().addAll(List.of(ChannelOperation.ARCHIVE, ChannelOperation.MERGE, ChannelOperation.DELETE));
								if (DeepDiff.diff(oldEntry, newEntry).isDifferent()) {
									characteristicBean.setOperation(ChannelOperation.ARCHIVE);
								} else {
									characteristicBean.setOperation(ChannelOperation.MERGE);
								}
							} else {
								characteristicBean.getValidOperations().addAll(List.of(ChannelOperation.MERGE, ChannelOperation.DELETE));
								characteristicBean.setOperation(ChannelOperation.MERGE);
							}
						} else if (oldEntry == null) {
							characteristicBean.getValidOperations().add(ChannelOperation.ADD);
							characteristicBean.setOperation(ChannelOperation.ADD);
						} else {
							characteristicBean.getValidOperations().add(ChannelOperation.DELETE);
							characteristicBean.setOperation(ChannelOperation.DELETE);
							// A characteristic that exists only in the old configuration defaults
							// to DELETE. If it is linked to a measurement location, ARCHIVE is
							// added and becomes the default instead.
							final boolean isLinkedToMloc = characteristicLinkedToMloc(this.dataAcquisitionAssetEntity, channelIndex, characteristicIndex, oldConfig);
							if (isLinkedToMloc) {
								characteristicBean.getValidOperations().add(ChannelOperation.ARCHIVE);
								characteristicBean.setOperation(ChannelOperation.ARCHIVE);
							}
						}
						channelBean.getChildren().add(characteristicBean);
					}
					return channelBean;
				}
		).collect(Collectors.toList());
	}

	/**
	 * Maps the difference information provided by an instance of
	 * the {@link DeepDiff} class to the tree bean structure
	 * used by the tree grid widget
	 *
	 * @param diff The comparison instance with the information about the differences
	 * @return An instance of a {@link ConfigurationTreeBean} with the necessary information
	 */
	private ConfigurationTreeBean mapDiffToBean(DeepDiff<?> diff) {
		ConfigurationTreeBean bean;
		// A leaf diff shows the field name with the left and right values. A diff with nested
		// entries shows only the field name, and its children are mapped recursively.
		if (diff.getDiffs().isEmpty()) {
			final Object left = diff.getLeft();
			final Object right = diff.getRight();
			bean = new ConfigurationTreeBean(
					String.format("%s: %s", diff.getFieldName(), left != null ? left.toString() : "-"),
					String.format("%s: %s", diff.getFieldName(), right != null ? right.toString() : "-")
			);
		} else {
			bean = new ConfigurationTreeBean(
					diff.getFieldName(),
					diff.getFieldName()
			);
		}
		bean.getChildren().addAll(diff.getDiffs().stream().map(this::mapDiffToBean).collect(Collectors.toList()));

		return bean;
	}

	/**
	 * Builds the dialog window.
	 *
	 * @param isNewConfigValid Flag whether the configuration to be updated is valid
	 */
	private void buildDialogWindow(boolean isNewConfigValid) {
		this.setCaption("dialog.configurationupdate.caption");
		this.setId("configurationupdatedialogwindow");
		this.center();
		this.setHeight("80%");
		this.setWidth("70%");
		this.addStyleName("configupdate-dialog");
		this.setContent(this.buildContent(isNewConfigValid));
	}

	/**
	 * Builds the main content layout of the dialog
	 *
	 * @param isNewConfigValid Flag whether the configuration to be updated is valid
	 * @return An MVerticalLayout with all the necessary content of the dialog
	 */
	private MVerticalLayout buildContent(boolean isNewConfigValid) {
		final VerticalLayout label = this.buildLabel();
		final TreeGrid<ConfigurationTreeBean> grid = this.buildChannelGrid();
		final HorizontalLayout buttons = this.buildButtons(isNewConfigValid);

		MVerticalLayout mainLayout;
		// When the configuration is invalid, the grid is built but not added. The error component
		// takes its place and the update button is disabled.
		if (!isNewConfigValid) {
			final VerticalLayout errorComponent = this.buildErrorMessageOnWrongConfig();
			mainLayout = new MVerticalLayout(label, errorComponent, buttons);
		} else {
			mainLayout = new MVerticalLayout(label, grid, buttons);
			mainLayout.setExpandRatio(grid, 1f);
		}
		mainLayout.setSpacing(true);
		mainLayout.setComponentAlignment(label, Alignment.TOP_CENTER);
		mainLayout.setComponentAlignment(buttons, Alignment.BOTTOM_RIGHT);
		mainLayout.addStyleName("mainlayout");
		mainLayout.setSizeFull();
		return mainLayout;
	}

	/**
	 * Builds the visual error component to be displayed
	 * when the new configuration to be updated has been validated
	 * as wrong.
	 *
	 * @return A VerticalLayout containing the error message with an error symbol
	 */
	private VerticalLayout buildErrorMessageOnWrongConfig() {
		final VerticalLayout vLayout = new VerticalLayout();

		final Label label = new Label(Localizer.text("configupdate.error.description"));
		final Resource resErrImage = new ClassResource("/de/selsavel/server/perspectives/uielements/widgets/error.png");
		final Image imgAlarm = new Image("", resErrImage);
		imgAlarm.setId("warning_symbol");

		vLayout.addComponents(imgAlarm, label);
		vLayout.setComponentAlignment(imgAlarm, Alignment.TOP_CENTER);
		vLayout.setComponentAlignment(label, Alignment.TOP_CENTER);

		return vLayout;
	}

	/**
	 * Builds a label element simply displaying the name of
	 * the current data acquisition asset and some explaining text
	 * @return The label as a VerticalLayout element
	 */
	private VerticalLayout buildLabel() {
		final Label header = new Label(this.dataAcquisitionAssetEntity.getDefaultName());
		header.addStyleNames("large", "bold");

		final Label subtext = new Label(Localizer.text("configupdate.label.subtext"));
		subtext.addStyleName("tiny");

		final VerticalLayout labelLayout = new VerticalLayout(header, subtext);
		labelLayout.setSpacing(false);
		labelLayout.setMargin(true);

		labelLayout.setComponentAlignment(header, Alignment.MIDDLE_CENTER);
		labelLayout.setComponentAlignment(subtext, Alignment.MIDDLE_CENTER);

		return labelLayout;
	}

	/**
	 * Creates a tree grid to compare the old and new tool configurations
	 * As tree elements the channels are displayed.
	 * Each sub-element of a channel element is a characteristic together
	 * with its differences.
	 * The actual values of the old and new configuration are listed in each row
	 *
	 * @return The newly created tree grid to compare the old and new tool configurations
	 */
	@SuppressWarnings("unchecked")
	private TreeGrid<ConfigurationTreeBean> buildChannelGrid() {
		this.channelGrid.setId("configurationupdatechannelgrid");
		this.channelGrid.setSelectionMode(Grid.SelectionMode.NONE);

		this.channelGrid
				.addColumn(ConfigurationTreeBean::getOldValue)
				.setCaption(Localizer.text("configupdate.channelgrid.col.caption.oldversion"))
				.setSortable(false);

		this.channelGrid
				.addColumn(ConfigurationTreeBean::getNewValue)
				.setCaption(Localizer.text("configupdate.channelgrid.col.caption.newversion"))
				.setSortable(false);

		// Rows without valid operations, which are channel rows and field rows, get no select
		// component.
		this.channelGrid.addComponentColumn((ValueProvider<ConfigurationTreeBean, Component>) source -> {
			ConfigurationTreeBean bean = source;
			if (bean.getValidOperations().isEmpty()) {
				// no operations -> no component required
				return null;
			}
			final NativeSelect<ChannelOperation> select = new NativeSelect<>();
			// Empty selection is disallowed, so the selection listener always receives an item.
			// The orElseThrow guards that assumption.
			select.setEmptySelectionAllowed(false);
			select.setItems(bean.getValidOperations());
			select.setItemCaptionGenerator((ItemCaptionGenerator<ChannelOperation>) item -> Localizer.text(item.getName()));
			// The select starts from the default picked in createConfigurationTree, and user
			// changes are written straight back to the bean.
			select.setSelectedItem(bean.getOperation());
			select.addSelectionListener((SingleSelectionListener<ChannelOperation>) event -> bean.setOperation(
					event.getSelectedItem().orElseThrow(IllegalStateException::new)
			));
			select.setHeight("90%");
			select.setWidth(150f, Unit.PIXELS);
			return select;
		}).setCaption(Localizer.text("configupdate.channelgrid.col.caption.olddata"))
				.setSortable(false);

		this.channelGrid.setSizeFull();
		return this.channelGrid;
	}

	/**
	 * Builds a horizontal layout with two buttons to start
	 * the configuration update or to simply cancel the configuration update
	 *
	 * @param isNewConfigValid Flag whether the configuration to be updated is valid
	 * @return The button panel to start a configuration update or to simply cancel the configuration update process
	 */
	private HorizontalLayout buildButtons(boolean isNewConfigValid) {
		Button cancelButton = new Button(Localizer.text("configupdate.button.cancel"));
		cancelButton.setWidth("110px");
		cancelButton.addClickListener(event -> close());

		Button updateButton = new Button(Localizer.text("configupdate.button.update"));
		updateButton.setWidth("110px");
		updateButton.addStyleNames("primary", "update-button");
		// The update button is intended to be available only for a valid configuration.
		updateButton.addClickListener(event -> executeUpdate());
		if (!isNewConfigValid) {
			updateButton.setEnabled(false);
		}

		final HorizontalLayout buttonLayout = new HorizontalLayout(cancelButton, updateButton);
		buttonLayout.setSpacing(true);
		buttonLayout.setMargin(false);
		buttonLayout.setComponentAlignment(cancelButton, Alignment.MIDDLE_RIGHT);
		buttonLayout.setComponentAlignment(updateButton, Alignment.MIDDLE_RIGHT);

		return buttonLayout;
	}

	/**
	 * Based on the picked update operations for each channel in the old configuration.
	 * The new configuration is updated accordingly.
	 * The actual update logic is implemented in the {@link VlConfigVersionService} class
	 */
	private void executeUpdate() {
		// The key is (channel index, characteristic index) in tree order. This is the same
		// positional pairing used by createConfigurationTree, so the service sees the indices the
		// rows were built from.
		final HashMap<Pair<Integer, Integer>, Operation> operations = new HashMap<>();

		boolean hasDelete = false;
		final List<ConfigurationTreeBean> channelItems = this.channelGrid.getTreeData().getRootItems();
		for (int channelIndex = 0; channelIndex < channelItems.size(); channelIndex++) {
			ConfigurationTreeBean channelItem = channelItems.get(channelIndex);
			final List<ConfigurationTreeBean> characteristicItems = channelItem.getChildren();
			// Only characteristic rows are collected. Channel rows never get an operation, while
			// every characteristic row does, so getOperation() is not null here.
			for (int characteristicIndex = 0; characteristicIndex < characteristicItems.size(); characteristicIndex++) {
				ConfigurationTreeBean characteristicItem = characteristicItems.get(characteristicIndex);
				if (characteristicItem.getOperation() == ChannelOperation.DELETE) {
					hasDelete = true;
				}
				operations.put(
						Pair.of(channelIndex, characteristicIndex),
						characteristicItem.getOperation().getOperation()
				);
			}
		}

		// Any DELETE pick requires explicit confirmation before anything is written. On cancel,
		// the dialog stays open with the picks unchanged.
		if (hasDelete) {
			openDeleteConfirmDialog(
					() -> {
						updateConfig(operations);
						close();
					},
					() -> logger.info("Cancelled delete in channel update dialog")
			);
		} else {
			updateConfig(operations);
			close();
		}
	}

	/**
	 * Helper method to call the actual configuration update service
	 *
	 * @param operations Operation the user picked in order to integrate the different channel configurations
	 */
	private void updateConfig(HashMap<Pair<Integer, Integer>, Operation> operations) {
		Objects.requireNonNull(newConfigJson);
		DAOs.consumeWith(KpiDAO.class, this.uiController.getCurrentProject().getRealm(), dao -> {
			VlConfigVersionService versionService = EntityServiceFactory.create(VlConfigVersionService.class, dao);
			try {
				// update configuration, inside a transaction ...
				dao.inTransaction(em -> {
					try {
						versionService.updateConfig(
								dataAcquisitionAssetEntity,
								operations,
								this.oldConfig,
								this.newConfig,
								this.uiController.getCurrentProject()
						);
						versionService.updateConfigAttributes(
								dataAcquisitionAssetEntity,
								newConfigJson,
								newConfigVersion,
								this.uiController.getCurrentProject()
						);
					} catch (Exception ex) {
						logger.error("error updating config", ex);
						Notify.error(Localizer.text("config.channellist.refreshConfig.failed.caption"),
								Localizer.text("config.channellist.refreshConfig.failed.description"));
						throw new IllegalStateException(ex);
					}
				});


				// The version is read back after the transaction and is used only for the log
				// line. It may be null if the attribute is absent.
				final String configVersion = dao.as(AttributeDAO.class).getAttributeValue(
						dataAcquisitionAssetEntity,
						this.uiController.getCurrentProject().getProjectConfiguration(),
						ToolAttribute.CONFIGURATION_VERSION,
						String.class
				).orElse(null);

				logger.info("Updated configuration for {} to version {}",
						dataAcquisitionAssetEntity.getTool().getToolId(),
						configVersion);

				// restart the tool of the data acquisition asset
				ToolProxyService.getInstance()
						.forToolId(this.dataAcquisitionAssetEntity.getTool().getToolId()).restartTool();

				// Listeners are told that channel-to-measurement-location mappings may have
				// changed, so that open views can refresh.
				uiController.notifyListeners(
						UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged
				);
			} catch (Exception e) {
				logger.error("Failed to update configuration for {}", dataAcquisitionAssetEntity.getTool().getToolId());
				e.printStackTrace();
			}
		});
	}

	/**
	 * Asks the user to confirm the update before any characteristic
	 * marked for deletion is actually deleted
	 *
	 * @param onOk Action executed when the user confirms the deletion
	 * @param onCancel Action executed when the user cancels the deletion
	 */
	private void openDeleteConfirmDialog(Runnable onOk, Runnable onCancel) {
		ConfirmDialog.show(UI.getCurrent(),	Localizer.text("confirmdialog.window"),
				Localizer.text("confirmdialog.message"),
				Localizer.text("confirmdialog.ok"),
				Localizer.text("confirmdialog.cancel"), dialog -> {
					if (dialog.isConfirmed()) {
						onOk.run();
					} else {
						onCancel.run();
					}
				});
	}

	/**
	 * During the configuration update the user has to decide
	 * on how to proceed for each channel. The available operations
	 * depend on whether a characteristic is linked to a measurement location.
	 * This method determines whether the characteristic in the old configuration
	 * has a parent measurement location in the current project.
	 *
	 * @param dataAcquisitionAssetEntity The currently selected data acquisition asset
	 * @param channelIndex The channel index of the to be looked up characteristic
	 * @param characteristicIndex The index of the already determined characteristic
	 * @param config The old configuration
	 * @return true, if the characteristic is linked to a measurement location, false otherwise
	 */
	protected boolean characteristicLinkedToMloc(
			final DataAcquisitionAssetEntity dataAcquisitionAssetEntity,
			final int channelIndex,
			final int characteristicIndex,
			VlConfig config) {
		// A short-lived DAO is opened for each lookup. This method is called once for every
		// characteristic that has an old entry.
		try (ConfigurationDAO dao = new ConfigurationDAO(this.uiController.getCurrentProject().getRealm())) {
			VlConfigVersionService versionService = EntityServiceFactory.create(VlConfigVersionService.class, dao);
			final Optional<AssetEntity> optCharacteristic =
					versionService.getCharacteristicByConfig(
							dataAcquisitionAssetEntity.getTool().getToolId(),
							channelIndex,
							characteristicIndex,
							new VlEntityConverter(config));
			// A characteristic that cannot be resolved from the old configuration counts as not
			// linked, so ARCHIVE is not offered for it.
			if (!optCharacteristic.isPresent()) {
				return false;
			}
			CharacteristicsService characteristicsService = EntityServiceFactory.create(CharacteristicsService.class, dao);
			final Optional<AssetEntity> optMloc = characteristicsService.getParentMeasurementLocation(
					this.uiController.getCurrentProject(),
					optCharacteristic.get());

			return optMloc.isPresent();
		}
	}

	/**
	 * Defines the different operations a user can pick
	 * for each channel to integrate a new configuration
	 */
	protected enum ChannelOperation {
		ARCHIVE("configupdate.channelgrid.select.option.archive", Operation.ARCHIVE),
		MERGE("configupdate.channelgrid.select.option.merge", Operation.MERGE),
		DELETE("configupdate.channelgrid.select.option.delete", Operation.DELETE),
		ADD("configupdate.channelgrid.select.option.add", Operation.ADD);

		private final String name;
		private final Operation operation;

		ChannelOperation(String name, Operation operation) {
			this.name = name;
			this.operation = operation;
		}

		public String getName() {
			return name;
		}

		public Operation getOperation() {
			return operation;
		}
	}

	/**
	 * This class contains all the necessary information for each tree node
	 * of the difference tree grid
	 */
	protected static class ConfigurationTreeBean {

		private final List<ConfigurationTreeBean> children = new ArrayList<>();
		private final List<ChannelOperation> validOperations;
		private ChannelOperation operation;
		private String oldValue;
		private String newValue;

		public ConfigurationTreeBean(final String oldValue, final String newValue) {
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.validOperations = new ArrayList<>();
			// The operation stays null until createConfigurationTree assigns a default, which
			// happens only for characteristic nodes.
			this.operation = null;
		}

		public List<ConfigurationTreeBean> getChildren() {
			return children;
		}

		public String getOldValue() {
			return oldValue;
		}

		public void setOldValue(String oldValue) {
			this.oldValue = oldValue;
		}

		public String getNewValue() {
			return newValue;
		}

		public void setNewValue(String newValue) {
			this.newValue = newValue;
		}

		public List<ChannelOperation> getValidOperations() {
			return validOperations;
		}

		public ChannelOperation getOperation() {
			return operation;
		}

		public void setOperation(ChannelOperation operation) {
			this.operation = operation;
		}

	}
}
