/*
 * Lists the current project's routes in a single-selection grid and lets the user create, edit and
 * delete them through a header button, the panel menu and a per-row context menu. The selection is
 * held by the RouteController, not read from the grid: the grid's selection listener copies each
 * change into the controller, and later reads go through getSelectedRoute. initGUI must run before
 * the other methods, because it creates the grid and the edit menu item they use and registers the
 * bus and project listeners. detach removes the bus listener again, and a project switch replaces
 * the controller and reloads the list.
 */
package de.selsavel.server.uielements.widgets;

import com.vaadin.data.ValueProvider;
import com.vaadin.event.selection.SelectionEvent;
import com.vaadin.event.selection.SelectionListener;
import com.vaadin.icons.VaadinIcons;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.themes.ValoTheme;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.types.RouteController;
import de.selsavel.server.eventbus.SelsavelServerMessage;
import de.selsavel.server.events.RouteItemUpdateEvent;
import de.selsavel.server.perspectives.AbstractPerspective;
import de.selsavel.server.perspectives.ViewConfiguration;
import de.selsavel.server.perspectives.impl.diagnosis.AbstractView;
import de.selsavel.server.perspectives.uielements.AbstractUIElement;
import de.selsavel.server.perspectives.uielements.interfaces.SelsavelGridContextMenu;
import de.selsavel.server.perspectives.uielements.types.ContextMenuItem;
import de.selsavel.server.uielements.dialogs.RouteDialog;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnose View, that is used to operate and manage routes
 */
public class RouteListWidget extends AbstractView<ViewConfiguration> implements SelsavelGridContextMenu<RouteEntity> {

	private static final long serialVersionUID = 2196153936302516733L;

	/**
	 * Registration handle returned by the UI's message bus; detach needs it to unregister this
	 * widget.
	 */
	private UUID uuidBusListener;

	private Grid<RouteEntity> routeListGrid;

	/**
	 * Source of the route list and holder of the selected route; replaced whenever the current
	 * project changes.
	 */
	private RouteController routeController;

	/**
	 * Kept as a field so updateControls can enable it only while a route is selected.
	 */
	private MenuBar.MenuItem editRouteMenu;

	private static final Logger logger = LoggerFactory.getLogger(RouteListWidget.class);

	/**
	 * Creates the widget and its route controller.
	 * 
	 * @param parent
	 * @param uiController
	 */
	public RouteListWidget(AbstractPerspective parent, UserInteractionController uiController) {
		super(parent, uiController, "panel.caption.routelist", AbstractUIElement.MaximizeButton.BORDERLESS);
		routeController = new RouteController(uiController, parent.getSelsavelUI());
	}

	/**
	 * Create a {@link RouteDialog} Helper that creates a new route.
	 */
	private RouteDialog getRouteDialog() {
		return new RouteDialog(this.parent, this.uiController, Optional.empty(), this.routeListGrid);
	}

	/**
	 * Create a {@link RouteDialog} Helper that edits an existing route.
	 * 
	 * @param route
	 */
	private RouteDialog getRouteDialog(RouteEntity route) {
		return new RouteDialog(this.parent, this.uiController, Optional.of(route), this.routeListGrid);
	}

