/*
 * Shows a tree of data acquisition assets, their channels and each channel's child assets for the
 * current project's configuration set, and lets the user link channels to measurement locations,
 * remove such links, follow a selection to the linked asset and refresh a device configuration.
 * initGUI builds the ChannelListComponent and hands it callbacks. getChannelData loads the tree
 * and also registers, on a cached VLX proxy per tool id, a listener that keeps each root row's
 * connection state and error text current. Link changes archive channel data, drop existing links,
 * create the new link and broadcast ChannelToMeasurementLocationMappingChanged, which in turn
 * reloads the tree. Cached proxies are cleaned up on detach.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import static de.selsavel.server.connect.tool.vlx.VLXWsConnectorStatusCode.ERROR_CONFIG_MISSING;
import static de.selsavel.server.connect.tool.vlx.VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged;

import com.vaadin.ui.Notification;

import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.state.code.ToolConnectorStatusCode;
import de.selsavel.server.connect.tool.ToolControlProxy;
import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.connect.tool.vlx.VLXConnectControlListener;
import de.selsavel.server.connect.tool.vlx.VLXWsConnectorStatusCode;
import de.selsavel.server.connect.tool.vlx.VlxControlProxy;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.kpi.KpiDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiToAssetAssignmentEntity;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.AssetEntityLinkService.AssetLinkException;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.KpiToAssetAssignmentService;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.data.services.VlConfigVersionService;
import de.selsavel.server.events.impl.SyncRequest;
import de.selsavel.server.importer.parser.VlConfigWrapper;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.uielements.components.ChannelListComponent;
import de.selsavel.server.uielements.components.ChannelListComponent.ChannelTreeBean;
import de.selsavel.server.uielements.dialogs.ConfigurationUpdateDialog;
import de.selsavel.server.uielements.dialogs.RemoveLinkDialog;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import security.Subjects;

/**
 * Prototype scope makes Spring create a new widget for each lookup, so the proxy cache and the
 * refresh lock belong to one widget instance.
 */
@Component("channelListWidget")
@Scope("prototype")
public class ChannelListWidget extends AbstractView<ChannelListWidget.Configuration> {

	private static final Logger logger = LoggerFactory.getLogger(ChannelListWidget.class);

	private static final long serialVersionUID = 1906043856683700526L;

	/**
	 * maximum number of seconds to wait for a response from vlx when receiving the
	 * config
	 */
	private static final long VLX_COMMUNICATION_TIMEOUT_SECONDS = Long
			.parseLong(System.getProperty("VlxCommunicationTimeoutSeconds", "5"));

	/**
	 * Created in initGUI; the callbacks, refresh methods and getters here dereference it, so they
	 * must not run before initGUI.
	 */
	protected ChannelListComponent channelListComponent;
	/**
	 * Maps tool id to its proxy. Every read and write synchronizes on the map itself, entries are
	 * created lazily in getManagedProxy and are cleaned up and removed in clearManagedProxies.
	 */
	private final Map<String, VlxControlProxy> vlxProxies = new HashMap<>();
	/**
	 * Used only through tryLock, so a refresh request that arrives while another is running is
	 * dropped, not queued.
	 */
	private final ReentrantLock refreshConfigLock = new ReentrantLock();

	/**
	 * Injected through setTreeService; getChannelData, relink and onSelectAsset dereference it, so
	 * it must be set before they run.
	 */
	private transient AssetEntityTreeService treeService;

	/**
	 * Passes the caption key and a borderless maximize button to the base view.
	 */
	public ChannelListWidget(AbstractPerspective parent,
			UserInteractionController diagController) {

		super(parent, diagController, "widget.caption.channellist",
				AbstractUIElement.MaximizeButton.BORDERLESS);
	}

