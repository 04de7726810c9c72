/*
 * Manages a customer project's routes and their items: listing and lookup by name or id, building
 * and first-time persisting of a route, bulk deletion of items that point at given assets, and
 * removal. A route's maintenance event is not a field of the route but an attribute value. It is
 * read and written through AttributeDAO under the MaintenanceEvent core attribute for the
 * project's configuration, and AttributeDAO shares this DAO's entity manager.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.EventEntity;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;
import de.selsavel.server.data.mass.jpa.entities.assertions.AttributeValueAssertionEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.EntityAttributeValueEntity;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

import security.Subjects;

public class RouteDAO extends AbstractRealmDAO<RouteEntity> {
    
    public RouteDAO(CustomerManager realm) {
        super(realm);
    }

    public RouteDAO(CustomerManager realm, SelsavelEntityManager em) {
        super(realm, em);
    }
    
    public Stream<RouteEntity> streamProjectRoutes(CustomerProject project) {
        Objects.requireNonNull(project);
        
        TypedQuery<RouteEntity> q = em.createQuery("SELECT route FROM RouteEntity route where route.project=:project ORDER BY route.name",
                RouteEntity.class);
        q.setParameter("project", project);
        return q.getResultStream();
    }
    
    /**
     * Builds the route but does not persist it; call saveRoute afterwards. Project and current
     * user are merged so the entity refers to managed instances, and with no current user the
     * creator is null.
     */
    public RouteEntity createRoute(CustomerProject project, String name, String description) {
        SelsavelUser creator = Subjects.getCurrentUser();
        
        return new RouteEntity(merge(project), 
                creator != null? merge(creator) : null, 
                name, description);
        
    }
    
    public void saveRoute(RouteEntity route) {
        Objects.requireNonNull(route);
        
        // An id above zero marks a route that is already stored, so only fresh routes with an id
        // of 0 or less pass this check.
        if(route.getId() > 0L) {
            throw new IllegalStateException("saveRoute is for saving a new route only!");
        }
        
        // merge existing referenced assets
        route.getItems()
                .stream()
                .filter(rie -> rie.getAsset() != null)
                .forEach(rie -> rie.setAsset(merge(rie.getAsset())));
        
        // The asset references were replaced above by the copies that merge returned, so persist
        // works with managed assets when it stores the items.
        inTransaction(em -> em.persist(route));
    }
    
    public Optional<RouteEntity> findRoute(CustomerProject project, String name) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(name);
        
        TypedQuery<RouteEntity> q = em.createQuery("SELECT route FROM RouteEntity route where route.project=:project AND route.name=:name",
                RouteEntity.class);
        q.setParameter("project", project);
        q.setParameter("name", name);
        // Names are not treated as unique here; findFirst returns one match, in no defined order.
        return q.getResultStream().findFirst();
    }
    
    public Optional<RouteEntity> getRouteById(long routeId) {
        TypedQuery<RouteEntity> query = em.createQuery("SELECT r FROM RouteEntity r WHERE r.id=:id", RouteEntity.class);
        query.setParameter("id", routeId);
        return query.getResultStream().findAny();
    }
    
    public EventEntity setRouteMaintenanceEvent(RouteEntity route, OffsetDateTime startTime) {
        Objects.requireNonNull(startTime);
        
        // Uses this DAO's realm and entity manager, so the attribute lookups and the persists
        // below run in the same persistence context.
        AttributeDAO aDao = new AttributeDAO(realm, getEm());
        Optional<EventEntity> optEntity = aDao.getAttributeValues(route,
                route.getProject().getProjectConfiguration(),
                Attributes.CoreAttribute.MaintenanceEvent,
                EventEntity.class)
                .findAny();
        
        // orElse builds a fresh EventEntity even when an event was found; in that case the new one
        // is simply discarded.
        EventEntity event = optEntity.orElse(new EventEntity(startTime));
        
        // On the first call for a route, the event is saved, wrapped in an
        // EntityAttributeValueEntity under the MaintenanceEvent attribute, and asserted on the
        // route for the project configuration. Later calls find that event and only change its
        // start time.
        if(!event.isPersistent()) {
            save(event);
            
            AttributeEntity attribute = aDao.getOrCreateAttribute(Attributes.CoreAttribute.MaintenanceEvent);
            
            AttributeValueAssertionEntity assertion = new AttributeValueAssertionEntity(route,
                    route.getProject().getProjectConfiguration(),
                    new EntityAttributeValueEntity(attribute, event));
            
            // The value is persisted first, then the assertion that references it, then the event.
            // No transaction is opened here, so the caller's context decides when these are
            // written.
            em.persist(assertion.getValue());
            em.persist(assertion);
            em.persist(event);
        } else {
            event.setStartTime(startTime);
        }
        
        return event;
    }
    
    /**
     * Performs the same lookup as setRouteMaintenanceEvent; the result is empty when no event was
     * ever set.
     */
    public Optional<EventEntity> getRouteMaintenanceEvent(RouteEntity route) {
        Objects.requireNonNull(route);
        
        AttributeDAO aDao = new AttributeDAO(realm, getEm());
        return aDao.getAttributeValues(route,
                route.getProject().getProjectConfiguration(),
                Attributes.CoreAttribute.MaintenanceEvent,
                EventEntity.class)
                .findAny();
    }
    
    public int removeRouteItemsByAsset(AssetEntity asset, CustomerProject project) {
        Objects.requireNonNull(asset);
        
        // A bulk JPQL delete runs in the database and bypasses the persistence context, so
        // RouteEntity instances already loaded may still list the deleted items. The method
        // returns the number of rows removed.
        Query q = em.createQuery("DELETE FROM RouteItemEntity item  WHERE item.route.project=:project AND item.asset=:asset");
        q.setParameter("asset", asset);
        q.setParameter("project", project);
        
        return q.executeUpdate();
    }
    
    public int removeRouteItemsByAsset(CustomerProject project, Collection<AssetEntity> assets) {
        Objects.requireNonNull(project);
        Objects.requireNonNull(assets);
        
        // Handles all the assets in one statement. For example, three assets with two items each
        // in this project return 6.
        Query q = em.createQuery("DELETE FROM RouteItemEntity item  WHERE item.route.project=:project AND item.asset IN :assets");
        q.setParameter("assets", assets);
        q.setParameter("project", project);
        
        return q.executeUpdate();
    }
    
    public boolean removeRouteTransactional(RouteEntity route) {
        Objects.requireNonNull(route);
        
        // reload supplies the instance to remove. The method returns true whenever no exception is
        // thrown, so failures surface only as exceptions.
        inTransaction(em -> em.remove(reload(route)));
        
        return true;
    }
}
