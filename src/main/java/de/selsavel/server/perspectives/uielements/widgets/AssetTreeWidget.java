/*
 * Shows a project's asset hierarchy in a Vaadin tree grid and keeps the grid's selection in step
 * with the current asset of the user interaction controller. configure must run before initGUI,
 * because initGUI reads the selection mode, filter settings and configuration flags. initGUI
 * builds the grid, buttons and drag source, registers the controller, bus and event listeners, and
 * then builds the tree once. Each rebuild runs buildTreeBeans, which fills rootTreeItems through
 * the chosen filter, and then refreshTree, which loads those beans into the grid, restores
 * expansion from the shared expandedBeans and collapsedBeans sets and re-selects the current
 * asset. Copy, cut, paste and drag moves change the stored tree through
 * ProjectAssetTreeTransformer inside a ConfigurationDAO, then rebuild the grid and restore the
 * moved asset's expanded state.
 */
package de.selsavel.server.perspectives.uielements.widgets;

import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.MeasurementLocation;
import static de.selsavel.server.assetmanagement.EntityType.FixedEntityType.VibrationAccelerationSensor;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.AnalysisCompleted;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.AnalysisFailedNoData;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.AnalysisFailedWithException;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.AnalysisInitialized;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentAssetChanged;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentAssetRefreshed;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.CurrentProjectChanged;
import static de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage.UserChanged;
import static java.util.Objects.requireNonNull;

import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.event.CollapseEvent.CollapseListener;
import com.vaadin.event.ExpandEvent.ExpandListener;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.SerializablePredicate;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.dnd.EffectAllowed;
import com.vaadin.shared.ui.grid.DropLocation;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.TreeGrid;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.GridDragStartListener;
import com.vaadin.ui.components.grid.TreeGridDragSource;
import com.vaadin.ui.dnd.event.DragEndListener;

import de.selsavel.server.assetmanagement.AssetChildSlot;
import de.selsavel.server.assetmanagement.AssetCreationHook;
import de.selsavel.server.assetmanagement.AssetRuleManager;
import de.selsavel.server.assetmanagement.EntityType;
import de.selsavel.server.assetmanagement.NoOpAssetRuleManager;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer;
import de.selsavel.server.data.filter.FilterProvider;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.mass.jpa.entities.FilterConfigurationEntity;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.data.types.beans.AssetTreeBeanProvider;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.KPIThresholdsChangedEvent;
import de.selsavel.server.events.SubTreeDeletedMessage;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.types.AssetChangedEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement.MaximizeButton;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.perspectives.uielements.widgets.filters.AssetTreeFilter;
import de.selsavel.server.perspectives.uielements.widgets.filters.FilterMode;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.uielements.widgets.WarningsWidget;
import de.selsavel.server.userinteraction.UserInteractionController;
import de.selsavel.server.userinteraction.UserInteractionController.InteractionControlMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.dialogs.ConfirmDialog;

import security.Subjects;

/**
 * The tree element is a widget that allows to visualize and navigate the measurement locations. It has optional, configurable columns and status signaling.
 */
@Component("assetTreeWidget")
@Scope(value="prototype")
public class AssetTreeWidget extends AbstractView<AssetTreeWidget.Configuration> implements SelsavelGridContextMenu<AssetTreeBean> {
	private static final long serialVersionUID = 209298170598536017L;

	private static final Logger logger = LoggerFactory.getLogger(AssetTreeWidget.class);

	/**
	 * Handle from registering onBusEvent with the UI; detach uses it to unregister, and it stays
	 * null until initGUI has run.
	 */
	private UUID uuidBusListener;
	/**
	 * Kept while the tree is only hidden, and removed when its UI closes.
	 */
	private final transient SubscriptionSet assetChangedSubscriptions = new SubscriptionSet();

	/**
	 * Beans flagged as dragged at drag start; the drag end listener clears their flag from this
	 * list, so it must hold the same bean instances.
	 */
	protected ArrayList<AssetTreeBean> itemsInDrag = new ArrayList<>();
	protected AssetTreeBean toSelect = null;
	
	/**
	 * Created in initGUI; methods that touch the grid therefore need initGUI to have run first.
	 */
	protected TraditionalSelectionTreeGrid<AssetTreeBean> assetTreeGrid; 

	/**
	 * Passed to the grid in initGUI; configure overwrites it from the configuration, including any
	 * value set by the deprecated constructor.
	 */
	private Grid.SelectionMode selectionMode;

	/**
	 * getMissingChildren asks this manager for the child slots of an asset; subclasses can assign
	 * a different manager.
	 */
	protected AssetRuleManager assetRuleManager = new NoOpAssetRuleManager();

	protected Button measurementPointsButton;
	/**
	 * Starts true to match the filterMeasurementPoints(true) call in initButtons;
	 * toggleMeasurementPointDisplay flips it.
	 */
	private boolean measurementPointsShown = true;

	/**
	 * Read by buildTreeBeans in STATIC mode; setFilterEnabled triggers a rebuild only when this
	 * value actually changes.
	 */
	private boolean isFilterEnabled = false;
	private Button filterToggleButton;
	private Button warningsButton;
	
