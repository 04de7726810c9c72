/*
 * Renders a tree grid of data acquisition tools, their channels and linked assets, and lets a user
 * with write permission link a channel to a measurement location by drag and drop or through a
 * per-row menu. The caller builds ChannelTreeBean trees and hands them to setRootItemsAndRefresh.
 * Each column then renders a bean by dispatching on which of its three entities it wraps. User
 * actions are passed on to callbacks: the drop listener given to the constructor, plus the add,
 * remove, move, refresh-config and selection listeners set later. Expanded rows are tracked across
 * rebuilds, asset change events for the project trigger a refresh, and the event subscriptions are
 * dropped on detach.
 */
package de.selsavel.server.uielements.components;

import static de.selsavel.server.security.types.PermissionType.WRITE;

import com.vaadin.annotations.StyleSheet;
import com.vaadin.data.TreeData;
import com.vaadin.data.provider.TreeDataProvider;
import com.vaadin.event.CollapseEvent;
import com.vaadin.event.ExpandEvent;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.Position;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.shared.ui.dnd.DropEffect;
import com.vaadin.shared.ui.dnd.EffectAllowed;
import com.vaadin.shared.ui.grid.DropMode;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.MenuBar.MenuItem;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Notification.Type;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.components.grid.TreeGridDragSource;
import com.vaadin.ui.components.grid.TreeGridDropEvent;
import com.vaadin.ui.components.grid.TreeGridDropTarget;

import de.selsavel.server.assetmanagement.EntityType.FixedEntityType;
import de.selsavel.server.assetmanagement.ProjectAssetTreeTransformer.MoveDirection;
import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ChannelMetaAssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.DataAcquisitionAssetEntity;
import de.selsavel.server.data.services.AssetEntityLinkService;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.VLXConnectorService;
import de.selsavel.server.data.types.beans.AssetTreeBean;
import de.selsavel.server.events.EventSystem;
import de.selsavel.server.events.Events;
import de.selsavel.server.events.SubscriptionSet;
import de.selsavel.server.events.types.AssetChangedEvent;
import de.selsavel.server.perspectives.uielements.widgets.TraditionalSelectionTreeGrid;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.tools.Localizer;
import de.selsavel.server.tools.Notify;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.Subjects;

@StyleSheet("channel_list_component.css")
public class ChannelListComponent extends CustomComponent
{
    private static final long serialVersionUID = 5077518435886833205L;
    
    /**
     * Localization key of the asset tree caption, inserted into each explanatory tooltip built by
     * getAddToChannelTreeItemDescriptionText.
     */
    private static final String TRANSLATION_ASSETTREE_CAPTION_ID = "panel.caption.assettree";
    
    private final static Logger logger = LoggerFactory.getLogger(ChannelListComponent.class);

    /**
     * Pixel width of the status and menu columns; the refresh column uses this plus 15, i.e. 50
     * pixels.
     */
    private static final int SMALL_COLUMN_WIDTH = 35;

    /**
     * The grid is the composition root of this component, and every column and listener below is
     * attached to it.
     */
    protected TraditionalSelectionTreeGrid<ChannelTreeBean> treeGrid = new TraditionalSelectionTreeGrid<>();

    /**
     * Beans the user has expanded, reapplied after each rebuild because clearing treeData loses
     * expansion. Freshly built beans match old ones because ChannelTreeBean equality compares only
     * the wrapped entities.
     */
    protected final transient Set<ChannelTreeBean> expandedItems;

    /**
     * Backing hierarchy of the grid's TreeDataProvider; after changing it, refreshAll must be
     * called for the grid to show the change.
     */
    protected final TreeData<ChannelTreeBean> treeData;

    /**
     * Receives the target channel and the dropped measurement location; required, so the
     * constructor rejects null.
     */
    private final transient BiConsumer<ChannelMetaAssetEntity, AssetEntity> dropListener;

    /**
     * The menu callbacks are read only when an item is clicked, so setting them after rows are
     * rendered still takes effect; while one is null its menu item does nothing.
     */
    private transient Consumer<ChannelTreeBean> addListener;

    private transient Consumer<ChannelTreeBean> removeListener;

    private transient BiConsumer<ChannelTreeBean, MoveDirection> moveListener;

    /**
     * Called with the tool entity when the refresh button of a connected tool row is clicked; null
     * makes the click a no-op.
     */
    private transient Consumer<DataAcquisitionAssetEntity> refreshConfigListener;

