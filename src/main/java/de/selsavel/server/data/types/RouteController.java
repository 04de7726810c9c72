package de.selsavel.server.data.types;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.RouteDAO;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteItemEntity;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.eventbus.BusProvider;
import de.selsavel.server.events.RouteItemUpdateEvent;
import de.selsavel.server.events.RouteSelectionEvent;
import de.selsavel.server.types.EventCycleUnit;
import de.selsavel.server.userinteraction.UserInteractionController;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Route operations are scoped to the current project of the UI controller. The null checks on bus
 * guard a field that is not final, although the constructor rejects null.
 */
public class RouteController {
    private final UserInteractionController uiController;
    private BusProvider bus;
    private static final Logger logger = LoggerFactory.getLogger(RouteController.class);


    public RouteController(UserInteractionController uiController, BusProvider bus) {
        Objects.requireNonNull(uiController);
        Objects.requireNonNull(bus);
        this.bus = bus;
        this.uiController = uiController;
    }

    public Collection<RouteEntity> listRoutes() {
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            return dao.streamProjectRoutes(uiController.getCurrentProject()).collect(Collectors.toList());
        }
    }

    /**
     * creates a new route
     *
     * @param id          id of the route, should be it's unique name
     * @param description description for the route
     * @return optional of the created route entity
     */
    public Optional<RouteEntity> createRoute(String id, String description) {
        RouteEntity route;
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            // The existence check runs before, and outside, the save. Two concurrent calls with
            // the same id can both pass it.
            if (dao.findRoute(uiController.getCurrentProject(), id).isPresent()) {
                logger.error("route {} already exists in project {}.", id, uiController.getCurrentProject());
                return Optional.empty();
            }
            route = dao.createRoute(uiController.getCurrentProject(), id, description);
            dao.saveRoute(route);
        }
        return Optional.of(route);
    }

    /**
     * creates a new route with maintenance event
     *
     * @param id          id of the route, should be it's unique name
     * @param description description for the route
     * @param startTime   start time for the route event
     * @param cycleValue  cycle value for the event
     * @param cycleUnit   cycle unit for the event
     * @return optional of the created route entity
     */
    public Optional<RouteEntity> createRoute(String id, String description, OffsetDateTime startTime, int cycleValue, EventCycleUnit cycleUnit) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(startTime);
        Objects.requireNonNull(cycleUnit);

        RouteEntity route;
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            if (dao.findRoute(uiController.getCurrentProject(), id).isPresent()) {
                logger.error("route {} already exists in project {}.", id, uiController.getCurrentProject());
                return Optional.empty();
            }
            route = dao.getInTransaction(em -> {
                RouteEntity newRoute;
                newRoute = dao.createRoute(uiController.getCurrentProject(), id, description);
                dao.saveRoute(newRoute);
                dao.setRouteMaintenanceEvent(newRoute, startTime)
                        .setCycle(cycleValue, cycleUnit)
                        .setCycleActive(true);
                return newRoute;
            });
        }
        // The route was built inside the transaction that also attaches the maintenance event, so
        // both are saved together or not at all.
        return Optional.ofNullable(route);
    }

    /**
     * sets given parameter as selected route in current project
     *
     * @param optRoute optional route
     */
    public void selectRoute(Optional<RouteEntity> optRoute) {
        try (UserDAO dao = new UserDAO()) {
            dao.inTransaction(em -> {
                UserSettings settings = dao.getOrCreateUserSettings();
                // With no route, 0 is stored. getSelectedRoute treats any id of 0 or less as no
                // selection.
                settings.set(UserSettings.UserSettingsKey.LAST_ROUTE_ID, optRoute.map(AbstractEntity::getId).orElse(0L));
            });
            // The route is reloaded before it is handed to the UI controller, so the selection
            // carries current database state. The event below still carries the route that was
            // passed in.
            optRoute.ifPresent((route) -> uiController.selectRoute(refresh(route)));
        }
        if (bus != null) {
            bus.post(new RouteSelectionEvent(optRoute));
        }
    }

    public void routeChanged(Optional<RouteEntity> optRoute) {
        if (bus != null) {
            bus.post(new RouteSelectionEvent(optRoute));
        }
    }

    public RouteEntity clearRoute(RouteEntity route) {
        if (route == null) {
            return null;
        }
        RouteEntity result;
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            result = dao.getInTransaction(em -> {
                RouteEntity merged = dao.merge(route);
                merged.clearItems();
                return merged;
            });
        }
        if (bus != null) {
            bus.post(new RouteItemUpdateEvent());
        }
        return result;
    }

    public RouteEntity removeItems(RouteEntity route, Collection<RouteItemEntity> items) {
        Objects.requireNonNull(route);
        Objects.requireNonNull(items);

        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            RouteEntity routeEntity = dao.getInTransaction(em -> {
                RouteEntity result = dao.merge(route);
                result.removeItems(items);
                // Each removed item is detached from its route and merged, so its route reference
                // is cleared in the database too, not only removed from the collection.
                items.forEach((routeItemEntity -> {
                    routeItemEntity.setRoute(null);
                    em.merge(routeItemEntity);
                }));
                em.flush();
                return result;
            });
            if (bus != null) {
                bus.post(new RouteItemUpdateEvent());
            }
            return routeEntity;
        }
    }

    public RouteEntity removeAssets(RouteEntity route, Collection<AssetEntity> assets) {
        Objects.requireNonNull(route);
        Objects.requireNonNull(assets);
        // Items are matched against the route as passed, before the merge. Items the caller's copy
        // lacks are not removed. This method posts no update event.
        List<RouteItemEntity> filteredList = route.getItems().stream().filter(rie -> assets.stream().anyMatch(asset -> rie.getAsset().equals(asset))).collect(Collectors.toList());
        RouteEntity result;
        try (final RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            result = dao.getInTransaction(em -> {
                RouteEntity merged = dao.merge(route);
                merged.removeItems(filteredList);
                return merged;
            });
        }
        return result;
    }

    public RouteEntity addItems(RouteEntity route, int insertIndex, Stream<AssetEntity> assets) {
        Objects.requireNonNull(route);
        Objects.requireNonNull(assets);
        // Ids below 1 mark a route that has not been persisted; new items need a saved route to
        // reference.
        if (route.getId() < 1) {
            throw new IllegalStateException("persist route first!");
        }

        RouteEntity result;
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            result = dao.getInTransaction((em) -> {
                RouteEntity merged = dao.merge(route);
                merged.addItems(
                        insertIndex,
                        assets.filter(asset -> route.getItems().stream().noneMatch(rie -> rie.getAsset().equals(asset)))
                                .map((asset -> em.merge(new RouteItemEntity(merged, asset))))
                                .collect(Collectors.toList()));
                return merged;
            });
        }
        if (bus != null) {
            bus.post(new RouteItemUpdateEvent());
        }
        return result;
    }

    public RouteEntity refresh(RouteEntity routeEntity) {
        RouteEntity result;
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            result = dao.reload(routeEntity);
        }
        return result;
    }

    public RouteEntity moveItems(RouteEntity route, Collection<RouteItemEntity> items, int index) {
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            RouteEntity routeEntity = dao.getInTransaction(em -> {
                RouteEntity result = dao.merge(route);
                List<RouteItemEntity> tempList = new ArrayList<>(result.getItems());
                // The insertion index is corrected the same way as for galleries. Example: moving
                // items at 0 and 1 to index 4 inserts them at 2.
                int minusIndex = (int) items.stream().filter(item -> item.getIndex() < index).count();
                int newIndex = index - minusIndex;
                tempList.removeAll(items);
                tempList.addAll(newIndex, items.stream().map(dao::merge).collect(Collectors.toList()));
                int i = 0;
                for (RouteItemEntity item : tempList) {
                    item.setIndex(i++);
                }
                // The item collection is rebuilt in the new order, so the route's list matches the
                // indices just written.
                result.clearItems();
                result.addItems(0, tempList);
                // The refresh happens after the index changes are made on managed items, and the
                // flush then writes them before the transaction ends.
                dao.refresh(result);
                em.flush();
                return result;
            });
            if (bus != null) {
                bus.post(new RouteItemUpdateEvent());
            }
            return routeEntity;
        }
    }

    public Optional<RouteEntity> getSelectedRoute() {
        try (UserDAO dao = new UserDAO(); RouteDAO rDao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            // The stored last route id is per user, not per project. A route from another
            // project's realm is looked up only by id here.
            long id = dao.getReadOnlySettings().get(UserSettings.UserSettingsKey.LAST_ROUTE_ID, 0L);
            if (id > 0) {
                return rDao.getByIdIfExists(RouteEntity.class, id);
            }
        }
        return Optional.empty();
    }

    /**
     * allows to update a route. The saveFunction is executed in a transaction.
     * @param route the route to save. It must be a persisted object!
     * @param saveFunction the function to execute for updating the route
     * @return the updated route
     */
    public RouteEntity saveRoute(RouteEntity route, BiConsumer<RouteDAO, RouteEntity> saveFunction) {
        Objects.requireNonNull(saveFunction);
        Objects.requireNonNull(route);

        // Ids below 1 mean the route is not persisted. The function receives the instance loaded
        // by id, not the caller's object, and the loaded instance is what gets returned.
        if(route.getId() < 1){
            throw new IllegalArgumentException("saving a new route is forbidden. Use createRoute!");
        }
        RouteEntity result;
        try (RouteDAO dao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            result = dao.getById(RouteEntity.class, route.getId());
            dao.inTransaction(em -> {
                saveFunction.accept(dao, result);
            });
        }
        return result;
    }

    /**
     * checks if a route already exists in the current project
     *
     * @param routeID name of the route to check. Should be unique
     * @return true if route exists, else false
     */
    public boolean routeExists(String routeID) {
        return getRouteByName(routeID).isPresent();
    }

    /**
     * searches for a route by its name in the current project
     *
     * @param routeID name (id) of the route
     * @return optional of found entity
     */
    public Optional<RouteEntity> getRouteByName(String routeID) {
        Objects.requireNonNull(routeID);
        return DAOs.with(
                RouteDAO.class,
                uiController.getCurrentProject().getRealm(),
                (dao) -> dao.findRoute(uiController.getCurrentProject(), routeID));
    }

    /**
     * checks whether a route has an active maintenance event cycle or not
     *
     * @param route route to check
     * @return true if maintenance is active, else false
     */
    public boolean isRouteCycleActive(RouteEntity route) {
        return getMaintenanceEvent(route).map((ev) -> ev.isCycleActive()).orElse(false);
    }

    /**
     * get the maintenance event of a route
     *
     * @param route route to check for event
     * @return optional event for the route
     */
    public Optional<EventEntity> getMaintenanceEvent(RouteEntity route) {
        Objects.requireNonNull(route);
        try (RouteDAO rDao = new RouteDAO(uiController.getCurrentProject().getRealm())) {
            return rDao.getRouteMaintenanceEvent(route);
        }
    }

    /**
     * checks if given asset is in any route
     *
     * @param asset asset to check
     * @return true if any route of the current project contains the asset
     */
    public boolean isAssetInAnyRoute(AssetEntity asset) {
        // Loads every route of the project and scans its items. Cost grows with the total number
        // of route items.
        return listRoutes().stream().anyMatch((r) -> r.getItems().stream().anyMatch((a) -> a.getAsset().equals(asset)));
    }
}