	/**
	 * Cleared and refilled by buildTreeBeans; refreshTree hands the list to the grid, which takes
	 * child rows from AssetTreeBean::getChildren.
	 */
	protected List<AssetTreeBean> rootTreeItems = new ArrayList<>();
	/**
	 * Instance of the configured filter class, created in configure; null outside STATIC mode,
	 * when no class is named, or when instantiation fails.
	 */
	private AssetTreeFilter staticAssetEntityFilter;

	/**
	 * The bean waiting to be pasted; isCut tells whether the paste moves it or copies it. A cut
	 * paste clears the clip, whereas a copy stays in place so it can be pasted again.
	 */
	protected AssetTreeBean clip = null;
	protected boolean isCut = false;

	/**
	 * The expand and collapse listeners keep the two sets disjoint; refreshTree expands beans in
	 * expandedBeans unless they are in collapsedBeans, so a user's collapse outlasts the default
	 * expansion.
	 */
	protected final HashSet<AssetTreeBean> expandedBeans = new HashSet<>(); // for DND
	protected final HashSet<AssetTreeBean> collapsedBeans = new HashSet<>(); // for DND
	
	/** Default constructor for a tree widget
	 * @param parent The parent of this tree widget.
	 * @param uiController The UI Controller instance.
	 */
	public AssetTreeWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "panel.caption.assettree", MaximizeButton.BORDERLESS);
	}
	
	/** Constructor for a tree widget with custom Title
	 * @param parent The parent of this tree widget.
	 * @param uiController The UI Controller instance.
	 * @param customTitle A custom title for this widget.
	 */
	public AssetTreeWidget(AbstractPerspective parent, UserInteractionController uiController, String customTitle) {
		super(parent, uiController, customTitle, MaximizeButton.BORDERLESS);
	}
	
	/** Constructor for a tree widget with custom selection mode
	 * @param parent The parent of this tree widget.
	 * @param uiController The UI Controller instance.
	 * @param selectionMode One of the {@link Grid.SelectionMode} constants.
	 */
	@Deprecated
	public AssetTreeWidget(AbstractPerspective parent, UserInteractionController uiController, Grid.SelectionMode selectionMode) {
		// configure sets selectionMode again later, so the value stored below counts only if
		// configure does not run afterwards.
		this(parent, uiController);
		this.selectionMode=selectionMode;
	}

	/**
	 * Runs on AnalysisInitialized; the grid stays disabled until a completed or failed analysis
	 * message re-enables it.
	 */
	private void analysisStarted(InteractionControlMessage msg) {
		// disable the tree while the analysis is running
		assetTreeGrid.setEnabled(false);
	}
	
	@Override
	public void configure(Configuration config) {
		super.configure(config);
		// getAssetFilter reads the filter mode and class from the configuration, so it runs after
		// super.configure.
		this.selectionMode = config.selectionMode;
		this.staticAssetEntityFilter = getAssetFilter();
	}
	
	/**
	 * menuParent is the widget's menu entry; its menu bar gets an id, and the measurement point
	 * and filter toggles are added beneath it.
	 */
	public void initGUI(MenuItem menuParent) {
		logger.debug("initGUI");

		menuParent.setIcon(VaadinIcons.ELLIPSIS_DOTS_V);
		menuParent.setStyleName("contextMenu");
		MenuBar menuBar=menuParent.getMenuBar();
		menuBar.setId("assettreemenu");
		
		assetTreeGrid = new TraditionalSelectionTreeGrid<>();
		assetTreeGrid.setId("assettreegrid");
		assetTreeGrid.setSizeFull();
		assetTreeGrid.setSelectionMode(this.selectionMode);
		
		assetTreeGrid.setHeaderVisible(true);

		assetTreeGrid.addStyleName("no-vertical-lines");
		assetTreeGrid.addStyleName("vertical-scroll-only");

		// Only user-originated selections are forwarded; the programmatic select calls in
		// onUpdateAsset would otherwise be sent back to the controller they came from.
		assetTreeGrid.addSelectionListener((SelectionListener<AssetTreeBean>) selectionEvent -> {
			if(!selectionEvent.isUserOriginated()) {
				// we only want react to user originated selections
				return;
			}

			// An empty selection reaches selectAsset as an empty Optional, which clears the
			// controller's current asset.
			selectAsset(selectionEvent.getFirstSelectedItem());
		});
		
		
		// Removing the item from collapsedBeans lets a later refreshTree expand it again.
		assetTreeGrid.addExpandListener((ExpandListener<AssetTreeBean>) event -> {
			expandedBeans.add(event.getExpandedItem());
			collapsedBeans.remove(event.getExpandedItem()); // sort of cache resolution
		});
		
		assetTreeGrid.addCollapseListener((CollapseListener<AssetTreeBean>) event -> {
			expandedBeans.remove(event.getCollapsedItem());
			collapsedBeans.add(event.getCollapsedItem());
		});

		addCustomColumns();

		// Write permission on the current project is checked once here; without it no drag source
		// is attached to the grid.
		boolean userCanDragAndDrop = PermissionChecker.check()
				.forProject(uiController.getCurrentProject())
				.hasPermission(Subjects.getSubject(), PermissionType.WRITE);
		
		if(userCanDragAndDrop) {
			enableDnD();
		} 
		
		// Creates the header buttons, so it must run before they are added to the header below.
		initButtons();

		setSizeFull();
		
		// add buttons to header
		if(configuration.enableWarnings) {
			addHeaderElement(warningsButton);
		}
		addHeaderElement(measurementPointsButton);
		
		menuParent.addItem(text("assettree.menu.togglemp", new Object[0]), VaadinIcons.FILE_TREE_SUB, (MenuBar.Command) c -> toggleMeasurementPointDisplay());

		// The filter button is created in every case, but it is shown and given a menu entry only
		// when a static filter class is configured.
		if(configuration.filterMode == FilterMode.STATIC && configuration.staticFilterClass != null) {
			addHeaderElement(filterToggleButton);
			menuParent.addItem("   "+translator.text("assettree.menu.filter.caption", new Object[0]),VaadinIcons.FILTER,(MenuBar.Command)c -> toggleFilter());
		}
		
		initFilterButtonStatus();

		setContent(assetTreeGrid);

		addUiControllerListener(CurrentProjectChanged, this::buildTreeFromConfig);
		// The two failure messages re-enable the tree, like a completed analysis, so the user can
		// navigate again after a failure.
		addUiControllerListener(msg -> assetTreeGrid.setEnabled(true),
				AnalysisCompleted, AnalysisFailedNoData, AnalysisFailedWithException);
		addUiControllerListener(this::analysisStarted,
				AnalysisInitialized);
		addControllerListener(CurrentAssetChanged, this::onUpdateAsset);
		// Reloads the current asset's entity from the project's realm into its existing bean so
		// that the row redraws with fresh data; nothing happens when there is no current asset.
		addControllerListener(CurrentAssetRefreshed, msg -> {
			Optional<AssetTreeBean> optItem = findSelectedBean();
			if(!optItem.isPresent()) {
				return;
			}

			AssetTreeBean item = optItem.get();
			AssetEntity updatedAsset = DAOs.with(ConfigurationDAO.class, uiController.getCurrentProject().getRealm(),
					dao -> dao.reload(item.getAsset()));
			item.setAsset(updatedAsset);

			uiAccess(() -> assetTreeGrid.getDataProvider().refreshItem(item));
		});
		addControllerListener(UserChanged, this::onUpdateAsset);
		//make sure that the tree gets rebuilt whenever something in the asset tree changed
		String assetChangedTopic = AssetChangedEvent.generateEventTopic(uiController.getCurrentProject().getId());
		assetChangedSubscriptions.add(new SubscriptionSet.Subscription(assetChangedTopic, Events.getInstance().subscribeGenericEvent(assetChangedTopic, AssetChangedEvent.class, (assetChangedEvent, eventMetaData) -> {
			buildTreeFromConfig(null);
			onUpdateAsset(null);
		})));

		uuidBusListener = getSelsavelUI().register(this::onBusEvent);

		// The first build happens only after every listener is registered, so messages that arrive
		// during setup are still handled.
		buildTreeFromConfig(null);
		onUpdateAsset(null);
	}

	/**
	 * The user's stored filter state is used if present, otherwise isStaticFilterEnabledByDefault.
	 * If the filter is missing or cannot be enabled, the toggle button is disabled instead, and
	 * the stored setting is not read.
	 */
	protected void initFilterButtonStatus(){
		try(UserDAO dao = new UserDAO()){
			UserSettings settings = dao.getOrCreateUserSettings();
			
			if(staticAssetEntityFilter != null && staticAssetEntityFilter.canBeEnabled()){
				setFilterEnabled(settings.isAssetFilterSet().orElse(configuration.isStaticFilterEnabledByDefault));
				uiAccess(()->{
					// setFilterEnabled rebuilds only when the state changes, so this queued build
					// makes sure the tree reflects the filter in every case.
					buildTreeFromConfig(null);
				});
			} else {
				filterToggleButton.setEnabled(false);
			}
		}
	}

	/**
	 * Called in initGUI after the grid exists but before the drag source and buttons are set up.
	 */
	protected void addCustomColumns() {
		// to be overwritten in subclasses
	}
	
	protected void openAddLayerMenu(AssetTreeBean clicked) {
		// to be overwritten in subclasses
	}

	protected void openAddMeasurementPointMenu(AssetTreeBean bean) {
		//to be implemented in subclasses
	}

	/**
	 * The asset is removed only if the dialog is confirmed. The dialog first opens with a fixed
	 * text; the first component of its layout is then replaced by an HTML label naming the asset.
	 */
	protected void openDeleteMenu(AssetTreeBean clicked) {
		ConfirmDialog cd = ConfirmDialog.show(getUI(), text("assettree.dialog.remove"), "overridden later", text("assettree.dialog.confirm"), text("assettree.dialog.cancel"), (ConfirmDialog.Listener) l -> {
			if (l.isConfirmed()) {
				removeSubTree(clicked);
			}
		});
		cd.setWidth("700px");
		VerticalLayout layout = (VerticalLayout)cd.getContent();
		// Replacing '<' keeps a name containing it from being read as a tag, since the label is in
		// HTML mode.
		String assetName = clicked.getAsset().getDefaultName().replace("<", "&lt");
		Label labelComponent = new Label(text("assettree.dialog.remove_msg", assetName));
		labelComponent.setContentMode(ContentMode.HTML);
		labelComponent.setWidth("100%");
		layout.replaceComponent(layout.getComponent(0), labelComponent);

	}

	/**
	 * The bean is detached from its parent bean, the controller removes the asset subtree, the row
	 * is removed from the grid's tree data, and a SubTreeDeletedMessage is posted on the bus. A
	 * root bean has no parent, so it is only removed from the grid data.
	 */
	protected void removeSubTree(AssetTreeBean assetTreeBean) {
		if (assetTreeBean.getParent() != null) {
			assetTreeBean.getParent().removeChild(assetTreeBean);
		}
		uiController.removeSubTree(assetTreeBean.getAsset());
		assetTreeGrid.getTreeData().removeItem(assetTreeBean);

		assetTreeGrid.getDataProvider().refreshAll();
		BusProvider.get().post(new SubTreeDeletedMessage(assetTreeBean.getAsset()));

		Notify.info(text("assettree.dialog.notify.deleted"), assetTreeBean.getAsset().getDefaultName());
	}

	/**
	 * Reorders the bean among its siblings under its parent's asset, so the bean must have a
	 * parent. The tree is rebuilt after the DAO is closed.
	 */
	protected void moveAssetFlat(AssetTreeBean bean, ProjectAssetTreeTransformer.MoveDirection moveDirection) {
		try(ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
			new ProjectAssetTreeTransformer(dao)
					.moveAssetFlat(uiController.getCurrentProject().getProjectConfiguration(), bean.getAsset(), bean.getParent().getAsset(), moveDirection)
					.executeIfValid();
		}
		buildTreeFromConfig(null);
	}

	protected void copySubtree(AssetTreeBean bean) {
		isCut = false;
		clip = bean;
		// Redraws every row after the clip changes.
		assetTreeGrid.getDataProvider().refreshAll();

		Notify.info( text("assettree.dialog.notify.copied"), null);
	}

	protected void cutSubtree(AssetTreeBean bean){
		cutSubtree(bean, true);
	}

	protected void cutSubtree(AssetTreeBean bean, boolean showNotification) {
		isCut = true;
		clip = bean;
		assetTreeGrid.getDataProvider().refreshAll();
		if (showNotification) {
			Notify.info(text("assettree.dialog.notify.cut"), null);
		}
	}

	protected void pasteSubtree(AssetTreeBean bean){
		pasteSubtree(bean,  true);
	}

	/**
	 * Requires both a target bean and a clip. A clip without a parent (a root) is refused with an
	 * error. The expanded state is read before the rebuild, because the rebuild replaces the
	 * grid's beans.
	 */
	protected void pasteSubtree(AssetTreeBean bean, boolean showNotification) {
		requireNonNull(bean);
		requireNonNull(clip);

		boolean isExpanded = assetTreeGrid.isExpanded(clip);

		try(ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())){
			ProjectAssetTreeTransformer projectAssetTreeTransformer = new ProjectAssetTreeTransformer(dao);

			if (clip.getParent() == null) {
				Notify.error(text("assettree.dialog.notify.error.root.caption"), text("assettree.dialog.notify.error.root.description"));
				return;
			}

			AssetEntity newAsset;
			// A cut moves the same entity under the target, so the rebuilt tree is searched for
			// the clip's own asset. A copy creates a new asset, which is returned by the
			// operation.
			if (isCut) {
				updateParent(clip, bean, projectAssetTreeTransformer);
				newAsset = clip.getAsset();

				clip = null;
			} else {
				ProjectAssetTreeTransformer.ValidatedOperation<AssetEntity> op =
						projectAssetTreeTransformer.pasteSubtree(uiController.getCurrentProject(), clip.getAsset(), bean.getAsset());

				// An invalid paste returns before any rebuild, so the grid stays as it was.
				if (!op.isValid()) {
					return;
				}

				newAsset = op.executeIfValid();
			}

			buildTreeFromConfig(null);
			restoreExpandedState(newAsset, isExpanded);

			if(showNotification) {
				Notify.info(text("assettree.dialog.notify.pasted"), null);
			}
		}
	}

	/**
	 * Handles a drop of source onto target. ON_TOP makes source a child of target. ABOVE or BELOW
	 * puts source next to target, first moving it under target's parent if the parents differ. For
	 * example, dropping A (parent P) below B (parent Q) runs updateParent(A, Q) and then
	 * moveAssetFlat(A, B, Q, false).
	 */
	protected void moveSubtree(AssetTreeBean source, AssetTreeBean target, DropLocation location) {
		requireNonNull(target);
		requireNonNull(source);

		boolean isExpanded = assetTreeGrid.isExpanded(source);

		AssetEntity newAsset;
		try(ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())){
			ProjectAssetTreeTransformer projectAssetTreeTransformer = new ProjectAssetTreeTransformer(dao);

			// A root has no parent to move away from, so dragging it is refused.
			if (source.getParent() == null) {
				Notify.error(text("assettree.dialog.notify.error.root.caption"), text("assettree.dialog.notify.error.root.description"));
				return;
			}

			if (location == DropLocation.ON_TOP) {
				updateParent(source, target, projectAssetTreeTransformer);
			} else if (target.getParent() != null) {
				if (!(source.getParent().getAsset().equals(target.getParent().getAsset()))) {
					boolean success = updateParent(source, target.getParent(), projectAssetTreeTransformer);
					if(!success) {
						return;
					}
				}
				
				projectAssetTreeTransformer.moveAssetFlat(uiController.getCurrentProject().getProjectConfiguration(), source.getAsset(),
						target.getAsset(), target.getParent().getAsset(), location.equals(DropLocation.ABOVE))
						.executeIfValid();
					
			} else {
				Notify.error(text("assettree.dialog.notify.error.uniqueroot.caption"), text("assettree.dialog.notify.error.uniqueroot.description"));
				return;
			}
			
			newAsset = source.getAsset();
		}

		buildTreeFromConfig(null);
		restoreExpandedState(newAsset, isExpanded);
	}

	/**
	 * Moves source under parentAsset. Returns false without any change if the new parent is a
	 * measurement location, or, with an error notice, if the transformer rejects the move. The
	 * sorting entry under the old parent is removed before the move is executed.
	 */
	private boolean updateParent(AssetTreeBean source, AssetTreeBean parentAsset, ProjectAssetTreeTransformer projectAssetTreeTransformer) {
		if(parentAsset.getAsset().isA(MeasurementLocation)){
			// do not allow creating a subpath below a measurement location.
			return false; 
		}
		
		ProjectAssetTreeTransformer.ValidatedOperation<Void> op =
				projectAssetTreeTransformer.updateParent(
						uiController.getCurrentProject().getProjectConfiguration(),
						source.getAsset(),
						source.getParent().getAsset(),
						parentAsset.getAsset());

		if (!op.isValid()) {
			Notify.error(text("assettree.dialog.notify.error.invalid.caption"), text("assettree.dialog.notify.error.invalid.description"));
			return false;
		}
		
		projectAssetTreeTransformer.removeSortingItemForAsset(
				uiController.getCurrentProject().getProjectConfiguration(),
				source.getAsset(),
				source.getParent().getAsset());

		op.executeIfValid();
		
		return true;
	}

	/**
	 * After a rebuild, collapses the asset's new bean if the old one was collapsed, and always
	 * expands its parent so the moved row is visible.
	 */
	private void restoreExpandedState(AssetEntity asset, boolean isExpanded) {
		// restore expanded state
		AssetTreeBean newBean = getBeanForAsset(asset);
		if (!isExpanded) {
			collapsedBeans.add(newBean);
			expandedBeans.remove(newBean);
			assetTreeGrid.collapse(newBean);
		}

		if (!assetTreeGrid.isExpanded(newBean.getParent())) {
			assetTreeGrid.expand(newBean.getParent());
		}
	}
	
	/**
	 * Returns the rule manager's child slots for the bean's asset whose entity type occurs in none
	 * of the children's types; a null slot list counts as empty. For example, slots X (mandatory)
	 * and Y (optional) with one child of type X give [Y]: hasMissingMandatoryChildren is then
	 * false, and hasMissingChildren is true.
	 */
	private List<AssetChildSlot> getMissingChildren(AssetTreeBean bean) {
		List<AssetChildSlot> children = assetRuleManager.getChildSlots(bean.getAsset());
		List<EntityType> types = bean.getChildren().stream()
				.flatMap(child -> child.getAsset().getEntityTypes().stream())
				.collect(Collectors.toList());
		return Optional.ofNullable(children).orElseGet(Collections::emptyList).stream()
				.filter(child -> !types.contains(child.getEntityType()))
				.collect(Collectors.toList());
	}


	protected boolean hasMissingMandatoryChildren(AssetTreeBean bean) {
		return getMissingChildren(bean).stream()
				.anyMatch(AssetChildSlot::isMandatory);
	}

	protected boolean hasMissingChildren(AssetTreeBean bean) {
		return !getMissingChildren(bean).isEmpty();
	}

	public TreeGrid<AssetTreeBean> getGrid() {
		return assetTreeGrid;
	}

	/**
	 * Only KPIThresholdsChangedEvent is handled; it redraws the row of the controller's current
	 * asset, if that asset is in the grid.
	 */
	protected void onBusEvent(SelsavelServerMessage event) {
		if ((Object) event instanceof KPIThresholdsChangedEvent) {

			findSelectedBean().ifPresent(bean -> uiAccess(() -> assetTreeGrid.getDataProvider().refreshItem(bean)));
		}

	}

	/**
	 * The bean is looked up on the calling thread and the selection is changed inside uiAccess.
	 * The message is not read, so callers pass null. The programmatic select is not
	 * user-originated, so the selection listener ignores it.
	 */
	protected void onUpdateAsset(InteractionControlMessage msg) {
		Optional<AssetTreeBean> beanToSelect = findSelectedBean();

		uiAccess(() -> {
			if (beanToSelect.isPresent()) {
				assetTreeGrid.select(beanToSelect.get());
			} else {
				assetTreeGrid.deselectAll();
			}
		});
	}

	/**
	 * Reloads the asset of the currently selected tree element and refreshes it in the tree widget.
	 */
	protected void refreshAsset(InteractionControlMessage msg){
		Optional<AssetTreeBean> optItem = findSelectedBean();
		if(!optItem.isPresent()) {
			return;
		}
		
		AssetTreeBean item = optItem.get();
		// The reloaded entity is set on the existing bean, so the grid keeps the same row item and
		// refreshItem can redraw it in place.
		AssetEntity updatedAsset = DAOs.with(ConfigurationDAO.class, uiController.getCurrentProject().getRealm(), 
				dao -> dao.reload(item.getAsset()));
		item.setAsset(updatedAsset);

		uiAccess(() -> assetTreeGrid.getDataProvider().refreshItem(item));
	}

	/**
	 * Passes the asset together with the bean's path to the controller; an empty selection sends a
	 * null asset.
	 */
	public void selectAsset(Optional<AssetTreeBean> selection) {
		if (selection.isPresent()) {
			AssetTreeBean mtb = selection.get();
			logger.debug("Selected machinetree item: {}", mtb.getAsset());
			uiController.selectAsset(mtb.getAsset(), mtb.getPath());
		} else {
			uiController.selectAsset((AssetEntity) null);
		}
	}

	/**
	 * Maps the controller's current asset, not the grid's selection, to its bean.
	 */
	protected Optional<AssetTreeBean> findSelectedBean() {
		Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
		return optAsset.map(this::getBeanForAsset);
	}

	protected AssetTreeBean getBeanForAsset(AssetEntity asset) {
		requireNonNull(asset);

		// TODO: can we find a quicker way to access the items in the Grid?
		Optional<AssetTreeBean> optExistingItem = assetTreeGrid.findItem(bean -> bean.getAsset().equals(asset));
		return optExistingItem.orElse(createBean(asset, null));
	}

	protected AssetTreeBean createBean(AssetEntity asset, AssetTreeBean parent) {
		return new AssetTreeBean(asset, parent);
	}

	@SuppressWarnings("unchecked")
	private AssetTreeFilter getAssetFilter(){
		AssetTreeFilter filterPredicate = null;
		if(configuration.filterMode == FilterMode.STATIC && configuration.staticFilterClass != null){
			try {
				Class<AssetTreeFilter> predicateClass = (Class<AssetTreeFilter>) Class.forName(configuration.staticFilterClass);
	
				filterPredicate = predicateClass.getDeclaredConstructor(AssetTreeWidget.class).newInstance(this);
			} catch (ClassNotFoundException e) {
				logger.error("Filter class not found!");
			} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
				logger.error("Exception while instantiating filter class!");
			}
		}
		return filterPredicate;
	}

	/**
	 * Chooses the predicate by filter mode: NONE keeps every asset; STATIC applies the static
	 * filter only when it is enabled and can be enabled; PERSISTENT uses the user's stored filter
	 * for the project, or keeps every asset if there is none. The method is synchronized with
	 * buildTreeFromConfig and refreshTree, so rootTreeItems is not refilled while it is being
	 * rendered.
	 */
	protected synchronized void buildTreeBeans() {
		rootTreeItems.clear();

		AssetTreeBeanProvider provider = new AssetTreeBeanProvider(EntityId.of(uiController.getCurrentProject().getProjectConfiguration()));

		Predicate<AssetEntity> filterPredicate = asset -> true;

		if(configuration.filterMode == FilterMode.STATIC){
			// use static filter
			if(isFilterEnabled && staticAssetEntityFilter != null && staticAssetEntityFilter.canBeEnabled()){
				filterPredicate = staticAssetEntityFilter;
			}
		} else if(configuration.filterMode == FilterMode.PERSISTENT){
			//use user db filter
			Optional<FilterConfigurationEntity> optFilter = DAOs.with(UserDAO.class, userDAO ->
					userDAO.getFilterConfig(Subjects.getCurrentUser(), uiController.getCurrentProject().getProjectConfiguration()));

			if(optFilter.isPresent()){
				filterPredicate = new FilterProvider().buildPredicate(AssetEntity.class, optFilter.get());
			}
		}

		rootTreeItems.addAll(provider.getRootBeans(filterPredicate).collect(Collectors.toList()));
	}

	/**
	 * Rebuilds the beans, then renders them through refreshTree via renderUIC, which receives the
	 * triggering message.
	 */
	protected synchronized void buildTreeFromConfig(InteractionControlMessage msg) {
		buildTreeBeans();

		renderUIC(this::refreshTree, msg);
	}

	public synchronized void refreshTree(InteractionControlMessage msg) {

		// The grid reads children directly from the beans, so the bean hierarchy built by the
		// provider is the tree shown.
		assetTreeGrid.setItems(rootTreeItems, AssetTreeBean::getChildren);

		// calc optimal column width
		assetTreeGrid.recalculateColumnWidths();
		// Fixing each column's current width as its minimum keeps later redraws from making
		// columns narrower than this fit.
		assetTreeGrid.getColumns().forEach(col -> col.setMinimumWidth(col.getWidth()));

		// Marks each root and the beans up to four levels below it as expanded;
		// getItemsRecursively(root, 4) includes depth 0 through 4. Entries in collapsedBeans still
		// win in restoreExpansionState.
		expandedBeans.addAll(rootTreeItems.stream().flatMap(bean -> getItemsRecursively(bean, 4)).collect(Collectors.toList()));
		restoreExpansionState();

		onUpdateAsset(null);
	}
	
	protected void restoreExpansionState() {
		expandedBeans.stream()
		.filter(bean -> !collapsedBeans.contains(bean))
		.forEach(assetTreeGrid::expand);
	}

	/**
	 * Walks the grid's TreeData, not the bean's own child list, and stops at the given depth. For
	 * example, depth 1 returns the bean and its direct children, and depth 0 returns only the
	 * bean. The children are fetched before the depth check.
	 */
	protected Stream<AssetTreeBean> getItemsRecursively(AssetTreeBean rootBean, int depth) {
		@SuppressWarnings("unchecked")
		TreeDataProvider<AssetTreeBean> dp = (TreeDataProvider<AssetTreeBean>) assetTreeGrid.getDataProvider();

		List<AssetTreeBean> children = dp.getTreeData().getChildren(rootBean);

		if (depth == 0) {
			return Stream.of(rootBean);
		} else {
			return Stream.concat(Stream.of(rootBean), children.stream().flatMap(bean -> getItemsRecursively(bean, depth - 1)));
		}
	}

	/**
	 * Uses the bean's own children with no depth limit, so it reaches every descendant; the
	 * recursion is as deep as the tree.
	 */
	protected Stream<AssetTreeBean> getItemsRecursively(AssetTreeBean rootBean) {
		List<AssetTreeBean> children = rootBean.getChildren();

		return Stream.concat(Stream.of(rootBean), children.stream().flatMap(this::getItemsRecursively));
	}

	/**
	 * When showing, the filter is cleared and every item under an expanded parent that has a
	 * measurement-location child is expanded, so the restored points appear inside branches that
	 * are already open.
	 */
	private void filterMeasurementPoints(boolean showMeasurementPoints) {
		@SuppressWarnings("unchecked")
		TreeDataProvider<AssetTreeBean> dp = (TreeDataProvider<AssetTreeBean>) assetTreeGrid.getDataProvider();
		if (showMeasurementPoints) {
			dp.clearFilters();
			for (AssetTreeBean mtb : assetTreeGrid.getAllItems()) {
				if (mtb.getParent() != null && assetTreeGrid.isExpanded(mtb.getParent())) {
					for (AssetTreeBean mtbChild : mtb.getChildren()) {
						if (mtbChild.getAsset().isA(MeasurementLocation)) {
							assetTreeGrid.expand(mtb);
							break;
						}
					}
				}
			}
		} else {
			// Before the points are hidden, the selection moves off them: from a measurement
			// location to its parent, and from a vibration acceleration sensor two levels up. The
			// controller is told directly, because the selection listener ignores programmatic
			// selects.
			Optional<AssetTreeBean> selectedItem = assetTreeGrid.getSelectionModel().getFirstSelectedItem();
			if (selectedItem.isPresent()) {

				AssetTreeBean newSelection = selectedItem.get();
				if (selectedItem.get().getAsset().isA(MeasurementLocation)) {
					newSelection = selectedItem.get().getParent();
				} else if (selectedItem.get().getAsset().isA(VibrationAccelerationSensor)) {
					newSelection = selectedItem.get().getParent().getParent();
				}

				assetTreeGrid.select(newSelection);
				uiController.selectAsset(newSelection.getAsset(), newSelection.getPath());
			}

			// Hides every row whose asset is a measurement location.
			dp.setFilter(AssetTreeBean::getAsset, (SerializablePredicate<AssetEntity>) asset -> !asset.isA(MeasurementLocation));
		}
	}

	private void initButtons(){
		final String[] styles = {"quiet" , "icon-only"};

		measurementPointsButton = new Button(VaadinIcons.FILE_TREE_SUB);
		measurementPointsButton.setId("measurementpointsbutton");
		measurementPointsButton.setDescription("assettree.menu.togglemp");
		measurementPointsButton.addStyleNames(styles);
		measurementPointsButton.addClickListener((ClickListener) c -> toggleMeasurementPointDisplay());

		filterToggleButton = new Button(VaadinIcons.FILTER);
		filterToggleButton.setId("machinetree-filter-button");
		filterToggleButton.setDescription("assettree.menu.filter.caption");
		filterToggleButton.addStyleNames(styles);
		filterToggleButton.addClickListener((ClickListener) c -> toggleFilter());

		// Applies the initial filter button style; since the value matches the field, this does
		// not trigger a rebuild.
		setFilterEnabled(isFilterEnabled);
		// Clears any filter, matching the initial measurementPointsShown value of true.
		filterMeasurementPoints(true);
		
		// A single warnings widget is created here and shown at the click position each time the
		// button is pressed.
		final WarningsWidget warnings = new WarningsWidget(parent, uiController);
		
		warningsButton = new Button(VaadinIcons.WARNING);
		warningsButton.setId("warningsbutton");
		warningsButton.setDescription("machinetree.warnings.desc");
		warningsButton.addStyleNames(styles);
		warningsButton.addClickListener((ClickListener)l -> {
			warnings.show(l.getRelativeX(), l.getRelativeY());
			logger.info("Displaying warnings widget");
		});

		initFilterButtonStatus();
	}
	
	protected void toggleMeasurementPointDisplay() {
		measurementPointsShown = !measurementPointsShown;
		
		filterMeasurementPoints(measurementPointsShown);

		logger.info("Measurement Points Button - view status: {}", measurementPointsShown);
	}

	/**
	 * The new state is saved under LAST_FILTER_STATE in a transaction before it is applied, and
	 * initFilterButtonStatus reads it back on the next start.
	 */
	private void toggleFilter(){
		boolean filter = !isFilterEnabled;
		
		try (UserDAO dao = new UserDAO()) {
			UserSettings settings = dao.getOrCreateUserSettings();
			dao.inTransaction(em ->
				settings.set(UserSettings.UserSettingsKey.LAST_FILTER_STATE, filter)
			);
		}

		setFilterEnabled(filter);
	}

	/**
	 * Sets the button to the "friendly" style when the filter is on and "quiet" when it is off,
	 * with a translated description. A rebuild is queued only on an actual change: for example,
	 * false to false in initButtons does nothing, while false to true from toggleFilter rebuilds
	 * the tree.
	 */
	protected void setFilterEnabled(boolean isFilterEnabled){
		if(isFilterEnabled){
			filterToggleButton.addStyleNames("friendly");
			filterToggleButton.removeStyleNames("quiet");
			filterToggleButton.setDescription(text("assettree.menu.filter.description.on"));
		} else {
			filterToggleButton.removeStyleNames("friendly");
			filterToggleButton.addStyleNames("quiet");
			filterToggleButton.setDescription(text("assettree.menu.filter.description.off"));
		} 
		boolean hasDiff = this.isFilterEnabled != isFilterEnabled;
		this.isFilterEnabled = isFilterEnabled;
		
		if(hasDiff) {
			uiAccess(() -> buildTreeFromConfig(null));
		}
	}

	/**
	 * Makes grid rows draggable with the COPY effect. At drag start the dragged beans become the
	 * drag data and are flagged and redrawn; the list of those beans tells the drag end listener
	 * which ones to reset.
	 */
	protected void enableDnD() {
		TreeGridDragSource<AssetTreeBean> dragSource = new TreeGridDragSource<>(assetTreeGrid);

		dragSource.setEffectAllowed(EffectAllowed.COPY);

		dragSource.addGridDragStartListener((GridDragStartListener<AssetTreeBean>) dragEvent -> {
			dragSource.setDragData(dragEvent.getDraggedItems());

			itemsInDrag.clear();
			for (AssetTreeBean mtb : dragEvent.getDraggedItems()) {
				itemsInDrag.add(mtb);

				mtb.setDragged(true);
				assetTreeGrid.getDataProvider().refreshItem(mtb);
			}
		});

		dragSource.addDragEndListener((DragEndListener<Grid<AssetTreeBean>>) dragEvent -> {
			// Clears both the server-side drag data and the data transfer, so the next drag starts
			// without earlier values.
			dragSource.setDragData(null);
			dragSource.clearDataTransferData();


			for (AssetTreeBean mtb : itemsInDrag) {
				mtb.setDragged(false);
				assetTreeGrid.getDataProvider().refreshItem(mtb);
			}
			itemsInDrag.clear();
		});

	}

	public Class<Configuration> getConfigurationClass() {
		return Configuration.class;
	}

	@Override
	public synchronized void detach() {
		// uuidBusListener is still null if initGUI never ran.
		if(uuidBusListener != null) {
			getSelsavelUI().unregister(uuidBusListener);
		}
		// A perspective switch detaches the tree until it is shown again; only a closing UI
		// frees it.
		if (getUI().isClosing()) {
			assetChangedSubscriptions.unsubscribeAll();
		}
		super.detach();
	}
	
	/**
	 * Instantiates each configured hook class with its no-argument constructor, and creates new
	 * instances each time the stream is consumed. A class that fails to load or construct is
	 * logged and yields a null element, so consumers have to skip nulls.
	 */
	protected Stream<AssetCreationHook> streamAssetCreationHooks() {
		return getConfiguration().assetCreationHooks.stream()
				.map(hookClass -> {
					try {
						return (AssetCreationHook) Class.forName(hookClass).newInstance();
					} catch(Exception ex) {
						logger.error("could not create hook for <{}>", hookClass);
						return null;
					}
				});
	}
	

	public final static class Configuration implements ViewConfiguration {
		public Grid.SelectionMode selectionMode;
		/**
		 * NONE applies no filter; STATIC uses staticFilterClass; PERSISTENT uses the user's stored
		 * filter configuration.
		 */
		protected FilterMode filterMode = FilterMode.NONE;
		/**
		 * Fully qualified class name, loaded with Class.forName; it needs a constructor that takes
		 * an AssetTreeWidget.
		 */
		protected String staticFilterClass = null;
		/**
		 * Used only when the user has no stored filter state.
		 */
		protected boolean isStaticFilterEnabledByDefault = true;
		
		protected boolean changeable;
		protected boolean enableContextMenu;
		protected boolean enableWarnings;
		protected boolean enableRouteColumn;
		protected boolean enableScreenshot;
		protected String assetRulesResource;
		protected boolean enableChannelLinking;
		protected boolean hideSeverities;
		
		protected boolean showDeviceStatus = false;
		protected boolean templateSelectionEnabled = true;
		/**
		 * Class names of AssetCreationHook implementations; by default the list is empty and no
		 * hooks are created.
		 */
		protected List<String> assetCreationHooks = Collections.emptyList();
		protected boolean undefinedWidth = false;
	}
}