	@Override
	protected void initGUI() {
		super.initGUI();

		setSizeFull();

		// The component calls back into this widget for drops and for both caption columns, so
		// those methods must cope with being called during rendering.
		channelListComponent = new ChannelListComponent(this::onDrop, this::getCaptionForConnectedLocation,
				this::getChannelCaption, uiController);
		// Loading the initial rows also creates a proxy and registers a status listener for each
		// acquisition asset that has a tool user.
		channelListComponent.setRootItemsAndRefresh(getChannelData());
		channelListComponent.setContextMenuListeners(this::onLinkMloc, this::onRemoveLink, this::onMoveBean);
		channelListComponent.setRefreshConfigListener(this::refreshConfig);
		channelListComponent.setSelectionListener(this::onSelectAsset);

		setContent(channelListComponent);

		// A mapping change or a project change rebuilds all root rows from the database, because
		// the linked locations and the configuration set may both differ afterwards.
		addUiControllerListener(msg -> onReloadTree(),
			InteractionControlMessage.ChannelToMeasurementLocationMappingChanged,
			InteractionControlMessage.CurrentProjectChanged);

		// A change of the current asset only re-renders existing rows and then selects that asset;
		// no data is reloaded.
		addUiControllerListener(InteractionControlMessage.CurrentAssetChanged, msg -> {
			onRefreshTree();
			uiController.getCurrentAsset().ifPresent(assetEntity -> channelListComponent.selectItem(assetEntity));
		});
	}

	/**
	 * select an asset in tree grid
	 *
	 * @param assetEntity the asset to be selected
	 */
	public void selectItem(AssetEntity assetEntity) {
		channelListComponent.selectItem(assetEntity);
	}

	/**
	 * Get currently selected tree item
	 *
	 * @return the asset in the tree which is currently selected
	 */
	public Optional<AssetEntity> getSelectedItem() {
		return channelListComponent.getSelectedItem();
	}

	/**
	 * onClick refresh config button request the config of a vl-0-device and compare
	 * its version with the version saved in the database. If these versions differ
	 * open the {@link ConfigurationUpdateDialog} to select the correct nodes to be
	 * updated and the channels to be deactivated
	 *
	 * @param acquisitionAssetEntity the {@link DataAcquisitionAssetEntity} from
	 *                               which the configuration is requested
	 */
	protected void refreshConfig(DataAcquisitionAssetEntity acquisitionAssetEntity) {
		logger.debug("Refreshing config...");
		// tryLock returns false at once when another call holds the lock; in that case the method
		// returns without a notification.
		if (refreshConfigLock.tryLock()) { // this should avoid concurrent series of sending and receiving request and reply through the proxy
			try {
				String toolID = acquisitionAssetEntity.getTool().getToolId();
				VlxControlProxy vlx = getManagedProxy(toolID);
				logger.debug("Requesting config for vlx with id {}", toolID);
				// Only the small version reply is fetched first; the full configuration is
				// requested only when it differs. A false result also comes back after a failed or
				// null version reply, so the not-changed notice below is shown in those cases too.
				boolean isNewVersion = isNewConfigVersionAvailableFor(vlx, acquisitionAssetEntity);
				if (isNewVersion) {
					SyncRequest<VlConfigWrapper> request = vlx.receiveConfig();
					try {

						// Blocks this thread for at most VLX_COMMUNICATION_TIMEOUT_SECONDS, which
						// is 5 unless the system property sets another number.
						VlConfigWrapper wrapper = request.getFuture().get(VLX_COMMUNICATION_TIMEOUT_SECONDS,
								TimeUnit.SECONDS);
						// A null config or null version string throws NullPointerException here,
						// which the catch below reports as an invalid configuration.
						Objects.requireNonNull(wrapper.getConfig().getVersionString());

						//Update new Config
						logger.debug("VLX config received with version: {}", wrapper.getConfig().getVersionString());

						ConfigurationUpdateDialog dialog = createConfigurationUpdateDialog(acquisitionAssetEntity, wrapper);
						// The window is added inside UI.access, which holds the session lock while
						// the UI is changed.
						getUI().access(() -> getUI().addWindow(dialog));
					} catch (InterruptedException iex) {
						logger.error("Could not receive config from {}", toolID, iex);
						failedConfigurationUpdateDialogWindow(
								text("config.channellist.refreshConfig.communicationerror.description"),
								text("config.channellist.refreshConfig.communicationerror.description"));

						// Restores the interrupt flag after logging so code further up the stack
						// still sees the interruption.
						Thread.currentThread().interrupt();
					} catch (ExecutionException | TimeoutException e) {
						logger.error("Could not receive config from {}", toolID, e);
						failedConfigurationUpdateDialogWindow(
								text("config.channellist.refreshConfig.communicationerror.description"),
								text("config.channellist.refreshConfig.communicationerror.description"));
					} catch (NullPointerException e) {
						logger.error("Could not parse config from {}! Config is invalid", toolID);
						failedConfigurationUpdateDialogWindow(
								text("config.channellist.refreshConfig.invalidconfig.description"),
								text("config.channellist.refreshConfig.invalidconfig.description"));
					}
					finally {
						// The request is cancelled on every path, including after a successful
						// reply.
						request.cancel();
					}

				} else {
					getUI().access(() -> Notify.info(
							text("config.channellist.refreshConfig.notChanged.caption"),
							text("config.channellist.refreshConfig.notChanged.description")
					));
				}

			} finally {
				// This finally sits inside the tryLock branch, so unlock runs only when the lock
				// was actually acquired.
				refreshConfigLock.unlock();
			}
		}
	}

