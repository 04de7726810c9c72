/*
 * Builds the monitoring asset tree grid. It adds a name column, an optional context-menu column
 * and an optional severity-icon column, links dragged channels to measurement locations, and can
 * show a header popup with the connection state of the project's readable tools. initGUI drives
 * setup once a project is current: it registers listeners, fills the tree and then subscribes to
 * characteristic-value events for each linked tool id. Incoming values whose priority class
 * changes queue their bean in beanUpdateSet, which a timer drains to clear the aggregator cache
 * and refresh the row and its ancestors. Per-tool proxies, the timer and the subscriptions are
 * released together in detach.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.data.TreeData;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.dnd.DropEffect;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.SingleSelectionModel;
import com.vaadin.ui.components.grid.TreeGridDropEvent;
import com.vaadin.ui.components.grid.TreeGridDropTarget;

import config.AppConfig;

import de.selsavel.server.assetmanagement.DefaultAssetRuleManager;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.connect.event.CharacteristicsMessage;
import de.selsavel.server.connect.event.ToolCommunication;
import de.selsavel.server.connect.event.ToolErrorMessage;
import de.selsavel.server.connect.listener.ToolControlListener;
import de.selsavel.server.connect.state.code.IToolConnectorStatusCode;
import de.selsavel.server.connect.tool.ToolControlProxy;
import de.selsavel.server.connect.tool.ToolProxyService;
import de.selsavel.server.connect.tool.vlx.VLXConnectControlListener;
import de.selsavel.server.connect.tool.vlx.VLXWsConnectorStatusCode;
import de.selsavel.server.connect.tool.vlx.VlxControlProxy;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.kpi.KpiRangesEntity;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.AssetEntityTreeService;
import de.selsavel.server.data.services.CachedWorstKpiValueSetAggregator;
import de.selsavel.server.data.services.CachedWorstValue;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.data.services.VlConfigVersionService;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.types.AssetChangedEvent;
import de.selsavel.server.importer.converter.VlEntityConverter;
import de.selsavel.server.logic.assetEvaluation.SingleValueKPILimitHelper;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.impl.GenericPerspective;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.types.PriorityClass;
import de.selsavel.server.uielements.components.ChannelListComponent;
import de.selsavel.server.uielements.dialogs.RemoveLinkDialog;
import de.selsavel.server.userinteraction.AbstractUserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.utils.SeverityIconLoader;
import de.selsavel.type.AssetEnums;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.dialogs.ConfirmDialog;

import security.Subjects;

/**
 * Widget for the asset tree.
 * Displays a Grid with the AssetEntity structure and the header elements.
 */

@StyleSheet({"severity-icons.css"})
@Component("monitoringAssetTreeWidget")
@Scope("prototype")
public class MonitoringAssetTreeWidget extends AssetTreeWidget {

	private static final Logger logger = LoggerFactory.getLogger(MonitoringAssetTreeWidget.class);

	private static final long serialVersionUID = -3990779351467636555L;

	// Holds one control proxy per tool id. getManagedProxy fills it lazily under the map's own
	// lock, and clearManagedProxies calls cleanup on every stored proxy.
	private final Map<String, VlxControlProxy> vlxProxies = Collections.synchronizedMap(new HashMap<>());

	// Created only in initGUI when showDeviceStatus is set, together with deviceStatusPopup and
	// headerDeviceConnectionLayout; refreshToolIcon throws while the button or the popup is still
	// null.
	private Button deviceStatusButton;

	private PopupView deviceStatusPopup;

	private CssLayout headerDeviceConnectionLayout;

	/**
	 * Holds a map where the key is a characteristic bean and the value is the last received
	 * max value of that characteristic.
	 */
	final HashMap<AssetTreeBean, Float> lastWorstValueMap = new HashMap<>();

	/**
	 * Service for querying the worst values of the worst (/highest) setup from all KPIs
	 */
	@Autowired
	private CachedWorstKpiValueSetAggregator setAggregator;

	/**
	 * Maximum number of concurrent request for {@link #setAggregator}.
	 * Used for slowing down the update process, to keep the performance up.
	 */
	private final Semaphore severitySemaphore = new Semaphore(4);
	
	/**
	 * {@link Set} of {@link AssetTreeBean}, which time- and rule-based severity icons will be updated.
	 */
	private final Set<AssetTreeBean> beanUpdateSet = ConcurrentHashMap.newKeySet();
	
	/**
	 * Time in miliseconds for the task, which will update the severity icons of all assets stored in {@link #beanUpdateSet}.
	 */
	private long REFRESH_SEVERITY_ICONS_INTERVAL = 1000 * 60;

	/**
	 * Refresh timer for severity icons.
	 */
	private final transient Timer severityIconRefreshTimer = new Timer("severityIconRefreshTimer");

	// Collects the characteristic-value subscriptions made in initGUI, one per linked tool id;
	// detach unsubscribes all of them.
	private final transient SubscriptionSet subscriptions = new SubscriptionSet();

	// Set through setTreeService, not by any constructor here.
	// getAllReadableDataAcquisitionEntities, itemDropSuccessful and addCharacteristics dereference
	// it, so it must be injected before initGUI runs.
	private transient AssetEntityTreeService treeService;

	public MonitoringAssetTreeWidget(
            AbstractPerspective parent, UserInteractionController uiController, String title) {
		super(parent, uiController, title);
	}