    private final transient UserInteractionController uiController;
    /**
     * Built once against the project's realm and used only to produce the caption of tool rows in
     * generateLabel.
     */
    private final transient VLXConnectorService vlxConnectorService;

    private transient Consumer<Optional<ChannelTreeBean>> selectionListener;

    /**
     * Event subscriptions owned by this component; detach unsubscribes all of them.
     */
    private final transient SubscriptionSet subscriptions = new SubscriptionSet();

    /**
     * Throws NullPointerException if dropListener, uiController or its current project is null.
     * The realm, the permission check and the event topic are all taken from that project at
     * construction.
     */
    public ChannelListComponent(final BiConsumer<ChannelMetaAssetEntity, AssetEntity> dropListener,
            Function<AssetEntity, String> captionProvider,
            final Function<ChannelMetaAssetEntity, String> channelCaptionProvider,
            UserInteractionController uiController)
    {
        Objects.requireNonNull(dropListener);
        Objects.requireNonNull(uiController);
        Objects.requireNonNull(uiController.getCurrentProject());
        this.uiController = uiController;
        CustomerProject project = uiController.getCurrentProject();
        vlxConnectorService = EntityServiceFactory.create(VLXConnectorService.class,
                new AttributeDAO(project.getRealm()));
        this.dropListener = dropListener;

        setSizeFull();
        setCompositionRoot(treeGrid);
        treeGrid.setId("channellist");
        treeGrid.setSizeFull();
        treeGrid.setHeaderVisible(true);

        // Columns appear in call order; their ids firstColumn to fivthColumn are looked up later
        // by sorting and by the status header, so changing an id means updating those lookups.
        addAssetColumn(channelCaptionProvider);
        addLinkedMeasurementLocationsColumn();
        addToolStatusIconColumn();
        addRefreshConfigButtonColumn();
        addContextMenuColumn();

        expandedItems = new HashSet<>();
        treeGrid.addExpandListener(this::onItemExpand);
        treeGrid.addCollapseListener(this::onItemCollapse);
        treeGrid.addSelectionListener(this::onItemSelected);

        // treeData must exist before the provider wraps it, and the provider reads it on every
        // refresh, so it is mutated in place and never replaced.
        treeData = new TreeData<>();
        treeGrid.setDataProvider(new TreeDataProvider<>(treeData));

        // Evaluated only here, so whether drag and drop is configured is fixed for the component's
        // lifetime.
        boolean userCanDragAndDrop = PermissionChecker.check().forProject(project).hasPermission(Subjects.getSubject(),
                WRITE);

        if (userCanDragAndDrop)
        {
            // ON_TOP makes each drop land on a row rather than between rows; onItemDrop treats
            // that row as the target channel.
            TreeGridDropTarget<ChannelTreeBean> dropTarget = new TreeGridDropTarget<>(treeGrid, DropMode.ON_TOP);
            dropTarget.setDropEffect(DropEffect.COPY);
            dropTarget.addTreeGridDropListener(this::onItemDrop);

            // The dragged beans become the drag data at drag start, so a drop onto another target
            // that accepts this grid's rows receives them as a collection.
            TreeGridDragSource<ChannelTreeBean> dragSource = new TreeGridDragSource<>(treeGrid);
            dragSource.setEffectAllowed(EffectAllowed.COPY);
            dragSource
                    .addGridDragStartListener(dragEvent -> dragSource
                            .setDragData(dragEvent.getDraggedItems()));

            // Drag data is cleared at drag end so a later drag cannot carry beans from a previous
            // one.
            dragSource.addDragEndListener(dragEvent -> {
                dragSource.setDragData(null);
                dragSource.clearDataTransferData();
            });
        }
        treeGrid.recalculateColumnWidths();

        // The event payload is ignored; any asset change in the project re-fetches the current
        // beans and re-sorts, which updates captions without rebuilding the tree.
        UUID nameChangeEvent = getEventSystem().subscribeGenericEvent(
                AssetChangedEvent.generateEventTopic(project.getId()), AssetChangedEvent.class, (event, meta) -> {
                    this.refresh();
                });
        // The topic and subscription id are stored together so detach can unsubscribe them.
        SubscriptionSet.Subscription nameChangeSub = new SubscriptionSet.Subscription(
                AssetChangedEvent.generateEventTopic(project.getId()), nameChangeEvent);
        subscriptions.add(nameChangeSub);
    }