	@Override
	protected void initGUI(MenuBar.MenuItem menuParent) {
		menuParent.setIcon(VaadinIcons.ELLIPSIS_DOTS_V);
		menuParent.setStyleName("contextMenu");

		routeListGrid = new Grid<RouteEntity>();
		routeListGrid.setId("routelistgrid");
		routeListGrid.setSizeFull();
		routeListGrid.setSelectionMode(Grid.SelectionMode.SINGLE);

		Grid.Column<RouteEntity, String> routeIdCol = routeListGrid.addColumn((r -> r.getName()));
		routeIdCol.setCaption(text("routelist.col.routeid.caption"));
		routeIdCol.setId("ID");
		
		routeListGrid.setHeaderVisible(true);

		// Registered before refreshRoutes so that a selection restored by refreshRoutes also
		// reaches the controller and the menu state.
		routeListGrid.addSelectionListener(this::routeSelected);

		refreshRoutes();

		Button addRouteButton = new Button(VaadinIcons.PLUS);
		addRouteButton.setId("addroutebutton");
		addRouteButton.setCaption(text("routelist.add.window.caption"));
		addRouteButton.addStyleNames(ValoTheme.BUTTON_QUIET, ValoTheme.BUTTON_ICON_ONLY);
		addRouteButton.addClickListener((c) -> {
			getRouteDialog().show();
		});

		MenuBar menuBar = menuParent.getMenuBar();
		menuBar.setId("routelistmenu");
		MenuBar.MenuItem addRouteMenu = menuParent.addItem("\t" + text("routelist.menu.add"), (m) -> {
			getRouteDialog().show();
		});
		addRouteMenu.setStyleName("addroute-item");
		addRouteMenu.setCheckable(false);
		addRouteMenu.setIcon(VaadinIcons.PLUS);

		String editRouteCaption = text("routelist.menu.edit");
		// One id is shared by the panel menu item's style name and the context menu item's id.
		final String editRouteID = "editroute-item";

		editRouteMenu = menuParent.addItem("\t" + editRouteCaption, (m) -> {
			// The item is disabled while nothing is selected, but this check still keeps get from
			// being called on an empty Optional.
			Optional<RouteEntity> optRoute = getSelectedRoute();
			if (!optRoute.isPresent()) {
				logger.error("edit null route!");
				return;
			}
			getRouteDialog(optRoute.get()).show();
		});

		editRouteMenu.setStyleName(editRouteID);
		editRouteMenu.setIcon(VaadinIcons.EDIT);
		editRouteMenu.setCheckable(false);
		editRouteMenu.setEnabled(false);

		ContextMenuItem<RouteEntity> cmiEditRoute = new ContextMenuItem<>(editRouteCaption, VaadinIcons.EDIT, (route) -> {
			// The clicked row is made the selection before the dialog opens. select fires
			// routeSelected synchronously, which stores the route in the controller, so the
			// getSelectedRoute().get() below returns the clicked route and not a previously
			// selected one.
			Optional<RouteEntity> optRoute = getSelectedRoute();
			if (!optRoute.isPresent()) {
				logger.debug("No route selected! Selecting route...");
				routeListGrid.select(route);
			} else {
				if (!optRoute.get().equals(route)) {
					logger.debug("Selected route does not match desired context menu! Selecting appropriate route...");
					routeListGrid.select(route);
				}
			}
			getRouteDialog(getSelectedRoute().get()).show();
		});
		cmiEditRoute.setId(editRouteID);

		ContextMenuItem<RouteEntity> cmiDeleteRoute = new ContextMenuItem<>(text("routelist.menu.delete"), VaadinIcons.MINUS_CIRCLE,
				(route) -> {
					// The route is removed through a RouteDAO bound to the current project's
					// realm.
					DAOs.consumeWith(RouteDAO.class, uiController.getCurrentProject().getRealm(), (rDao) -> {
						rDao.removeRouteTransactional(route);
					});
					// Deselecting first clears the controller's selection through routeSelected,
					// so the following refresh does not try to reselect the deleted route.
					routeListGrid.deselect(route);
					refreshRoutes();
				});
		cmiDeleteRoute.setId("deleteroute-item");

		addContextMenu(routeListGrid, cmiEditRoute, cmiDeleteRoute);

		setSizeFull();
		addHeaderElement(addRouteButton);
		setContent(routeListGrid);

		uuidBusListener = getSelsavelUI().register(this::onBusEvent);
		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentAssetChanged, this::updateAsset);
		addUiControllerListener(UserInteractionController.InteractionControlMessage.CurrentProjectChanged, this::reloadRoutes);

	}

	/**
	 * Reloads the routes upon switch of current project.
	 * 
	 * @param interactionControlMessage
	 */
	private void reloadRoutes(UserInteractionController.InteractionControlMessage interactionControlMessage) {
		// A fresh controller is created for the new project, and the list is then reloaded from
		// it.
		routeController = new RouteController(uiController, parent.getSelsavelUI());
		refreshRoutes();
	}

	protected void refreshRoutes() {
		// The selection is read before setItems because replacing the items can clear the grid's
		// selection, and that would reach the controller through routeSelected. Reselecting
		// afterwards restores it in both the grid and the controller.
		Optional<RouteEntity> optSelectedRoute = routeController.getSelectedRoute();
		routeListGrid.setItems(routeController.listRoutes());
		if (optSelectedRoute.isPresent()) {
			routeListGrid.select(optSelectedRoute.get());
		}
	}

	public synchronized void updateAsset(UserInteractionController.InteractionControlMessage msg) {
	}

	/**
	 * Answers from the controller, which mirrors the grid's selection through routeSelected.
	 */
	public Optional<RouteEntity> getSelectedRoute() {
		return routeController.getSelectedRoute();
	}

	private void routeSelected(SelectionEvent<RouteEntity> event) {
		logger.debug("selected: {}, {}", event.getFirstSelectedItem().orElse(null),
				Boolean.valueOf(event.isUserOriginated()));

		Optional<RouteEntity> optRoute = event.getFirstSelectedItem();
		// An empty Optional is passed on as well, so a deselection also reaches the controller.
		routeController.selectRoute(optRoute);

		updateControls();
	}

	/**
	 * Update Controls (Menu)
	 */
	protected void updateControls() {
		// The change runs inside the UI's access so it is applied under the session lock,
		// including when a bus event triggers it.
		getSelsavelUI().access(() -> {
			editRouteMenu.setEnabled(getSelectedRoute().isPresent());
		});
	}

	private void onBusEvent(SelsavelServerMessage event) {
		if (event instanceof RouteItemUpdateEvent) {
			/*
			 * (Only) if a route is selected, update
			 * the menu.
			 */
			updateRoute();
		}
	}

	/**
	 * Refresh the current selected route and update the menu,
	 * if a route is selected.
	 */
	private void updateRoute() {
		// Nothing happens without a selection. Otherwise the controller refreshes that route
		// before the menu state is recomputed.
		RouteEntity currentRoute = getSelectedRoute().orElse(null);
		if (currentRoute != null) {
			routeController.refresh(currentRoute);
			updateControls();
		}
	}

	@Override
	public synchronized void detach() {
		// Unregistering before the detach stops the bus from delivering events to this widget.
		getSelsavelUI().unregister(uuidBusListener);
		super.detach();
	}

}