	public MonitoringAssetTreeWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController);
	}
	
	// Lets a caller hand in the aggregator directly instead of relying on field injection; the
	// other two constructors leave setAggregator to the container.
	public MonitoringAssetTreeWidget(AbstractPerspective parent, UserInteractionController uiController, CachedWorstKpiValueSetAggregator cachedAggregator) {
		super(parent, uiController);
		setAggregator = cachedAggregator;
	}

	// Runs the inherited configuration first, then replaces assetRuleManager only when a rule
	// resource is configured; without one, the value set before this call stays in place.
	@Override
	public void configure(Configuration config) {
		super.configure(config);
		
		if (config.assetRulesResource != null) {
			assetRuleManager = new DefaultAssetRuleManager(config.assetRulesResource);
		}		
	}

	@Override
	public void initGUI(MenuBar.MenuItem menuParent) {

		// GUI construction requires an active project
		if (uiController.getCurrentProject() == null) {
			// Without a current project nothing is built: no listeners, columns, drop target or
			// subscriptions exist for this widget.
			return;
		}

		// Every change of the controller's current asset path is routed to onUpdateAsset for the
		// lifetime of this widget.
		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetPathChanged, this::onUpdateAsset);
		super.initGUI(menuParent);

		// hide the menubar
		menuParent.setVisible(false);
		// The measurement points button is removed from the inherited header because the menubar
		// that belongs with it is hidden above.
		removeHeaderElement(measurementPointsButton);

		// disabling the default deselection of the grid selection model
		((SingleSelectionModel<AssetTreeBean>) assetTreeGrid.getSelectionModel()).setDeselectAllowed(false);

		if (configuration.enableChannelLinking) {
			// ON_TOP accepts drops onto a row rather than between rows, and COPY leaves the
			// dragged channel in its source list. After any mapping change, addCharacteristics
			// rebuilds the characteristic rows under the measurement locations.
			TreeGridDropTarget<AssetTreeBean> dropTarget = new TreeGridDropTarget<>(assetTreeGrid, DropMode.ON_TOP);
			dropTarget.setDropEffect(DropEffect.COPY);
			dropTarget.addTreeGridDropListener(this::onItemDrop);
			addUiControllerListener(UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged, msg -> addCharacteristics());
		}

		if (configuration.showDeviceStatus) {
			// The empty label is only a placeholder; refreshToolIcon replaces the popup content
			// with one built from the current tool states.
			final Label deviceStatusLabel = new Label("");
			deviceStatusPopup = new PopupView(null, new VerticalLayout(deviceStatusLabel));
			deviceStatusPopup.addStyleName("device-status-popup");

			deviceStatusButton = new Button(VaadinIcons.EXCHANGE);
			deviceStatusButton.addClickListener(event -> deviceStatusPopup.setPopupVisible(true));
			deviceStatusButton.addStyleNames("borderless", "icon-only");
			headerDeviceConnectionLayout = new CssLayout(deviceStatusPopup, deviceStatusButton);
			// Index 1 places the device status control at the second position among the header
			// elements.
			addHeaderElement(headerDeviceConnectionLayout, 1);

			// Listeners go in before the first refresh, so every later connect, disconnect or
			// status change calls refreshToolIcon again. refreshToolIcon needs the popup and the
			// button created just above.
			registerListenersForTools();
			refreshToolIcon();
		}

		// The grid must be filled here because getLinkedToolIds below reads the grid's items; on
		// an empty grid it would find no tool ids to subscribe to.
		refreshTree(null);
		onUpdateAsset(null);
		
		// subscribe to all characteristics events of all linked tools
		if (!configuration.hideSeverities) {
			// Each linked tool id gets one subscription, and its handler casts every message on
			// the CHARACTERISTIC_VALUES topic to CharacteristicsMessage before passing it to
			// onNewCharacteristicValue.
			for (String toolId : getLinkedToolIds()) {
				subscriptions.add(ToolCommunication.subscribeEvent(toolId, ToolCommunication.CommunicationTopic.CHARACTERISTIC_VALUES,
						(message, meta) -> onNewCharacteristicValue(toolId, (CharacteristicsMessage) message)));
			}
			// Measurement locations start collapsed, so their characteristic child rows stay
			// hidden until the user expands them.
			collapseAllMeasurementLocationBeans();
		}

	}

	// Streams the root assets of the project configuration that are data-acquisition entities and
	// whose tool the current subject may READ within the current project. The stream is rebuilt on
	// every call, so each use repeats the tree query and the permission checks.
	private Stream<DataAcquisitionAssetEntity> getAllReadableDataAcquisitionEntities() {
		return treeService
				.getRootAssets(EntityId.of(uiController.getCurrentProject().getProjectConfiguration()))
				.filter(assetEntity -> assetEntity instanceof DataAcquisitionAssetEntity)
				.map(assetEntity -> (DataAcquisitionAssetEntity) assetEntity)
				.filter(dae -> PermissionChecker.check().forTool(dae.getTool()).with(uiController.getCurrentProject()).hasPermission(Subjects.getSubject(), PermissionType.READ));
	}

	// Attaches one listener per readable tool to that tool's cached proxy. The listener returns
	// the subject and tool id captured when it was built, not values read at callback time.
	private void registerListenersForTools() {
		getAllReadableDataAcquisitionEntities()
				.forEach(dae -> {
					final String toolId = dae.getTool().getToolId();
					// Read once on the calling thread and then returned by the listener's
					// getSubject.
					Subject subject = Subjects.getSubject();
					ToolControlListener listener = new VLXConnectControlListener() {
						@Override
						public Subject getSubject() {
							return subject;
						}

						@Override
						public String getToolId() {
							return toolId;
						}

						@Override
						public boolean isValid() {
							// The proxy sees the listener as valid only while this widget is
							// attached to a UI.
							return isAttached();
						}

						@Override
						public void onToolConnected(String toolId) {
							// Connect, disconnect and status callbacks all rebuild the whole
							// device-status display; the arguments are not used.
							refreshToolIcon();
						}

						@Override
						public void onToolDisconnected(String toolId, boolean closedAbnormally, String reasonPhrase) {
							refreshToolIcon();
						}

						@Override
						public void onStatusChanged(IToolConnectorStatusCode iToolConnectorStatusCode) {
							refreshToolIcon();
						}

						@Override
						public void onToolError(ToolErrorMessage toolErrorMessage) {
							logger.warn("received a tool error");
						}
					};
					// getManagedProxy returns the same proxy for repeated calls with one tool id,
					// so updateListener replaces the listener on that shared instance.
					VlxControlProxy proxy = getManagedProxy(toolId);
					proxy.updateListener(toolId, listener);
				});
	}

	// A tool counts as not connected when its cached proxy reports isToolConnected false; only
	// tools the subject may read are considered.
	protected Stream<DataAcquisitionAssetEntity> getNonConnectedTools() {
		return getAllReadableDataAcquisitionEntities().filter(dae -> !getManagedProxy(dae.getTool().getToolId()).isToolConnected());
	}

	// Joins the agent logins of the disconnected readable tools with ", " and picks the message
	// key by count: two or more use the plural key, one uses the singular key, and none gives the
	// empty string, which refreshToolIcon reads as "no problem". Example: logins a and b give the
	// plural text filled with "a, b".
	private String generateDisconnectedToolsString() {
		List<String> toolNames = getNonConnectedTools()
				.map(dae -> dae.getTool().getToolAgent().getLogin())
				.collect(Collectors.toList());
		if (toolNames.size() > 1) {
			return text("assettree.menu.toolstate.plural", String.join(", ", toolNames));
		}else if(!toolNames.isEmpty()) {
			return text("assettree.menu.toolstate.singular", String.join(", ", toolNames));
		}
		return ""; // no tools with problems
	}

	private String generateStatusToolsString() {

		/*
		 * Calculate all tools with VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION as current statuscode
		 */

		List<String> toolsWithVersionError = getAllReadableDataAcquisitionEntities()
				.map(DataAcquisitionAssetEntity::getTool)
				.filter(tool -> {
					// Status codes are compared by their numeric getStatusCode value. A proxy that
					// has no status code yet (null) does not count as having the config version
					// error.
					final IToolConnectorStatusCode statusCode = getManagedProxy(tool.getToolId()).getStatusCode();
					if(statusCode != null) {
						return statusCode.getStatusCode() == VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION.getStatusCode();
					}
					return false;
				})
				.map(selsavelTool -> selsavelTool.getToolAgent().getLogin())
				.collect(Collectors.toList());


		/*
		 * Create output message depending on count of affected tools with VLXWsConnectorStatusCode.ERROR_CONFIG_VERSION
		 */

		if (toolsWithVersionError.size() > 1) {
			// Same count rule as generateDisconnectedToolsString: several tools use the plural
			// key, one uses the singular key, none gives "".
			return text("assettree.device.status.config.plural", String.join(", ", toolsWithVersionError));
		} else if(!toolsWithVersionError.isEmpty()) {
			return text("assettree.device.status.config.singular", String.join(", ", toolsWithVersionError));
		}

		/*
		 * return nothing if no tools have the error code
		 */

		return "";
	}

	// Rebuilds the device-status header inside uiAccess, so it may be called from the tool
	// listener callbacks. The header is hidden when the user can read no tool. Otherwise the popup
	// and the button style are set from the disconnected-tools and config-version messages.
	private void refreshToolIcon() {
		if (!configuration.showDeviceStatus) {
			// Only initGUI with showDeviceStatus creates the popup and listeners, so any other
			// call path reaching here is rejected.
			throw new IllegalStateException("Device status not enabled, but refreshToolIcon was called!");
		}
		if (deviceStatusPopup != null && deviceStatusButton != null) {

			uiAccess(() -> {

				if (getAllReadableDataAcquisitionEntities().findAny().isEmpty()) {
					headerDeviceConnectionLayout.setVisible(false);
				} else {
					headerDeviceConnectionLayout.setVisible(true);

					/*
					 * Get disconnected tools
					 */

					String disconnectedToolsString = generateDisconnectedToolsString();

					/*
					 * Get tools with configuration version error
					 */

					String statusToolsString = generateStatusToolsString();

					/*
					 * Calculate if we should show a warning or not
					 */

					deviceStatusPopup.setContent(new PopupView.Content() {
						@Override
						public String getMinimizedValueAsHTML() {
							// No minimized text is rendered; the popup is opened by the button's
							// click listener instead.
							return null;
						}

						@Override
						public com.vaadin.ui.Component getPopupComponent() {
							final VerticalLayout verticalLayout = new VerticalLayout();

							if (!disconnectedToolsString.equals("")) {
								verticalLayout.addComponent(new Label(disconnectedToolsString));
							}

							if(!statusToolsString.equals("")) {
								verticalLayout.addComponent(new Label(statusToolsString));
							}

							// The OK message appears only when neither problem message exists,
							// matching the "deviceStatusOkay" style chosen below.
							if(disconnectedToolsString.equals("") && statusToolsString.equals("")) {
								verticalLayout.addComponent(new Label(text("assettree.menu.toolstate.ok")));
							}

							return verticalLayout;
						}
					});

					// Removing the opposite style first keeps exactly one of the two status styles
					// on the button after every refresh.
					if (disconnectedToolsString.equals("") && statusToolsString.equals("")) {
						deviceStatusButton.removeStyleName("deviceStatusError");
						deviceStatusButton.addStyleName("deviceStatusOkay");
					} else {
						deviceStatusButton.removeStyleName("deviceStatusOkay");
						deviceStatusButton.addStyleName("deviceStatusError");
					}
				}
			});

		} else {
			throw new IllegalStateException("Popup and Button must be initialized before refreshing data!");
		}
	}

	// Synchronized on this widget, like addCharacteristics and detach, so a tree rebuild and a
	// characteristic rebuild never interleave. With channel linking, the characteristic rows are
	// added again after the inherited rebuild.
	@Override
	public synchronized void refreshTree(UserInteractionController.InteractionControlMessage msg) {
		super.refreshTree(msg);
		if (configuration.enableChannelLinking) {
			addCharacteristics();
		}
		// Widths are recalculated after the rows change, because new characteristic rows can
		// change the width the content needs.
		assetTreeGrid.recalculateColumnWidths();
	}

	// Reads only the first entry of the message's values. It resolves the characteristic asset
	// through the tool's config converter and maps it to its tree bean. The bean is queued in
	// beanUpdateSet when its value is seen for the first time, or when the new max value falls
	// into another priority class than the last one. Example: with warn limit 5 and error limit 8,
	// an old value 4.0 (LOW) followed by 6.0 (MEDIUM) queues the bean, while 4.5 would not.
	protected void onNewCharacteristicValue(String toolId, CharacteristicsMessage message) {
		// An empty values list makes get(0) throw here, before any lookup.
		int channelIndex = message.getValues().get(0).getChannelId();
		int characteristicIndex = message.getValues().get(0).getKpiId();
		// The DAO is closed by try-with-resources when the handler returns, including on the early
		// log-only paths.
		try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
			VLXConnectorService connectorService = EntityServiceFactory.create(VLXConnectorService.class, dao);

			Optional<VlEntityConverter> optConfigConverter = connectorService.getVlEntityConverter(toolId);
			if (optConfigConverter.isPresent()) {
				VlEntityConverter configConverter = optConfigConverter.get();
				Optional<AssetEntity> optCharacteristic = connectorService.getCharacteristicByConfig(toolId, channelIndex, characteristicIndex, configConverter);
				if (optCharacteristic.isPresent()) {
					AssetEntity characteristic = optCharacteristic.get();
					final AssetTreeBean characteristicBean = getBeanForAsset(characteristic);
					float maxValueNew = message.getValues().get(0).getMaxValue();
					if (!lastWorstValueMap.containsKey(characteristicBean)) {
						/* add to update beanUpdateSet, if a new characteristic value arrived,
						 * which was not in lastWorstValueMap before
						 */
						beanUpdateSet.add(characteristicBean);
					}else {
						/* compare the last given characteristic value with the new one
						 * to decide, wether this asset has to be updated
						 */
						KpiRangesEntity ranges = configConverter.createKpiRangesEntity(
								toolId, channelIndex, characteristicIndex, uiController.getCurrentProject());
						float maxValueOld = lastWorstValueMap.get(characteristicBean);
						PriorityClass oldPriority = getSeverityPriorityClass(maxValueOld, ranges);
						PriorityClass newPriority = getSeverityPriorityClass(maxValueNew, ranges);
						if (oldPriority != newPriority) {
							beanUpdateSet.add(characteristicBean);
						}
					}
					// The latest value is stored in both branches, so the next message is compared
					// against this one and not against the first value seen.
					lastWorstValueMap.put(characteristicBean, maxValueNew);
				} else {
					// An unknown channel/KPI pair or a missing converter only logs at info level;
					// the message is dropped and nothing is queued.
					logger.info("Couldn't find AssetEntity of characteristic with channel/characteristic index {}/{} on tool {}!", channelIndex, characteristicIndex, toolId);
				}
			} else {
				logger.info("Couldn't retrieve config for tool {}!", toolId);
			}
		}
	}

	// Walks every bean currently in the grid and keeps the measurement locations that have at
	// least one linked source. It takes the sources that are ChannelMetaAssetEntity and returns
	// the URL of each channel's acquisition entity; initGUI uses these URLs as tool ids for
	// subscriptions. The result depends on the grid content at call time.
	protected List<String> getLinkedToolIds() {
		try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
			AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
			return assetTreeGrid.getAllItems().stream()
					.map(AssetTreeBean::getAsset)
					.filter(assetEntity -> assetEntity.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation))
					.filter(assetEntity -> linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(),
							assetEntity).findAny().isPresent())
					.flatMap(assetEntity -> linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(),
							assetEntity))
					.filter(assetEntity -> assetEntity instanceof ChannelMetaAssetEntity)
					.map(assetEntity -> (ChannelMetaAssetEntity) assetEntity)
					.map(ChannelMetaAssetEntity::getAcquisitionEntity)
					.map(AssetEntity::getUrl)
					.collect(Collectors.toList());
		}
	}

	// Clears the aggregator's cached worst value for this asset before refreshing the rows, so
	// each refreshed severity cell computes a fresh value instead of reusing the cache.
	protected void refreshSeverityIcon(AssetTreeBean bean) {
		if (bean != null) {
			setAggregator.clearCache(EntityId.of(uiController.getCurrentProject()),
					EntityId.of(bean.getAsset()));
			updateAssetAndParents(bean);
		}
	}

	// Refreshes the row, then climbs through the parents while each one is a Characteristic or
	// MeasurementLocation. Example: in a chain characteristic, measurement location, machine, the
	// first two rows are refreshed and the machine row is not, because its type fails the check.
	protected void updateAssetAndParents(AssetTreeBean bean) {
		if (bean == null) return;
		Set<EntityType> assetTypes = bean.getAsset().getEntityTypes();
		if (assetTypes.contains(EntityType.FixedEntityType.Characteristic) ||
				assetTypes.contains(EntityType.FixedEntityType.MeasurementLocation)) {
			// Wrapped in uiAccess because the refresh timer calls this from its own thread.
			uiAccess(() -> getGrid().getDataProvider().refreshItem(bean));
			AssetTreeBean parent = bean.getParent();
			if (parent != null) {
				updateAssetAndParents(parent);
			}
		}
	}
	
	/**
	 * Method to get the updatable AssetTreeBeans
	 * @return AssetTreeBeanSet beanUpdateSet
	 */
	public Set<AssetTreeBean> getBeanUpdateSet() {
		// Returns the live concurrent set, not a copy, so anything added here is refreshed by the
		// next timer run.
		return beanUpdateSet;
	}

	/**
	 * Method to get the {@code SubscriptionSet} subscriptions
	 * @return SubscriptionSet subscriptions
	 */
	public SubscriptionSet getSubscriptions() {
		// Returns the live set, so a caller that unsubscribes through it affects what detach later
		// unsubscribes.
		return subscriptions;
	}

	@Override
	protected void addCustomColumns() {
		// The name column shows each asset's default name, and also uses that name as the tooltip.
		assetTreeGrid.addComponentColumn(item -> {
			AssetTreeBean bean = item;
			final Label label = new Label(bean.getAsset().getDefaultName());
			label.setId("assetLabel");
			label.setDescription(bean.getAsset().getDefaultName());
			return label;
		})
		.setStyleGenerator(item -> {
			AssetTreeBean bean = item;
			// Resolved again for every styled row. A row gets "referred" when it holds the same
			// asset as the selected bean but is a different bean, meaning the asset appears at
			// another path in the tree.
			Optional<AssetTreeBean> selectedBean = findSelectedBean();
			if (selectedBean.isPresent() && !bean.equals(selectedBean.get()) &&
					bean.getAsset().equals(selectedBean.get().getAsset())) return "referred";
			if (bean.isDragged()) return "drag";
			return "";
		})
		.setResizable(false)
		.setCaption(text("assettree.menu.sorting.caption"))
		.setId("beanName")
		.setWidthUndefined()
		.setMinimumWidthFromContent(false)
		.setExpandRatio(1);

		// The context menu column needs both changeable and enableContextMenu; the severity column
		// only needs hideSeverities to be false.
		if (configuration.changeable && configuration.enableContextMenu)
			addContextMenuColumn();

		if (!configuration.hideSeverities)
			addSeverityIconColumn();
		assetTreeGrid.recalculateColumnWidths();
	}

	// Each severity cell first shows an indeterminate progress bar and replaces it once the icon
	// has been computed on the controller's executor. severitySemaphore allows at most four
	// computations at a time; the rest wait inside executor threads. A computation that fails or
	// exceeds 15 minutes is logged and leaves the progress bar in place.
	protected void addSeverityIconColumn() {
		assetTreeGrid.addComponentColumn(item -> {
			AssetTreeBean assetTreeBean = item;
			ProgressBar progressBar = new ProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setSizeFull();
			HorizontalLayout horizontalLayout = new HorizontalLayout(progressBar);
			horizontalLayout.setDefaultComponentAlignment(Alignment.MIDDLE_CENTER);
			horizontalLayout.setSizeFull();
			horizontalLayout.setId("statusIconHolder");
			CompletableFuture.supplyAsync(() -> {
				try {
					severitySemaphore.acquire();
					return getSeverityComponent(assetTreeBean);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					logger.warn("computing severity was interrupted");
				} finally {
					severitySemaphore.release();
				}
				// Reached only after an interrupt, so the cell then shows an empty label instead
				// of an icon.
				return new Label("");
			}, uiController.getExecutorService()).orTimeout(15, TimeUnit.MINUTES).whenComplete((icon, throwable) -> {
				if (throwable != null) {
					logger.error("Error while updating asset tree severity state!", throwable);
				} else {
					// The completion callback runs on an executor thread, so changing the cell
					// layout needs uiAccess.
					uiAccess(() -> {
						horizontalLayout.removeAllComponents();
						horizontalLayout.addComponent(icon);
					});
				}
			});

			return horizontalLayout;
		})
		.setCaption(text("assettree.state"))
		.setSortable(false)
		.setResizable(false)
		.setId("beanSeverity")
		.setWidthUndefined()
		.setMinimumWidthFromContent(true)
		.setExpandRatio(0);
		// The refresh timer is started from here, so it runs only when the severity column is
		// added.
		initializeSeverityIconRefreshTask();
	}

	protected void initializeSeverityIconRefreshTask() {
		// The first run happens immediately, then one run every REFRESH_SEVERITY_ICONS_INTERVAL
		// milliseconds (60000 by default). The interval is read once, at this call.
		severityIconRefreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// beanUpdateSet is a concurrent set that onNewCharacteristicValue fills from event
				// threads while this timer thread iterates it. Each bean is removed before its
				// refresh, so a bean added again meanwhile is kept for the next run.
				for (AssetTreeBean assetTreeBean : beanUpdateSet) {
					beanUpdateSet.remove(assetTreeBean);
					refreshSeverityIcon(assetTreeBean);
					// Logs at info level once per refreshed bean on every run.
					logger.info("Refreshed severity icon for asset {}", assetTreeBean.getAsset().getUrl());
				}
			}
		}, Date.from(Instant.now()), REFRESH_SEVERITY_ICONS_INTERVAL);
	}

	// Builds one menu per row. Each item is first enabled by the project WRITE permission, and the
	// rules below then only disable items. Root rows (no parent) cannot be removed, copied, cut or
	// pasted into; paste also needs a non-null clip. Unlink needs a linked measurement location.
	// Measurement locations take no new layer or paste. With channel linking, every item on a
	// characteristic row ends up disabled.
	protected void addContextMenuColumn() {
		assetTreeGrid.addComponentColumn(item -> {
			AssetTreeBean bean = item;

			MenuBar split = new MenuBar();
			split.addStyleName("borderless");
			split.setId("fullcontextmenu");

			// Checked on every row render, together with beanAssetIsLinkedMloc below, so rendering
			// each row runs a permission check and a link lookup.
			boolean userHasProjectWritePermissions = PermissionChecker.check().forProject(uiController.getCurrentProject()).hasPermission(Subjects.getSubject(), PermissionType.WRITE);

			MenuBar.MenuItem dropdown = split.addItem("", VaadinIcons.ELLIPSIS_DOTS_V, null);
			dropdown.setEnabled(userHasProjectWritePermissions);

			MenuBar.MenuItem miLayer = dropdown.addItem(text("assettree.dialog.add_layer"), VaadinIcons.PLUS_CIRCLE, c -> openAddLayerMenu(bean));
			miLayer.setEnabled(userHasProjectWritePermissions);

			MenuBar.MenuItem miRemove = dropdown.addItem(text("assettree.dialog.remove"), VaadinIcons.MINUS_CIRCLE, c -> openDeleteMenu(bean));
			miRemove.setEnabled(userHasProjectWritePermissions);

			MenuBar.MenuItem miRename = dropdown.addItem(text("assettree.dialog.rename"), VaadinIcons.PENCIL, c -> openRenameMenu(bean));
			miRename.setEnabled(userHasProjectWritePermissions);

			MenuBar.MenuItem miCopy = dropdown.addItem(text("assettree.dialog.copy"), VaadinIcons.COPY_O, c -> copySubtree(bean));
			miCopy.setEnabled(userHasProjectWritePermissions);

			MenuBar.MenuItem miCut = dropdown.addItem(text("assettree.dialog.cut"), VaadinIcons.SCISSORS, c -> cutSubtree(bean));
			miCut.setEnabled(userHasProjectWritePermissions);

			MenuBar.MenuItem miPaste = dropdown.addItem(text("assettree.dialog.paste"), VaadinIcons.PASTE, c -> pasteSubtree(bean));
			miPaste.setEnabled(userHasProjectWritePermissions);

			// Unlinking runs only after the RemoveLinkDialog reports confirmation.
			MenuBar.MenuItem miRemoveLinkedChannel = dropdown.addItem(text("assettree.dialog.unlink"), VaadinIcons.UNLINK, c -> new RemoveLinkDialog(getUI(),
					l -> {
						if (l.isConfirmed()) {
							unlinkChannel(bean);
						}
					}));
			miRemoveLinkedChannel.setEnabled(userHasProjectWritePermissions);

			if (bean.getParent() == null) {
				miRemove.setEnabled(false);
				miCopy.setEnabled(false);
				miCut.setEnabled(false);
			}

			if (clip == null|| bean.getParent() == null) {
				miPaste.setEnabled(false);
			}

			if (!beanAssetIsLinkedMloc(bean)) {
				miRemoveLinkedChannel.setEnabled(false);
			}

			if (bean.getAsset().getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation)) {
				miLayer.setEnabled(false);
				miPaste.setEnabled(false);
			}

			if (configuration.enableChannelLinking) {
				if(bean.getAsset().getEntityTypes().contains(EntityType.FixedEntityType.Characteristic)) {
					miLayer.setEnabled(false);
					miRemove.setEnabled(false);
					miRename.setEnabled(false);
					miPaste.setEnabled(false);
					miCopy.setEnabled(false);
					miCut.setEnabled(false);
				}
			}

			return split;
		})
		.setWidthUndefined()
		.setMinimumWidthFromContent(true)
		.setStyleGenerator(item -> "fullContextMenu")
		.setResizable(false)
		.setId("beanContextMenu")
		.setResizable(false)
		.setExpandRatio(0);
	}

	// Only characteristic and measurement-location assets get an icon; all other rows get an empty
	// HTML label. The aggregator's cached worst value and its latest ranges decide the priority
	// class. When either of them is missing, the NA icon is shown.
	AbstractComponent getSeverityComponent(AssetTreeBean bean) {
		if (!bean.getAsset().isA(EntityType.FixedEntityType.Characteristic, EntityType.FixedEntityType.MeasurementLocation)) {
			return new Label("", ContentMode.HTML);
		}
		try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
			Optional<CachedWorstValue> optValue = setAggregator.getCachedWorstAggregateKpiValueSet(
					EntityId.of(uiController.getCurrentProject()),
					EntityId.of(bean.getAsset()), null);
			Optional<KpiRangesEntity> optRanges = optValue.flatMap(CachedWorstValue::getLatestRanges);
			if (optValue.isPresent() && optRanges.isPresent()) {
				CachedWorstValue value = optValue.get();
				return SeverityIconLoader.getBearingSeverityIcon(getSeverityPriorityClass(value.getMaxValue(), optRanges.get()));
			}
			return SeverityIconLoader.getBearingSeverityIcon(PriorityClass.NA);
		}
	}

	// Uses strict comparisons, so a value equal to a limit falls into the lower class. Example:
	// with warn 5 and error 8, the value 8.0 gives MEDIUM, 8.1 gives HIGH and 5.0 gives LOW.
	protected PriorityClass getSeverityPriorityClass(double value, KpiRangesEntity ranges) {
		SingleValueKPILimitHelper.SingleValueKPILimits limits = SingleValueKPILimitHelper.getSingleValueLimits(new AssetKPIRange(ranges.getRanges()));
		if (value > limits.getError()) {
			return PriorityClass.HIGH;
		}
		if (value > limits.getWarn()) {
			return PriorityClass.MEDIUM;
		}
		return PriorityClass.LOW;
	}

	protected void setUnlinkChannelAvailable(AssetTreeBean bean) {
		// refreshing the row rebuilds its context menu, which sets the Unlink option's availability
		assetTreeGrid.getDataProvider().refreshItem(bean);
	}

	// Accepts only drag data that is a non-empty collection made entirely of ChannelTreeBean, and
	// uses only its first element. The drop target must be a measurement location. When the target
	// has no sources and the channel has no location yet, it links at once; otherwise it asks
	// through RemoveLinkDialog first. A drop outside any row does nothing.
	protected void onItemDrop(TreeGridDropEvent<AssetTreeBean> event) {
		Optional<Object> dragData = event.getDragData();
		if (dragData.isPresent() && dragData.get() instanceof Collection<?>) {
			Collection<?> genericDragDataCollection = (Collection<?>) dragData.get();
			if (genericDragDataCollection.isEmpty() || !genericDragDataCollection.stream().allMatch(ChannelListComponent.ChannelTreeBean.class::isInstance)) {
				return;
			}
			ChannelListComponent.ChannelTreeBean channelTreeBean = (ChannelListComponent.ChannelTreeBean) genericDragDataCollection.toArray()[0];
			if (channelTreeBean.getChannelMetaAssetEntity() == null) {
				Notification.show(text("channelmloclink.assetnotachannel"), Notification.Type.WARNING_MESSAGE);
			} else {
				try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
					AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
					event.getDropTargetRow()
							.ifPresent(assetTreeBean -> {
								if (assetTreeBean.getAsset().getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation)) {
									// A count of zero or less means the measurement location has
									// no linked source yet.
									if (linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), assetTreeBean.getAsset()).count() <= 0 &&
										!linkService.getMeasurementLocationForSource(uiController.getCurrentProject(),
																					 channelTreeBean.getAnyAsset()).isPresent()) {
										itemDropSuccessful(assetTreeBean, channelTreeBean);
									} else {
										new RemoveLinkDialog(this.getUI(),
												l -> {
											if (l.isConfirmed()) {
												itemDropSuccessful(assetTreeBean, channelTreeBean);
											}
										});
									}
								} else {
									Notification.show(text("channelmloclink.assetnotamloc"), Notification.Type.WARNING_MESSAGE);
								}
							});
				}
			}
		}
	}

	// Links only channels that have at least one part in the project configuration. It first
	// removes the target's existing links through unlinkChannel, which also archives that channel
	// data, and then links the new channel. On success it marks the target expanded and notifies
	// ChannelToMeasurementLocationMappingChanged, and the listener registered in initGUI answers
	// that with addCharacteristics.
	protected void itemDropSuccessful(AssetTreeBean assetTreeBean, ChannelListComponent.ChannelTreeBean channelTreeBean) {
		CustomerProject project = this.uiController.getCurrentProject();
		final EntityId<ConfigurationSet> configSetID = EntityId.of(project.getProjectConfiguration());

		try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
			// check whether the dropped channel has any KPIs
			if (treeService.getPartsCount(configSetID,
					EntityId.of(channelTreeBean.getChannelMetaAssetEntity())) > 0) {
				AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
				unlinkChannel(assetTreeBean);
				try {
					linkService.linkAsset(uiController.getCurrentProject(), channelTreeBean.getChannelMetaAssetEntity(), assetTreeBean.getAsset());
					// Adding the bean to expandedBeans as well as expanding it keeps the location
					// open when a later rebuild restores the expansion state.
					expandedBeans.add(assetTreeBean);
					assetTreeGrid.expand(assetTreeBean);
					uiController.notifyListeners(UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged);
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException from linkAsset is reported only as a warning
					// notification and is not logged.
					Notification.show(text("assettree.dialog.warning.dragSourceNoMeasurementLocation"), Notification.Type.WARNING_MESSAGE);
				} catch (AssetEntityLinkService.AssetLinkException e) {
					logger.error("Linking channel to measurement location failed", e);
					// Objects.toString falls back to "" so a link exception without a message
					// still shows a notification.
					Notification.show(Objects.toString(e.getMessage(), ""), Notification.Type.ERROR_MESSAGE);
				}
			} else {
				Notification.show(text("assettree.dialog.warning.dragNoKpi"), Notification.Type.WARNING_MESSAGE);
			}
		}
	}

	@Override
	protected void openAddLayerMenu(AssetTreeBean bean) {
		// The dialog content is swapped into the Panel that is the first component of the
		// ConfirmDialog's VerticalLayout; the casts depend on that layout.
		AddChildDialog addDialog = new AddChildDialog();

		ConfirmDialog cd;
			cd = ConfirmDialog.show(getUI(), text("assettree.dialog.add_layer"), "",
					text("assettree.dialog.add"), text("assettree.dialog.cancel"), l -> {
				if (l.isConfirmed()) {
					addDialog.confirmAddChild(bean);
				}
			});

		cd.setHeight("24em");
		VerticalLayout layout = (VerticalLayout) cd.getContent();
		((com.vaadin.ui.Panel)layout.getComponent(0)).setContent(addDialog);

		// enable / disable the OK Button on the state of the name TextField
		if (addDialog.nameTextField.getValue().isEmpty()) {
			// OK starts disabled while the name is empty and follows the length of the field
			// afterwards. A name of only spaces still enables it, because only length zero is
			// checked.
			cd.getOkButton().setEnabled(false);
		}
		addDialog.nameTextField.addValueChangeListener(l ->
			cd.getOkButton().setEnabled(l.getValue().length() != 0));
	}

	// Sets the name on the entity, merges it in a transaction, and then publishes an
	// AssetChangedEvent on the project's topic. Refreshing the row is left to the caller, as
	// openRenameMenu does.
	protected void renameAsset(AssetTreeBean bean, String newName) {
		AssetEntity asset = bean.getAsset();
		asset.setDefaultName(newName);
		DAOs.consumeWith(AttributeDAO.class,
				uiController.getCurrentProject().getRealm(), aDao -> aDao.inTransaction(em -> aDao.merge(asset)));
		getEventSystem().publishGenericEvent(AssetChangedEvent.generateEventTopic(uiController.getCurrentProject().getId()),
				new AssetChangedEvent(asset.getId()));
	}

	// Does nothing unless the bean is a measurement location with at least one source. For each
	// channel source, one transaction archives that channel's data and removes the links between
	// the location and all of its sources. Listeners are then notified, and the row is refreshed
	// so its context menu drops the Unlink option.
	protected void unlinkChannel(AssetTreeBean bean) {
		if (beanAssetIsLinkedMloc(bean)) {
			try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
				Stream<AssetEntity> sources = linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), bean.getAsset());
				sources.filter(ChannelMetaAssetEntity.class::isInstance)
						.map(ChannelMetaAssetEntity.class::cast)
						.forEach(channel -> {
							dao.inTransaction(em -> {
								archiveChannelData(channel, uiController.getCurrentProject());
								linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), bean.getAsset())
										.forEach(linkedChannel -> linkService.removeLink(uiController.getCurrentProject(), linkedChannel, bean.getAsset()));
							});
						});
				uiController.notifyListeners(UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged);
				// setUnlinkChannelAvailable refreshes the row so its context menu is rebuilt.
				setUnlinkChannelAvailable(bean);
			}
		}
	}

	// Returns true only for a measurement location that has at least one linked source. Each call
	// opens its own DAO, and this runs for every rendered context-menu row.
	protected boolean beanAssetIsLinkedMloc(AssetTreeBean bean) {
        AssetEntity assetEntity = bean.getAsset();
        if (!assetEntity.getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation)) {
		    return false;
        }
        try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
            AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
            return linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), assetEntity).findAny().isPresent();
        }
	}

	// Opens its own DAO on the given project's realm, separate from any DAO held by the caller.
	protected void archiveChannelData(ChannelMetaAssetEntity channel, CustomerProject project) {
		try (ConfigurationDAO dao = new ConfigurationDAO(project.getRealm())) {
			VlConfigVersionService versionService = EntityServiceFactory.create(VlConfigVersionService.class, dao);
			versionService.archiveChannel(channel, project);
		}
	}

	// Uses the same Panel swap and OK-button rule as openAddLayerMenu. On confirmation it renames
	// the asset, shows a notification and refreshes the row inside uiAccess.
	protected void openRenameMenu(AssetTreeBean bean) {
		RenameAssetDialog renameDialog = new RenameAssetDialog();

		ConfirmDialog cd;
		cd = ConfirmDialog.show(this.getUI(), text("assettree.dialog.rename"), "",
				text("assettree.dialog.confirm"), text("assettree.dialog.cancel"), l -> {
					if (l.isConfirmed()) {
							renameAsset(bean, renameDialog.nameTextField.getValue());
							Notify.info(text("assettree.dialog.notify.renamed"), null);
							uiAccess(() -> assetTreeGrid.getDataProvider().refreshItem(bean));
					}
				});

		cd.setHeight("14em");
		VerticalLayout layout = (VerticalLayout)cd.getContent();
		((com.vaadin.ui.Panel)layout.getComponent(0)).setContent(renameDialog);

		// enable / disable the OK Button on the state of the name TextField
		if (renameDialog.nameTextField.getValue().isEmpty()) {
			cd.getOkButton().setEnabled(false);
		}
		renameDialog.nameTextField.addValueChangeListener(l ->
				cd.getOkButton().setEnabled(l.getValue().length() != 0));
	}

	// Rebuilds the characteristic rows. All beans reachable from rootTreeItems are collected
	// first, and every child of each measurement location, whatever its type, is removed. Then,
	// for each link mapping, the bean holding the mapping's object asset gets the subject asset's
	// Characteristic parts as new children, sorted by URL. A mapping without a matching bean is
	// skipped; two matching beans throw IllegalStateException.
	public synchronized void addCharacteristics() {
		try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
			AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
			TreeData<AssetTreeBean> treeData = assetTreeGrid.getTreeData();
			List<AssetTreeBean> beans = rootTreeItems.stream().flatMap(this::getItemsRecursively).collect(Collectors.toList());
			// remove all previous added characteristics
			beans.stream()
					.filter(assetTreeBean -> assetTreeBean.getAsset().isA(EntityType.FixedEntityType.MeasurementLocation))
					.forEach(assetTreeBean -> {
						// The children are copied first, so removing items does not change the
						// list being iterated.
						CopyOnWriteArrayList<AssetTreeBean> assetTreeBeans = new CopyOnWriteArrayList<>(treeData.getChildren(assetTreeBean));
						assetTreeBeans.forEach(treeData::removeItem);
						// The bean keeps its own children list apart from TreeData, so both have
						// to be cleared.
						assetTreeBean.getChildren().clear();
					});

			linkService.getAllMappings(uiController.getCurrentProject()).forEach(mapping -> {
				Optional<AssetTreeBean> optMloc = beans.stream()
						.filter(assetTreeBean -> mapping.getObjectAsset().equals(assetTreeBean.getAsset()))
						.reduce((a, b) -> {
							throw new IllegalStateException("multiple mlocs for one mapping");
						});
				if (optMloc.isEmpty()) {
					return;
				}
				treeService.getPartsEntities(EntityId.of(uiController.getCurrentProject().getProjectConfiguration()), EntityId.of(mapping.getSubjectAsset()))
						.filter(childAssets -> childAssets.getEntityTypes().contains(EntityType.FixedEntityType.Characteristic))
						.sorted(Comparator.comparing(AssetEntity::getUrl))
						.forEach(characteristicAsset -> {
							AssetTreeBean bean = new AssetTreeBean(characteristicAsset, optMloc.get());
							treeData.addItem(optMloc.get(), bean);
						});
			});
		}
		// Runs after the DAO is closed; it refreshes every row and then reapplies the recorded
		// expansion state to the rebuilt tree.
		assetTreeGrid.getDataProvider().refreshAll();
		restoreExpansionState();
	}

	// A bean with any Characteristic child is handled here: its links are removed, listeners are
	// notified, only its row is removed from TreeData and a deleted notification is shown. In that
	// branch super.removeSubTree is not called. Any other bean is removed by the superclass, and a
	// mapping change is notified when channel linking is on.
	@Override
	protected void removeSubTree(AssetTreeBean assetTreeBean) {
		if (assetTreeBean.getChildren().stream().anyMatch(assetBean -> assetBean.getAsset().getEntityTypes().contains(EntityType.FixedEntityType.Characteristic))) {
			synchronized (assetTreeGrid) {
				try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
					AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
					linkService.getSourcesForMeasurementLocation(uiController.getCurrentProject(), assetTreeBean.getAsset())
							.forEach(channelMetaAssetEntity -> linkService.removeLink(uiController.getCurrentProject(),
																					  channelMetaAssetEntity,
																					  assetTreeBean.getAsset()));
					uiController.notifyListeners(UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged);
				}
				assetTreeGrid.getTreeData().removeItem(assetTreeBean);
				assetTreeGrid.getDataProvider().refreshAll();
				Notify.info(text("assettree.dialog.notify.deleted"), assetTreeBean.getAsset().getDefaultName());
			}
		} else {
			super.removeSubTree(assetTreeBean);
			if (configuration.enableChannelLinking) {
				uiController.notifyListeners(UserInteractionController.InteractionControlMessage.ChannelToMeasurementLocationMappingChanged);
			}
		}
	}

	// Expands the bean and then each descendant depth-first, so every layer below it is opened.
	protected void expandAllLayersOfSubtree(AssetTreeBean assetTreeBean) {
		assetTreeGrid.expand(assetTreeBean);
		if (assetTreeBean.hasChildren()) {
			for (AssetTreeBean child : assetTreeBean.getChildren()) {
				expandAllLayersOfSubtree(child);
			}
		}
	}

	// Records the state in expandedBeans and collapsedBeans as well as collapsing the rows, so the
	// bookkeeping lists match the collapsed rows.
	protected void collapseAllMeasurementLocationBeans() {
		assetTreeGrid.getAllItems().stream().filter(assetTreeBean -> assetTreeBean.getAsset().getEntityTypes().contains(EntityType.FixedEntityType.MeasurementLocation))
				.forEach(assetTreeBean -> {
					expandedBeans.remove(assetTreeBean);
					collapsedBeans.add(assetTreeBean);
					assetTreeGrid.collapse(assetTreeBean);
				});
	}

	// Returns the bean whose asset equals the given asset and whose path matches assetPath element
	// by element with equal length, or null when there is none. The path tells apart beans of one
	// asset shown at several places. Example: asset A under [root, m1] and under [root, m2] are
	// two different beans.
	protected AssetTreeBean getBeanForAsset(AssetEntity asset, List<AssetEntity> assetPath) {
		Objects.requireNonNull(asset);
		Optional<AssetTreeBean> optExistingItem = assetTreeGrid.findItem(bean -> {
			if (bean.getAsset().equals(asset)) {
				List<AssetEntity> beanPath = bean.getPath();
				if (beanPath.size() == assetPath.size()) {
					boolean isPathEqual = true;
					for (int pathIndex = 0; pathIndex < beanPath.size(); pathIndex++) {
						if (!beanPath.get(pathIndex).equals(assetPath.get(pathIndex))) {
							isPathEqual = false;
							break;
						}
					}
					return isPathEqual;
				}
			}
			return false;
		});
		return optExistingItem.orElse(null);
	}

	@Override
	protected Optional<AssetTreeBean> findSelectedBean() {
		// Only path-aware controllers can pick out a single bean for an asset that appears more
		// than once. A selected asset without a path logs a warning and gives no selection. Other
		// controllers fall back to the superclass lookup.
		if (uiController instanceof AbstractUserInteractionController) {
			AbstractUserInteractionController aController = (AbstractUserInteractionController) uiController;
			Optional<AssetEntity> optAsset = aController.getCurrentAsset();
			Optional<List<AssetEntity>> optAssetPath = aController.getCurrentAssetPath();
			if (optAsset.isPresent()) {
				if (optAssetPath.isPresent()) {
					return Optional.ofNullable(getBeanForAsset(optAsset.get(), optAssetPath.get()));
				}
				logger.warn("Asset is selected, but without path");
			}
			return Optional.empty();
		}
		logger.warn("{} does not support path selection", uiController.getClass().getSimpleName());
		return super.findSelectedBean();
	}

	@Override
    public void selectAsset(Optional<AssetTreeBean> selection) {
		// An empty selection clears the controller's selection by passing null.
		if (selection.isPresent()) {
			AssetTreeBean mtb = selection.get();
			logger.debug("Selected machinetree item: {}", mtb.getAsset());

			if (uiController instanceof  AbstractUserInteractionController)
			{
				// The controller supports path selection, so the asset is selected together with its path
				logger.debug("Selection with path: {}", mtb.getPath());
				AbstractUserInteractionController c = (AbstractUserInteractionController) uiController;
				c.selectAsset(mtb.getAsset(), mtb.getPath());
			}
			else
			{
				// No path support, only the asset is selected
				logger.debug("Selection without path");
				uiController.selectAsset(mtb.getAsset());
			}
		} else {
			uiController.selectAsset(null);
		}


	}

	// Creates plain AssetTreeBean instances, so the parent-aware equality of
	// MonitoringAssetTreeBean does not apply to beans built through this method.
	@Override
	protected AssetTreeBean createBean(AssetEntity asset, AssetTreeBean parent) {
		return new AssetTreeBean(asset, parent);
	}

	// Picks the help text from the current view's key: "$monitoring" and "$config" have texts, and
	// every other key gives null. It also returns null when there is no navigator or current view.
	// The cast expects the current view to be a GenericPerspective.
	public String getHelpTooltip() {
		String currentPerspectiveKey = "";
    	UI currentUI = UI.getCurrent();
    	if (currentUI.getNavigator() == null) {
    		return null;
    	}
    	if (currentUI.getNavigator().getCurrentView() == null) {
    		return null;
    	}
    	currentPerspectiveKey = ((GenericPerspective) currentUI.getNavigator().getCurrentView()).getKey();

    	switch (currentPerspectiveKey) {
    	case "$monitoring":
			return text("monitoring.assetTree.infoPopup.text");
		case "$config":
			return text("configuration.assetTree.infoPopup.text");
		default:
        	break;
    	}

		return null;
	}

	// Checks and inserts under the map lock, so two threads asking for the same tool id get the
	// same proxy. ToolProxyService is asked at most once per id.
	VlxControlProxy getManagedProxy(String toolId) {
		synchronized (vlxProxies) {
			if (!vlxProxies.containsKey(toolId)) {
				vlxProxies.put(toolId, ToolProxyService.getInstance().forVlxId(toolId));
			}
			return vlxProxies.get(toolId);
		}
	}

	// Calls cleanup on every cached proxy while holding the map lock, so getManagedProxy cannot
	// add an entry during cleanup.
	private void clearManagedProxies() {
		synchronized (vlxProxies) {
			vlxProxies.values().forEach(ToolControlProxy::cleanup);
		}
	}

	// Synchronized like refreshTree and addCharacteristics. It releases the proxies, stops the
	// severity timer and drops the event subscriptions before the inherited detach runs.
	@Override
	public synchronized void detach() {
		clearManagedProxies();
		severityIconRefreshTimer.cancel();
		subscriptions.unsubscribeAll();
		super.detach();
	}

	// The grid's available width changes with maximize and demaximize, so the column widths are
	// recalculated in both cases.
	protected void onMaximize() {
		assetTreeGrid.recalculateColumnWidths();
	}

	protected void onDemaximize() {
		assetTreeGrid.recalculateColumnWidths();
	}

	/**
	 * Sets the time interval in which the {@link #severityIconRefreshTimer} will refresh all icons, which are stored in the {@link #beanUpdateSet}.
	 * @param duration - The time interval in milliseconds
	 */
	protected void setSeverityIconRefreshTimerInterval (int duration) {
		// The value is read only when initializeSeverityIconRefreshTask schedules the timer, so it
		// takes effect only if set before the severity column is added.
		REFRESH_SEVERITY_ICONS_INTERVAL = duration;
	}

	// Setter injection fills treeService, which every constructor leaves unset.
	@Autowired
	public void setTreeService(AssetEntityTreeService treeService) {
		this.treeService = treeService;
	}
	
	// Returns the shared Events instance, which renameAsset uses to publish asset changes.
	public EventSystem getEventSystem() {
		return Events.getInstance();
	}

	// Equality additionally requires equal parents: both null, or equal by their own equals. When
	// parents are of this type too, the comparison walks up the whole parent chain.
	public static final class MonitoringAssetTreeBean extends AssetTreeBean {

		public MonitoringAssetTreeBean(AssetEntity asset, AssetTreeBean parent) {
			super(asset, parent);
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj)) {
				return false;
			}

			// Reached only after super.equals has accepted obj.
			AssetTreeBean other = (AssetTreeBean) obj;
			if (this.getParent() == null) {
				if (other.getParent() != null) {
					return false;
				}
			} else if (!this.getParent().equals(other.getParent())) {
				return false;
			}
			return true;
		}

	}

	// Holds only the new-name field; openRenameMenu reads the field directly and uses it to drive
	// the OK button.
	protected class RenameAssetDialog extends VerticalLayout {

		private final TextField nameTextField = new TextField(text("assettree.dialog.textfield.newname"));

		public RenameAssetDialog() {
			nameTextField.setId("textfield");
			// Requests focus so the user can type the new name right away.
			nameTextField.focus();

			nameTextField.setWidth("18em");

			addComponent(nameTextField);
		}

		public TextField getNameTextField() {
			return nameTextField;
		}
		
	}

	// Holds a name field, an optional template combo, an orientation combo (default H) and an
	// entity type combo (default MeasurementLocation). The orientation combo is visible only while
	// MeasurementLocation is selected.
	protected class AddChildDialog extends VerticalLayout {

		private static final long serialVersionUID = 6408998413864144799L;

		private final TextField nameTextField = new TextField(text("assettree.dialog.textfield.name"));

		private final ComboBox<EntityType.FixedEntityType> entityTypeSelect = new ComboBox<>(text("assettree.dialog.combobox.entitytype"));

		private final ComboBox<TemplateEntity> templateSelect = new ComboBox<>(text("assettree.dialog.combobox.template"));

		private final ComboBox<AssetEnums.Orientation> orientationSelect = new ComboBox<>(text("assettree.dialog.select.orientation"));

		public AddChildDialog() {
			nameTextField.setId("layer-name-textfield");
			nameTextField.focus();
			addComponent(nameTextField);

			// If template selection enabled, a template combobox is initialized and added.
			if (configuration.templateSelectionEnabled) {
				templateSelect.setId("template-select");
				// Templates are loaded once, when the dialog is built, from the current project's
				// realm.
				templateSelect.setItems(DAOs.with(AttributeDAO.class, uiController.getCurrentProject().getRealm(),
						aDao -> aDao.getTemplates(uiController.getCurrentProject()))
						.collect(Collectors.toList()));
				templateSelect.setPopupWidth(null);
				templateSelect.setItemCaptionGenerator(item ->
						item.getName());
				templateSelect.setSelectedItem(null);
				addComponent(templateSelect);
			}

			orientationSelect.setId("orientation-select");
			orientationSelect.setItems(AssetEnums.Orientation.values());
			orientationSelect.setWidth(null);
			orientationSelect.setItemCaptionGenerator(item ->
					text("attributegrid.attribute.measurementLocation.orientation." + item.name()));
			orientationSelect.setEmptySelectionAllowed(false);
			orientationSelect.setSelectedItem(AssetEnums.Orientation.H);

			entityTypeSelect.setId("application-select");
			entityTypeSelect.setItemCaptionGenerator(item ->
					text(String.format("assettree.item.type.%s", item.name())));
			//add bearing and remove machine only if "diagnosisWebapp" is the selected asset type list
			ArrayList<EntityType.FixedEntityType> items = new ArrayList<>(List.of(
					EntityType.FixedEntityType.MachineSet,
					EntityType.FixedEntityType.Machine,
					EntityType.FixedEntityType.MachinePart,
					EntityType.FixedEntityType.MeasurementLocation));
			// The value "diagnosisWebapp" adds Bearing and removes Machine; a missing or other
			// value keeps the four default types.
			String addableAssetType = AppConfig.get().get("addableAssetTypeList");
			if (addableAssetType != null && addableAssetType.equals("diagnosisWebapp")) {
				items.add(EntityType.FixedEntityType.Bearing);
				items.remove(EntityType.FixedEntityType.Machine);
			}
			entityTypeSelect.setItems(items);
			entityTypeSelect.setPopupWidth(null);
			entityTypeSelect.setWidth(null);
			entityTypeSelect.setEmptySelectionAllowed(false);
			entityTypeSelect.setSelectedItem(EntityType.FixedEntityType.MeasurementLocation);
			entityTypeSelect.addValueChangeListener(type ->
				orientationSelect.setVisible(type.getValue().equals(EntityType.FixedEntityType.MeasurementLocation)));

			addComponents(entityTypeSelect, orientationSelect);
		}

		/**
		 * Returns null after a notification when no type is selected. Otherwise it creates the
		 * asset through ProjectAssetTreeTransformer with the asset-creation hooks and rebuilds the
		 * whole tree from the configuration. The template is null when template selection is off,
		 * and the orientation is passed as an Optional.
		 */
		protected AssetTreeBean confirmAddChild(AssetTreeBean parentBean) {
			Objects.requireNonNull(parentBean);
			final String defaultName = nameTextField.getValue();
			final Optional<EntityType.FixedEntityType> optSelectedType = entityTypeSelect.getSelectedItem();
			if (optSelectedType.isEmpty()) {
				Notify.info(text("assettree.dialog.notify.notype"), parentBean.getAsset().getDefaultName());
				return null;
			}
			try (ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
				AssetEntity newChildAsset = new ProjectAssetTreeTransformer(dao)
						.registerAssetCreationHooks(streamAssetCreationHooks())
						.addNewChildAsset(defaultName,
					parentBean.getAsset(),
					optSelectedType.get(),
					uiController.getCurrentProject().getProjectConfiguration(),
					templateSelect.getValue(),
					Optional.ofNullable(orientationSelect.getValue()));

				// This bean is only returned; the grid rows come from buildTreeFromConfig below.
				AssetTreeBean newChildBean = new AssetTreeBean(newChildAsset, parentBean);

				buildTreeFromConfig(null);

				Notify.info(text("assettree.dialog.notify.added_mp"), newChildAsset.getDefaultName());
				return newChildBean;
			}
		}

		/**
		 * Setter for nameTextField.
		 * @param name - Name to be set.
		 */
		public void setName(String name) {
			nameTextField.setValue(name);
		}

		/**
		 * Setter for entityTypeSelect.
		 * @param assetType - FixedEntityType to be set.
		 */
		public void setAssetType(EntityType.FixedEntityType assetType) {
			// Changing the type this way also fires the listener that shows or hides
			// orientationSelect.
			entityTypeSelect.setValue(assetType);
		}

		/**
		 * Setter for orientationSelect.
		 * @param orientation - Orientation to be set.
		 */
		public void setOrientation(AssetEnums.Orientation orientation) {
			orientationSelect.setValue(orientation);
		}

		public ComboBox<AssetEnums.Orientation> getOrientationSelect() {
			return orientationSelect;
		}
	}

}