    /**
     * Header sorting is disabled, but the comparator is still needed because refresh and
     * setRootItemsAndRefresh sort programmatically by this column.
     */
    protected void addAssetColumn(final Function<ChannelMetaAssetEntity, String> channelCaptionProvider)
    {
        // The expand ratio of 1 matches the second column, so the two share the free width equally
        // while the fixed-width columns keep their size.
        treeGrid.addComponentColumn(i -> generateLabel(i,
                                                                                                                          channelCaptionProvider))
                .setSortable(false).setCaption(Localizer.text("config.channellist.headerCaption"))
                .setResizable(false).setWidthUndefined().setExpandRatio(1).setMinimumWidthFromContent(false)
                .setId("firstColumn");

        // items of this column are sorted by their asset URL
        treeGrid.getColumn("firstColumn").setComparator(
                (channelTreeBean1, channelTreeBean2) -> ChannelListComponent.this
                        .compareUrl(channelTreeBean1, channelTreeBean2));
    }

    /**
     * Shows the name of the measurement location linked to a channel row; tool and linked asset
     * rows get an empty label.
     */
    protected void addLinkedMeasurementLocationsColumn()
    {
        treeGrid.addComponentColumn(
                i -> generateLinkedMlocLabel(i))
                .setSortable(false).setResizable(false)
                .setWidthUndefined().setExpandRatio(1).setId("secondColumn").setMinimumWidthFromContent(false);
    }

    /**
     * Only tool rows get content. Disconnected gives the exchange icon styled disconnected;
     * connected with an error gives a warning button that opens the error text; connected with no
     * error gives the icon styled connected. Other rows get a null component, leaving the cell
     * empty.
     */
    protected void addToolStatusIconColumn()
    {
        treeGrid.addComponentColumn(i -> {
            Component component = null;
            if (i.dataAcquisitionAssetEntity != null)
            {
                Label connectionStatusImage = new Label(VaadinIcons.EXCHANGE.getHtml(), ContentMode.HTML);
                connectionStatusImage.addStyleName("connectionIcon");
                if (i.connected)
                {
                    if (i.getCurrentError() != null)
                    {
                        // The popup has no minimized content of its own and is opened only by the
                        // warning button's click listener below.
                        PopupView popupView = new PopupView(null,
                                new VerticalLayout(new Label(i.getCurrentError())));
                        popupView.setWidth(500, Sizeable.Unit.PIXELS);

                        Button infoButton = new Button(VaadinIcons.WARNING);
                        infoButton.addStyleNames("borderless", "icon-only", "warning-icon");
                        infoButton.addStyleName("warning");
                        infoButton
                                .addClickListener(event -> popupView.setPopupVisible(true));
                        
                        // Button and popup share one layout so both are part of the same cell
                        // component.
                        component = new CssLayout(infoButton, popupView);
                    } else
                    {
                        connectionStatusImage.removeStyleName("disconnected");
                        connectionStatusImage.addStyleName("connected");
                        component = connectionStatusImage;
                    }
                } else
                {
                    connectionStatusImage.removeStyleName("connected");
                    connectionStatusImage.addStyleName("disconnected");
                    component = connectionStatusImage;
                }
            }
            // Label and CssLayout are both AbstractComponent subclasses, so the cast holds; a null
            // component passes through as an empty cell.
            return (AbstractComponent) component;
        }).setSortable(false).setWidth(SMALL_COLUMN_WIDTH).setResizable(false).setId("thirdColumn");

        // The status column has no text caption; its header shows a link icon rendered as HTML.
        treeGrid.getDefaultHeaderRow().getCell(treeGrid.getColumn("thirdColumn"))
                .setHtml(VaadinIcons.LINK.getHtml());
    }

    /**
     * Renders a refresh button for tool rows only, enabled when the user has write permission at
     * render time.
     */
    protected void addRefreshConfigButtonColumn()
    {
        treeGrid.addComponentColumn(i -> {
            if (i.dataAcquisitionAssetEntity == null)
            {
                return null;
            }
            DataAcquisitionAssetEntity dataAcquisitionAssetEntity = i.dataAcquisitionAssetEntity;

            Button refreshConfigBtn = new Button(VaadinIcons.REFRESH);
            refreshConfigBtn.addStyleName("borderless");
            refreshConfigBtn.setEnabled(userHasProjectWritePermissions());
            refreshConfigBtn.setDescription(Localizer.text("config.channellist.refreshConfigButton"));

            refreshConfigBtn.addClickListener(l -> {
                // Connection state is read from the bean at click time, so setConnected on the
                // same bean changes the outcome without re-rendering the cell.
                if (!i.isConnected())
                {
                    Notify.warn(Localizer.text("config.channellist.refreshConfig.toolNotConnected.caption"),
                                Localizer.text("config.channellist.refreshConfig.toolNotConnected.description"),
                                Position.BOTTOM_RIGHT, false);
                } else
                {
                    if (refreshConfigListener != null)
                    {
                        refreshConfigListener.accept(dataAcquisitionAssetEntity);
                    }
                }
            });

           
            return refreshConfigBtn;
        }).setSortable(false).setWidth(SMALL_COLUMN_WIDTH + 15).setResizable(false).setId("fourthColumn");
    }