	/**
	 * Creates a notification indicating that the refresh config process has failed for a specific reason
	 * @param caption     Short description
	 * @param description longer description
	 */
	protected void failedConfigurationUpdateDialogWindow(String caption, String description){
		// Shown as an info notification and run inside UI.access like the other notifications of
		// this class.
		getUI().access(() -> Notify.info(caption, description));
	}
	
	/**
	 * Creates a dialog with configuration update information
	 * @param acquisitionAssetEntity entity to get the old config from
	 * @param wrapper new config
	 * @return Dialog
	 */
	protected ConfigurationUpdateDialog createConfigurationUpdateDialog(DataAcquisitionAssetEntity acquisitionAssetEntity, VlConfigWrapper wrapper) {
		// Protected, so a subclass can override it to return a different dialog.
		return new ConfigurationUpdateDialog(uiController, acquisitionAssetEntity, wrapper);
	}

	/**
	 * True only when the device replies in time with a non-null version that differs from the
	 * stored one. Example: stored "1.2", reply "1.3" gives true; reply "1.2" gives false; no
	 * stored version becomes "" so a reply of "1.0" gives true; a null reply gives false.
	 */
	private boolean isNewConfigVersionAvailableFor(VlxControlProxy vlx, DataAcquisitionAssetEntity ae) {
		// request may contain error message --> tool messages containing "null" as version will be treated as no new version
		SyncRequest<String> request = vlx.receiveConfigVersion();

		final String version;
		try {
			version = request.getFuture().get(VLX_COMMUNICATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			logger.error("{} failed retrieving config version {} {}", ae.getTool().getToolId(), e.getClass().getSimpleName(), e.getMessage());
			getUI().access(() -> Notify.error(
					text("config.channellist.refreshConfig.failed.caption"), //$NON-NLS-1$
					text("config.channellist.refreshConfig.failed.description"))); //$NON-NLS-1$
			// Restores the interrupt flag only for the interrupted case; the other two exceptions
			// carry no flag to restore.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return false;
		}
		finally {
			// Runs before the null check and the comparison, so the request is cancelled whether
			// or not a version arrived.
			request.cancel();
		}

		if (version == null) {
			return false;
		}

		logger.info("Version received: {}", version);

		// Opens an AttributeDAO for the project's realm and reads the stored config version for
		// the tool id through VLXConnectorService; an empty result becomes "".
		String currConfigVersion = DAOs.with( //
				AttributeDAO.class, //
				uiController.getCurrentProject().getRealm(), //
				dao -> EntityServiceFactory.create(VLXConnectorService.class, dao).getConfigVersion(ae.getTool().getToolId())) //
				.orElse(""); //$NON-NLS-1$

		return !currConfigVersion.equals(version);
	}

	/**
	 * Re-renders the rows already held by the component without querying the database.
	 */
	protected void onRefreshTree() {
		channelListComponent.refresh();
	}

	/**
	 * Rebuilds the root rows with getChannelData inside uiAccess, since this runs from controller
	 * notifications.
	 */
	protected void onReloadTree() {
		uiAccess(() -> channelListComponent.setRootItemsAndRefresh(getChannelData()));
	}

	@Override
	public synchronized void detach() {
		clearManagedProxies();
		super.detach();
	}

	@Override
	public int hashCode() {
		// Hashes only the component, matching equals, which compares the component after
		// super.equals.
		return Objects.hash(channelListComponent);
	}

	/**
	 * When using the context menu to link the selected tree bean to the current mloc
	 * the current mloc (and its channel) will be discarded
	 * @param bean bean in the tree
	 */
	protected void onLinkMloc(ChannelTreeBean bean) {
		ChannelMetaAssetEntity channel = bean.getChannelMetaAssetEntity();
		// A bean that holds no channel, such as a root acquisition row, throws
		// NotImplementedException.
		if (channel != null) {
			Optional<AssetEntity> optMeasurementLoc = uiController.getCurrentAsset();
			if (optMeasurementLoc.isPresent()) {
				AssetEntity mLoc = optMeasurementLoc.get();
				// If the current asset is not a measurement location, the request is only logged.
				if (mLoc.isA(EntityType.FixedEntityType.MeasurementLocation)) {

					try (ConfigurationDAO dao = uiController.getProjectDao(ConfigurationDAO.class)) {

						AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
						Stream<AssetEntity> assetLinks = linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), mLoc);
						assetLinks.forEach(asset -> linkService.removeLink(uiController.getCurrentProject(), asset, mLoc));

						linkService.linkAsset(uiController.getCurrentProject(), channel, mLoc);
						// This message reaches the listener set in initGUI, which reloads the
						// tree.
						uiController.notifyListeners(ChannelToMeasurementLocationMappingChanged);
					} catch (AssetLinkException ex) {
						ex.printStackTrace();
					}
				} else {
					logger.error("Cannot link channel to {}", mLoc.getEntityTypes());
				}
			} else {
				logger.error("Can only link channel to selected asset, but no asset has been selected");
			}
		} else {
			throw new NotImplementedException("add bean only supports channel assets");
		}
	}

	protected void onRemoveLink(ChannelTreeBean bean) {
		// The callback runs removeLink only when the user confirmed the dialog.
		new RemoveLinkDialog(getUI(), l -> {
			if (l.isConfirmed()) {
				removeLink(bean);
			}
		});
	}

	/**
	 * Finds the measurement location linked to the channel; inside one transaction it archives the
	 * channel data and removes every source link of that location, not only the link of this
	 * channel.
	 */
	protected void removeLink(ChannelTreeBean bean) {
		CustomerProject project = uiController.getCurrentProject();
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);

			ChannelMetaAssetEntity channel = bean.getChannelMetaAssetEntity();
			Optional<AssetEntity> optMloc = linkService.getMeasurementLocationForSource(project, channel);
			if (optMloc.isPresent()) {
				AssetEntity mloc = optMloc.get();
				dao.inTransaction(em -> {
					// first archive data of connected mlocation, then unlink beans
					archiveChannelData(channel, project);
					linkService.getSourcesForMeasurementLocation(project, mloc)
							.forEach(linkedChannel -> linkService.removeLink(project, linkedChannel, mloc));
					uiController.notifyListeners(ChannelToMeasurementLocationMappingChanged);
				});
			} else {
				// A channel without a linked location is only logged and nothing changes.
				logger.info("No measurement location connected to {}!", channel);
			}

		}
	}

	/**
	 * Move requests from the context menu are accepted and ignored.
	 */
	protected void onMoveBean(ChannelTreeBean bean, ProjectAssetTreeTransformer.MoveDirection moveDirection) {
		// changing the bean position within the channel tree is not persisted
	}

	protected String getChannelCaption(ChannelMetaAssetEntity channelMetaAssetEntity) {
		return channelMetaAssetEntity.getDefaultName();
	}

	/**
	 * Wraps the formula of the KPI's unit in a blue, underlined HTML span.
	 */
	private String getCaptionForConnectedKpi(KpiEntity kpi) {
		return String.format("<span style=\"color: blue; text-decoration: underline\">%s</span>",
				kpi.getUnit().getFormula());
	}

	/**
	 * Returns "" for a null asset and "n/a" when no active KPI assignment exists for it in the
	 * project's configuration set.
	 */
	protected String getCaptionForConnectedLocation(AssetEntity asset) {
		if (asset == null) {
			return ""; //$NON-NLS-1$
		}

		Optional<  KpiToAssetAssignmentEntity> kpiConfigVersion = DAOs.with(ConfigurationDAO.class, //
				uiController.getCurrentProject().getRealm(), //
				dao -> EntityServiceFactory.create(KpiToAssetAssignmentService.class, dao)
						.getCurrentlyActiveVersionForAsset(asset, uiController.getCurrentProject().getProjectConfiguration()));


		return kpiConfigVersion.map(KpiToAssetAssignmentEntity::getKpi).map(this::getCaptionForConnectedKpi)
				.orElse("n/a"); //$NON-NLS-1$
	}

	/**
	 * define a data provider for the tree grid
	 *
	 * @return a list with a hierarchical data of the tree grid
	 */
	protected List<ChannelTreeBean> getChannelData() {
		// Builds three levels: acquisition assets at the root, their channel parts below, and
		// every part of each channel below that; roots and second-level parts of other types are
		// skipped.
		EntityId<ConfigurationSet> configSetID = EntityId.of(uiController.getCurrentProject().getProjectConfiguration());
			return this.treeService.getRootAssets(configSetID)
					.filter(DataAcquisitionAssetEntity.class::isInstance)
					.map(DataAcquisitionAssetEntity.class::cast)
						.map(dataAcquisitionAssetEntity -> {
							final ChannelTreeBean rootBean = new ChannelTreeBean(dataAcquisitionAssetEntity);
							// Only ChannelMetaAssetEntity parts become second-level rows, while
							// third-level parts are added whatever their type.
							final List<ChannelTreeBean> childrenChannels = this.treeService.getPartsEntities(configSetID, EntityId.of(dataAcquisitionAssetEntity))
									.filter(ChannelMetaAssetEntity.class::isInstance)
									.map(ChannelMetaAssetEntity.class::cast)
									.map(channelMetaAssetEntity -> {
										final ChannelTreeBean channelMetaBean = new ChannelTreeBean(channelMetaAssetEntity);
										this.treeService.getPartsEntities(configSetID, EntityId.of(channelMetaAssetEntity))
												.map(ChannelTreeBean::new)
												.forEach(assetEntityBean -> channelMetaBean.getChildren().add(assetEntityBean));
										return channelMetaBean;
									}).collect(Collectors.toList());
							rootBean.getChildren().addAll(childrenChannels);

							// if the userContext has permission to comm with tool, then
							// get the status of tool and set it to the grid
							Subject subject = Subjects.getSubject(); // subject needs to be snapshooted

							// Tool status is read and watched only for acquisitions that have a
							// tool user.
							if (dataAcquisitionAssetEntity.getToolUser() != null) {
								VlxControlProxy proxy = getManagedProxy(dataAcquisitionAssetEntity.getTool().getToolId());

								// Connection state is set now; the status code is read only when
								// connected, and a SecurityException leaves the error text
								// unchanged.
								boolean isToolConnected = proxy.isToolConnected();
								rootBean.setConnected(isToolConnected);
								if (isToolConnected) {
									try {
										updateBeanStatusCode(rootBean, proxy.getStatusCode());
									}catch (SecurityException e){
										logger.info("Can't read tool status because of missing permissions!");
									}
								}

								// create connect listener for gridBean to register status of tool
								VLXConnectControlListener controlListener = new VLXConnectControlListener() {

									@Override
									public Subject getSubject() {
										return subject;
									}

									@Override
									public String getToolId() {
										return dataAcquisitionAssetEntity.getTool().getToolId();
									}

									@Override
									public boolean isValid() {
										// Ties the listener's validity to this widget being
										// attached.
										return isAttached();
									}

									private void refreshToolInGrid(String toolId, boolean isConnected) {
										uiAccess(() -> {
											rootBean.setConnected(isConnected);
											channelListComponent.refresh();
										});
									}

									@Override
									public void onToolConnected(String toolId) {
										refreshToolInGrid(toolId, true);
									}

									@Override
									public void onToolDisconnected(String toolId, boolean closedAbnormally,
											String reasonPhrase) {
										refreshToolInGrid(toolId, false);
									}

									@Override
									public void onStatusChanged(IToolConnectorStatusCode statusCode) {
										// Status changes go through the same mapping as the
										// initial status, run inside uiAccess.
										uiAccess(() -> updateBeanStatusCode(rootBean, statusCode));
									}

									@Override
									public void onToolError(ToolErrorMessage message) {
										// Any tool error is logged and shown with the same
										// failed-refresh texts used by
										// isNewConfigVersionAvailableFor.
										logger.error("Error retrieving tool config {}", message.getError());
										getUI().access(() -> Notify.error(
													text("config.channellist.refreshConfig.failed.caption"), //$NON-NLS-1$
													text("config.channellist.refreshConfig.failed.description"))); //$NON-NLS-1$
									}
								};
								// Registers under the fixed key "channelToolStatus" on the cached
								// proxy, so each tree reload passes its new listener under the
								// same key.
								proxy.updateListener("channelToolStatus", controlListener);
							}

							return rootBean;
						}).collect(Collectors.toList());
	}

	/**
	 * Maps a status code to the row's error text, then re-renders. Example: a code numerically
	 * equal to OK clears the error; ERROR_CONFIG_VERSION or ERROR_CONFIG_MISSING set their own
	 * texts; any other VLX code or a non-VLX code sets the misc text with its description; null
	 * leaves the text as it was.
	 */
	private void updateBeanStatusCode(ChannelTreeBean bean, IToolConnectorStatusCode statusCode) {
		boolean miscError = false;
		if (statusCode != null) {
			// Compares numeric codes, so any status type whose number equals OK's counts as OK.
			if (statusCode.getStatusCode() == ToolConnectorStatusCode.OK.getStatusCode()) {
				bean.setCurrentError(null);
			} else if (statusCode instanceof VLXWsConnectorStatusCode) {
				VLXWsConnectorStatusCode vlxWsConnectorStatusCode = (VLXWsConnectorStatusCode) statusCode;
				if (vlxWsConnectorStatusCode == ERROR_CONFIG_VERSION) {
					bean.setCurrentError(text("vlx.error.config.update"));
				} else if (vlxWsConnectorStatusCode == ERROR_CONFIG_MISSING) {
					bean.setCurrentError(text("vlx.error.config.missing"));
				} else {
					miscError = true;
				}
			} else {
				miscError = true;
			}
		}

		// miscError is set only inside the non-null branch, so statusCode is non-null here.
		if (miscError) {
			bean.setCurrentError(text("vlx.error.misc", statusCode.getStatusDescription()));
		}

		channelListComponent.refresh();
	}

	/**
	 * Rejects targets that are not measurement locations with a warning. The link is made directly
	 * only when the target has no sources and the channel has no location; otherwise the user must
	 * confirm replacing links.
	 */
	protected void onDrop(ChannelMetaAssetEntity channelMetaAssetEntity, AssetEntity assetEntity) {
		if (!assetEntity.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation)) {
			Notification.show(text("assettree.dialog.warning.dragSourceNoMeasurementLocation"),
					Notification.Type.WARNING_MESSAGE);
		} else {
			try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
				if (linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), assetEntity)
						.findAny().isEmpty() &&
						linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), channelMetaAssetEntity).isEmpty()) {
					relink(channelMetaAssetEntity, assetEntity);
				} else {
					new RemoveLinkDialog(getUI(), l -> {
						if (l.isConfirmed()) {
							relink(channelMetaAssetEntity, assetEntity);
						}
					});
				}
			}
		}
	}

	/**
	 * Requires the channel to have at least one part; otherwise only a warning is shown. The
	 * channel's old location, if any, is archived and fully unlinked in one transaction, then
	 * every source of the target location is unlinked and the channel is linked to it.
	 */
	protected void relink(ChannelMetaAssetEntity channel, AssetEntity mloc) {
		final CustomerProject project = uiController.getCurrentProject();
		final EntityId<ConfigurationSet> configSetID = EntityId.of(project.getProjectConfiguration());
		DAOs.consumeWith(KpiDAO.class, project.getRealm(), dao -> {
			if (treeService.getPartsCount(configSetID, EntityId.of(channel)) > 0) {
				AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
				try {
					Optional<AssetEntity> optOldMloc = linkService.getMeasurementLocationForSource(project, channel);
					optOldMloc.ifPresent(assetEntity -> dao.inTransaction(em -> {
						archiveChannelData(channel, project);
						linkService.getSourcesForMeasurementLocation(project, assetEntity)
								.forEach(linkedChannel -> linkService.removeLink(project, linkedChannel, assetEntity));
					}));
					// Runs outside the transaction above, so the target's links are removed even
					// when the channel had no old location.
					linkService.getSourcesForMeasurementLocation(project, mloc)
							.forEach(linkedChannel -> linkService.removeLink(project, linkedChannel, mloc));
					linkService.linkAsset(project, channel, mloc);
					// Triggers the tree reload through the listener set in initGUI.
					uiController.notifyListeners(ChannelToMeasurementLocationMappingChanged);
				} catch (AssetLinkException e) {
					e.printStackTrace();
				}
			} else {
				Notification.show(text("assettree.dialog.warning.dragNoKpi"), Notification.Type.WARNING_MESSAGE);
			}
		});
	}

	/**
	 * Opens its own ConfigurationDAO for the project's realm and hands archiving to
	 * VlConfigVersionService.
	 */
	protected void archiveChannelData(ChannelMetaAssetEntity channel, CustomerProject project) {
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			VlConfigVersionService versionService = EntityServiceFactory.create(VlConfigVersionService.class, dao);
			versionService.archiveChannel(channel, project);
		}
	}

	/**
	 * Turns a tree selection into a controller selection with a path. A channel selects its linked
	 * location with that location's path; a characteristic whose parent is a linked channel is
	 * selected with the location's path plus the location; any other asset, or an unlinked
	 * channel, is selected with an empty path. An empty Optional does nothing.
	 */
	protected void onSelectAsset(Optional<ChannelTreeBean> optAssetEntity) {
		EntityId<ConfigurationSet> configSetId = EntityId.of(uiController.getCurrentProject().getProjectConfiguration());
		optAssetEntity.ifPresent(bean -> {
			AssetEntity asset = bean.getAnyAsset();
			try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);

				if (asset instanceof ChannelMetaAssetEntity) {
					Optional<AssetEntity> optMloc = linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), asset);
					if (optMloc.isPresent()) {
						AssetEntity mloc = optMloc.get();
						List<AssetEntity> path = treeService.getAssetPathEntities(configSetId, EntityId.of(mloc));
						uiController.selectAsset(mloc, path);
					} else {
						uiController.selectAsset(asset, Collections.emptyList());
					}
				} else if (asset.getEntityTypes().contains(EntityType.FixedEntityType.Characteristic)){
					Stream<AssetEntity> parentStream = treeService.getParentAssets(configSetId, EntityId.of(asset));
					// findAny takes a single parent; if the characteristic has several, only one
					// is considered.
					Optional<AssetEntity> optParentAsset = parentStream.findAny();

					if (optParentAsset.isPresent()) {
						if (optParentAsset.get() instanceof ChannelMetaAssetEntity) {
							ChannelMetaAssetEntity parentChannel = (ChannelMetaAssetEntity) optParentAsset.get();
							Optional<AssetEntity> optLinkedMlocAsset = linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), parentChannel);
							if (optLinkedMlocAsset.isPresent()) {
								AssetEntity mloc = optLinkedMlocAsset.get();
								List<AssetEntity> path = treeService.getAssetPathEntities(configSetId, EntityId.of(mloc));
								// Adds to the list returned by getAssetPathEntities, so that list
								// must be mutable. The location is appended because the
								// characteristic itself, not the location, is selected.
								path.add(mloc);
								uiController.selectAsset(asset, path);
							} else {
								uiController.selectAsset(asset, Collections.emptyList());
							}
						} else {
							// A characteristic whose parent is not a channel, or that has no
							// parent, is only logged and nothing is selected.
							logger.info("Parent of {} is not a channel!", asset);
						}
					} else {
						logger.info("Couldn't find parent for {}!", asset);
					}
				} else {
					uiController.selectAsset(asset, Collections.emptyList());
				}
			}
		});
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Instances that the base class considers unequal are unequal whatever their components
		// hold.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof ChannelListWidget)) {
			return false;
		}
		ChannelListWidget other = (ChannelListWidget) obj;
		return Objects.equals(this.channelListComponent, other.channelListComponent);
	}

	/**
	 * Empty configuration type required by AbstractView's type parameter.
	 */
	public static final class Configuration implements ViewConfiguration {
		// not used for the channellist
	}

	/**
	 * Creates the proxy through ToolProxyService at most once per tool id for this widget;
	 * synchronizing on the map makes concurrent callers receive the same instance.
	 */
	VlxControlProxy getManagedProxy(String toolId) {
		synchronized (vlxProxies) {
			if (!vlxProxies.containsKey(toolId)) {
				vlxProxies.put(toolId, ToolProxyService.getInstance().forVlxId(toolId));
			}
			return vlxProxies.get(toolId);
		}
	}

	/**
	 * Cleans up each proxy before clearing the map, so a later getManagedProxy call obtains a
	 * fresh proxy.
	 */
	private void clearManagedProxies() {
		synchronized (vlxProxies) {
			vlxProxies.values().forEach(ToolControlProxy::cleanup);
			vlxProxies.clear();
		}
	}

	@Override
	protected String getHelpTooltip() {
		return text("configuration.channelList.infoPopup.text");
	}

	/**
	 * Column widths are recalculated whenever the view is maximized or restored, as the available
	 * width changes.
	 */
	@Override
	protected void onMaximize() {
		channelListComponent.getTreeGrid().recalculateColumnWidths();
	}

	@Override
	protected void onDemaximize() {
		channelListComponent.getTreeGrid().recalculateColumnWidths();
	}

	public ChannelListComponent getChannelListComponent() {
		return channelListComponent;
	}

	/**
	 * Setter injection by Spring; the field is transient, so after deserialization it is null
	 * until set again.
	 */
	@Autowired
	public void setTreeService(final AssetEntityTreeService treeService) {
			this.treeService = treeService;
	}
}