    /**
     * Builds a per-row ellipsis menu. Channel rows get add-link and unlink items, tool rows get
     * move up and down items that are created hidden, and linked asset rows get no items.
     */
    protected void addContextMenuColumn()
    {
        treeGrid.addComponentColumn(bean -> {
            // Create a menu bar with all actions in full mode
            MenuBar split = new MenuBar();
            split.addStyleName("borderless");
            split.setId("fullcontextmenu");
            // Top-level item with no text and no command; the actions are its sub-items.
            MenuItem dropdown = split.addItem("", VaadinIcons.ELLIPSIS_DOTS_V, null);
            if(bean.getDataAcquisitionAssetEntity() == null) {
                if(bean.getChannelMetaAssetEntity() != null) {
                    String buttonText = "";
                    // Naming the selected asset in the caption shows which measurement location
                    // the channel would be linked to.
                    Optional<AssetEntity> selectedAsset = uiController.getCurrentAsset();
                    if(selectedAsset.isPresent() && selectedAsset.get().isA(FixedEntityType.MeasurementLocation)) {
                        buttonText = Localizer.text("channellist.dialog.add.caption.mloc", selectedAsset.get().getDefaultName());
                    } else {
                        buttonText = Localizer.text("channellist.dialog.add.caption");
                    }
                    MenuItem linkMlocItem = dropdown.addItem(buttonText, 
                                                         VaadinIcons.PLUS_CIRCLE, c -> {
                                                             if (addListener != null) {
                                                                 addListener.accept(bean);
                                                             }
                                                         });
                    // Each of these three calls opens its own ConfigurationDAO and queries the
                    // link service, so every channel row render does three lookups.
                    linkMlocItem.setEnabled(canAddToChannelTreeItem(bean));
                    linkMlocItem.setDescription(getAddToChannelTreeItemDescriptionText(bean));
                    MenuItem removeLinkItem = dropdown.addItem(Localizer.text("channellist.dialog.unlink.caption"), 
                                                               VaadinIcons.MINUS_CIRCLE, c -> {
                                                                   if (removeListener != null) {
                                                                       removeListener.accept(bean);
                                                                   }
                                                               });
                    // Unlinking is offered only when the channel already has a measurement
                    // location.
                    removeLinkItem.setEnabled(channelBeanIsLinked(bean));
                } else {
                    dropdown.setEnabled(false);
                }
            } else {
                dropdown.addItem(Localizer.text("assettree.dialog.up"), VaadinIcons.ARROW_CIRCLE_UP_O, c -> {
                    if (moveListener != null) {
                        moveListener.accept(bean, MoveDirection.UP);
                    }
                }).setVisible(false);
                dropdown.addItem(Localizer.text("assettree.dialog.down"), VaadinIcons.ARROW_CIRCLE_DOWN_O, c -> {
                    if (moveListener != null) {
                        moveListener.accept(bean, MoveDirection.DOWN);
                    }
                }).setVisible(false);
            }
            // Write permission is checked against the current subject each time a cell is
            // rendered.
            dropdown.setEnabled(userHasProjectWritePermissions());
            return split;
        }).setWidth(SMALL_COLUMN_WIDTH)
                .setStyleGenerator(bean -> "fullContextMenu")
                .setSortable(false).setResizable(false).setId("fivthColumn");
    }

    /**
     * Queries the permission check anew on every call rather than reusing the constructor's
     * result.
     */
    private boolean userHasProjectWritePermissions() {
        return PermissionChecker.check()
                .forProject(uiController.getCurrentProject())
                .hasPermission(Subjects.getSubject(), WRITE);
    }

    public TraditionalSelectionTreeGrid<ChannelTreeBean> getTreeGrid()
    {
        return treeGrid;
    }

    /**
     * Called from the menu column only for channel rows. The DAO uses the project's realm and is
     * closed by try-with-resources before the result is returned.
     */
    public boolean channelBeanIsLinked(ChannelTreeBean bean) {
        try(ConfigurationDAO dao = new ConfigurationDAO(uiController.getCurrentProject().getRealm())) {
            AssetEntityLinkService linkService = EntityServiceFactory.create(AssetEntityLinkService.class, dao);
            ChannelMetaAssetEntity channel = bean.getChannelMetaAssetEntity();
            return linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), channel).isPresent();
        }
    }

    /**
     * Tool rows show the connector service's display string for their tool id, channel rows use
     * the caller's caption provider, and linked asset rows show the default name. The same text is
     * set as the tooltip.
     */
    protected Label generateLabel(final ChannelTreeBean parentBean,
            final Function<ChannelMetaAssetEntity, String> channelCaptionProvider)
    {
        Label label = new Label();

        String value = parentBean.evaluate(
                                           (dataAcquisitionAssetEntity) ->
                                           {
                                               return vlxConnectorService.getToolDisplayString(dataAcquisitionAssetEntity.getTool().getToolId(), uiController);
                                           },
                                           channelCaptionProvider, AssetEntity::getDefaultName);
        label.setValue(value);
        label.setDescription(value);

        return label;
    }

    protected Label generateLinkedMlocLabel(final ChannelTreeBean bean)
    {
        Label l = new Label();
        // TEXT mode shows the location name literally instead of interpreting it as HTML.
        l.setContentMode(ContentMode.TEXT);
        l.setSizeFull();
        bean.consume((dataAcquisitionAssetEntity) -> {
            l.setValue(null);
        }, channelMetaAssetEntity -> {
            // Null when the channel has no link, which leaves the label and its tooltip empty.
            l.setValue(getMlocNameForLinkedChannel(channelMetaAssetEntity));
            l.setDescription(l.getValue());
        }, assetEntity -> {
            l.setValue(null);
        });
        return l;
    }

    public List<ChannelTreeBean> getRootItems()
    {
        return treeData.getRootItems();
    }

    /**
     * Replaces the whole tree. addItems walks each root's children recursively, the provider is
     * refreshed, remembered rows are re-expanded, and the rows are sorted ascending by asset URL.
     */
    public void setRootItemsAndRefresh(List<ChannelTreeBean> rootBeans)
    {
        treeData.clear();
        treeData.addItems(rootBeans, ChannelTreeBean::getChildren);
        treeGrid.getDataProvider().refreshAll();
        treeGrid.expand(expandedItems);
        treeGrid.sort(treeGrid.getColumn("firstColumn"), SortDirection.ASCENDING);
        
    }

    /**
     * Walks the beans' own children lists depth-first in pre-order, not the grid's data. For
     * example, root A with children B and C, where B has child D, yields A, B, D, C.
     */
    public Stream<ChannelTreeBean> getAllItems()
    {
        return getRootItems().stream().flatMap(this::getAllItems);
    }

    private Stream<ChannelTreeBean> getAllItems(
            final ChannelTreeBean bean)
    {
        return Stream.concat(Stream.of(bean),
                             bean.getChildren().stream().flatMap(this::getAllItems));
    }

    protected void onItemExpand(ExpandEvent<ChannelTreeBean> event)
    {
        expandedItems.add(event.getExpandedItem());
    }

    protected void onItemCollapse(CollapseEvent<ChannelTreeBean> event)
    {
        expandedItems.remove(event.getCollapsedItem());
    }

    /**
     * Passes the first selected bean, or an empty Optional when the selection was cleared.
     */
    private void onItemSelected(final SelectionEvent<ChannelTreeBean> event)
    {
        if (selectionListener != null)
        {
            selectionListener.accept(event.getFirstSelectedItem());
        }
    }

    /**
     * Throws NullPointerException for null. Selects the bean whose wrapped asset equals the given
     * one; when none matches, any existing selection is cleared.
     */
    public void selectItem(AssetEntity assetEntity)
    {
        Objects.requireNonNull(assetEntity);
        Optional<ChannelTreeBean> bean = treeGrid
                .findItem(channelTreeBean -> channelTreeBean.getAnyAsset().equals(assetEntity));
        if (bean.isPresent())
            treeGrid.select(bean.get());
        else
            treeGrid.deselectAll();
    }

    /**
     * Empty when nothing is selected; otherwise the asset wrapped by the first selected bean.
     */
    public Optional<AssetEntity> getSelectedItem()
    {
        return treeGrid.getSelectedItems().stream().findFirst().map(ChannelTreeBean::getAnyAsset);
    }

    /**
     * Only collection drag data is handled; anything else is ignored silently. Dragging this
     * grid's own rows yields a collection of ChannelTreeBeans, none of which is an AssetTreeBean,
     * so it ends in the warning. A drop outside any row or onto a non-channel row does nothing.
     */
    protected void onItemDrop(TreeGridDropEvent<ChannelTreeBean> event)
    {
        final Optional<Object> dragData = event.getDragData();
        if (dragData.isPresent() && (dragData.get() instanceof Collection))
        {
            @SuppressWarnings("unchecked")
            Collection<Object> genericDragDataCollection = (Collection<Object>) dragData.get();

            // if user dragged more than one row, use the first
            Optional<AssetTreeBean> optDragAssetTreeBean = genericDragDataCollection.stream()
                    .filter(o -> o instanceof AssetTreeBean).map(o -> (AssetTreeBean) o)
                    .filter(bean -> bean.getAsset().isA(FixedEntityType.MeasurementLocation)).findFirst();

            if (optDragAssetTreeBean.isPresent())
            {
                event.getDropTargetRow().ifPresent(channel -> {
                    if (channel.getChannelMetaAssetEntity() != null)
                    {
                        // The channel is remembered before the listener runs, so a rebuild it
                        // triggers through setRootItemsAndRefresh re-expands this channel to show
                        // the new link.
                        expandedItems.add(channel);
                        dropListener.accept(channel.getChannelMetaAssetEntity(),
                                            optDragAssetTreeBean.get().getAsset());

                        // Expanding directly as well covers the case where the listener does not
                        // rebuild the tree.
                        treeGrid.expand(channel);
                    }
                });
            } else
            {
                Notification.show(Localizer.text("assettree.dialog.warning.dragSourceNoMeasurementLocation"),
                                  Type.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Re-fetches and re-sorts the existing beans without rebuilding, so the tree structure and
     * expansion stay as they are.
     */
    public void refresh()
    {
        treeGrid.getDataProvider().refreshAll();
        treeGrid.sort(treeGrid.getColumn("firstColumn"), SortDirection.ASCENDING);
    }

    /**
     * Replaces any earlier listener; null stops selection notifications.
     */
    public void setSelectionListener(Consumer<Optional<ChannelTreeBean>> selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    /**
     * Replaces all three menu callbacks at once; passing null for one makes its item a no-op.
     */
    public void setContextMenuListeners(final Consumer<ChannelTreeBean> addListener,
            final Consumer<ChannelTreeBean> removeListener, final BiConsumer<ChannelTreeBean, MoveDirection> moveListener)
    {
        this.addListener = addListener;
        this.removeListener = removeListener;
        this.moveListener = moveListener;
    }

    public void setRefreshConfigListener(Consumer<DataAcquisitionAssetEntity> refreshConfigListener)
    {
        this.refreshConfigListener = refreshConfigListener;
    }

    /**
     * False for non-channel rows and for channels that already have a measurement location;
     * otherwise true only when the asset currently selected in the UI is a measurement location.
     * For example, an unlinked channel with no asset selected gives false. The DAO here uses the
     * channel's realm.
     */
    protected boolean canAddToChannelTreeItem(ChannelTreeBean bean) {
        if(bean.getChannelMetaAssetEntity() != null) {
            ChannelMetaAssetEntity channel = bean.getChannelMetaAssetEntity();
            AssetEntityLinkService linkService = null;
            try (ConfigurationDAO configDao = new ConfigurationDAO(channel.getRealm())) {
                linkService = EntityServiceFactory.create(AssetEntityLinkService.class, configDao);
                if(linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), 
                                                               bean.getChannelMetaAssetEntity()).isPresent()) {
                    return false;
                }
            }
            Optional<AssetEntity> optCurrentAsset = uiController.getCurrentAsset();
            return optCurrentAsset.map((assetEntity) -> assetEntity.isA(FixedEntityType.MeasurementLocation)).orElse(false);
        } 
        return false;
    }
    
    /**
     * Returns the default name of the linked measurement location, or null when the channel has
     * none.
     */
    protected String getMlocNameForLinkedChannel(ChannelMetaAssetEntity channel) {
        AssetEntityLinkService linkService = null;
        try (ConfigurationDAO configDao = new ConfigurationDAO(channel.getRealm())) {
            linkService = EntityServiceFactory.create(AssetEntityLinkService.class, configDao);
            Optional<AssetEntity> optMloc = linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), 
                                                                                       channel);
            if(optMloc.isPresent()) {
                AssetEntity mloc = optMloc.get();
                return mloc.getDefaultName();
            }
        }
        return null;
    }
    
    /**
     * Explains why adding is disabled. Checks run in the same order as canAddToChannelTreeItem:
     * already linked, then no asset selected, then selected asset not a measurement location.
     * Returns null when adding is allowed or the bean is not a channel.
     */
    protected String getAddToChannelTreeItemDescriptionText(ChannelTreeBean bean) {
        if(bean.getChannelMetaAssetEntity() != null) {
            ChannelMetaAssetEntity channel = bean.getChannelMetaAssetEntity();
            AssetEntityLinkService linkService = null;
            try (ConfigurationDAO configDao = new ConfigurationDAO(channel.getRealm())) {
                linkService = EntityServiceFactory.create(AssetEntityLinkService.class, configDao);
                if(linkService.getMeasurementLocationForSource(uiController.getCurrentProject(), 
                                                               bean.getChannelMetaAssetEntity()).isPresent()) {
                    return Localizer.text("channellist.dialog.add.channel.mlocAlreadyLinked", 
                                          Localizer.text(TRANSLATION_ASSETTREE_CAPTION_ID));
                }
            }
            Optional<AssetEntity> optAsset = uiController.getCurrentAsset();
            if(!optAsset.isPresent()) {
                return Localizer.text("channellist.dialog.add.channel.noAssetSelected", 
                                      Localizer.text(TRANSLATION_ASSETTREE_CAPTION_ID));
            } else if (!optAsset.get().isA(FixedEntityType.MeasurementLocation)) {
                return Localizer.text("channellist.dialog.add.channel.assetNotAMloc", 
                                      Localizer.text(TRANSLATION_ASSETTREE_CAPTION_ID));
            }
        } 
        return null;
    }
    
    /**
     * Orders rows by the natural order of their wrapped assets' URLs; getAnyAsset throws
     * IllegalStateException for a bean that wraps no entity or more than one.
     */
    protected int compareUrl(final ChannelTreeBean channelTreeBean1,
            final ChannelTreeBean channelTreeBean2)
    {
        return channelTreeBean1.getAnyAsset().getUrl()
                .compareTo(channelTreeBean2.getAnyAsset().getUrl());
    }

    public SubscriptionSet getSubscriptions()
    {
        return subscriptions;
    }

    /**
     * Called from the constructor, so a subclass override runs before that subclass's own fields
     * are initialized.
     */
    public EventSystem getEventSystem()
    {
        return Events.getInstance();
    }
    
    /**
     * Unsubscribing first stops asset change events from refreshing a grid that is being detached.
     */
    @Override
    public synchronized void detach()
    {
        subscriptions.unsubscribeAll();
        super.detach();
    }

    public UserInteractionController getUiController()
    {
        return uiController;
    }

    /**
     * Tree row that must wrap exactly one of a tool, a channel or a linked asset. The rule is
     * checked lazily by getAnyAsset, consume and evaluate, not at construction. Equality and hash
     * use only the three entities, so children, connection state and error text do not change a
     * bean's identity in sets such as expandedItems.
     */
    public static class ChannelTreeBean
    {
        protected DataAcquisitionAssetEntity dataAcquisitionAssetEntity = null;
        protected ChannelMetaAssetEntity channelMetaAssetEntity = null;
        protected AssetEntity linkedAsset = null;
        
        /**
         * Mutable list returned as is by getChildren; setRootItemsAndRefresh and getAllItems read
         * the hierarchy from it.
         */
        protected List<ChannelTreeBean> children = new ArrayList<>();

        /**
         * Connection state and error apply to tool rows. setCurrentError enforces that, but
         * setConnected does not.
         */
        protected boolean connected = false;
        protected String currentError;

        public ChannelTreeBean(final DataAcquisitionAssetEntity dataAcquisitionAssetEntity)
        {
            this.dataAcquisitionAssetEntity = dataAcquisitionAssetEntity;
        }

        public ChannelTreeBean(final ChannelMetaAssetEntity channelMetaAssetEntity)
        {
            this.channelMetaAssetEntity = channelMetaAssetEntity;
        }
        
        public ChannelTreeBean(final AssetEntity linkedAsset)
        {
            this.linkedAsset = linkedAsset;
        }

        public DataAcquisitionAssetEntity getDataAcquisitionAssetEntity()
        {
            return dataAcquisitionAssetEntity;
        }

        public ChannelMetaAssetEntity getChannelMetaAssetEntity()
        {
            return channelMetaAssetEntity;
        }
        
        public AssetEntity getLinkedAsset()
        {
            return linkedAsset;
        }

        /**
         * Validates first, then returns whichever of the three entities is non-null.
         */
        public AssetEntity getAnyAsset()
        {
            validateBean();
            return Stream.of(dataAcquisitionAssetEntity, channelMetaAssetEntity, linkedAsset)
                    .filter(Objects::nonNull).findFirst().orElse(null);
        }
        
        public boolean isConnected()
        {
            return connected;
        }

        public String getCurrentError()
        {
            return currentError;
        }

        public List<ChannelTreeBean> getChildren()
        {
            return children;
        }

        public void setConnected(boolean connected)
        {
            this.connected = connected;
        }

        /**
         * Throws IllegalStateException unless the bean wraps a tool; null is accepted and clears
         * the error, which restores the plain connected icon.
         */
        public void setCurrentError(String currentError)
        {
            if (dataAcquisitionAssetEntity == null)
            {
                throw new IllegalStateException(
                        "Can't set the status code for a bean which is not a data acquisition entity!");
            }
            this.currentError = currentError;
        }
        
        /**
         * Counts the non-null entities. For example, a bean with both a channel and a linked asset
         * counts 2 and fails with "both types", while a bean with none counts 0 and fails with "no
         * types".
         */
        private void validateBean()
        {
            int channelTypeCount = 0;
            channelTypeCount += dataAcquisitionAssetEntity != null ? 1 : 0;
            channelTypeCount += channelMetaAssetEntity != null ? 1 : 0;
            channelTypeCount += linkedAsset != null ? 1 : 0;
            if (channelTypeCount > 1)
            {
                throw new IllegalStateException("Bean can't contain both types!");
            }
            if (channelTypeCount <= 0)
            {
                throw new IllegalStateException("Bean can't contain no types!");
            }
        }

        /**
         * Validates, then calls only the callback matching the wrapped entity, checking tool, then
         * channel, then linked asset.
         */
        public void consume(Consumer<DataAcquisitionAssetEntity> selsavelUserConsumer,
                Consumer<ChannelMetaAssetEntity> signalMetaDataConsumer, Consumer<AssetEntity> linkedAssetConsumer)
        {
            validateBean();
            if (dataAcquisitionAssetEntity != null)
            {
                selsavelUserConsumer.accept(dataAcquisitionAssetEntity);
            } else if(channelMetaAssetEntity != null)
            {
                signalMetaDataConsumer.accept(channelMetaAssetEntity);
            } else {
                linkedAssetConsumer.accept(linkedAsset);
            }
        }

        /**
         * Same dispatch as consume, but returns the chosen function's result.
         */
        public <T> T evaluate(
                Function<DataAcquisitionAssetEntity, T> dataAcquisitionAssetEntityTFunction,
                Function<ChannelMetaAssetEntity, T> channelMetaAssetEntityTFunction,
                Function<AssetEntity, T> assetEntityTFunction)
        {
            validateBean();
            if (dataAcquisitionAssetEntity != null)
            {
                return dataAcquisitionAssetEntityTFunction.apply(dataAcquisitionAssetEntity);
            } else if (channelMetaAssetEntity != null)
            {
                return channelMetaAssetEntityTFunction.apply(channelMetaAssetEntity);
            } else {
                return assetEntityTFunction.apply(linkedAsset);
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            // getClass rather than instanceof, so a subclass instance never equals a plain
            // ChannelTreeBean even with the same entities.
            if (o == null || getClass() != o.getClass())
                return false;
            ChannelTreeBean that = (ChannelTreeBean) o;
            return Objects.equals(dataAcquisitionAssetEntity, that.dataAcquisitionAssetEntity) &&
                    Objects.equals(channelMetaAssetEntity, that.channelMetaAssetEntity) &&
            		Objects.equals(linkedAsset, that.linkedAsset);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(dataAcquisitionAssetEntity, channelMetaAssetEntity, linkedAsset);
        }
    }
}
