/*
 * Creates realm connectors by reflection from the connector class stored on a realm entity. The
 * CustomerManager variant looks the entity up by name through a DAO that is closed after the call,
 * then delegates to the entity variant.
 */
package de.selsavel.server.data.realms;

import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealmConnectors {

    private RealmConnectors(){}
    private static final Logger logger = LoggerFactory.getLogger(RealmConnectors.class);

    public static Optional<RealmConnector> create(CustomerManager realm){
        Objects.requireNonNull(realm);
        try(CustomerManagerDAO dao = new CustomerManagerDAO()) {
            // A null from the entity variant makes map produce an empty Optional, so a missing
            // realm and a failed instantiation both return empty.
            return dao.getRealm(realm.getName()).map(RealmConnectors::create);
        }
    }

    public static RealmConnector create(RealmEntity realmEntity){
        Objects.requireNonNull(realmEntity);
        Class<? extends RealmConnector> realmClass = realmEntity.getConnectorClass();
        try {
            // Needs a public constructor taking a single RealmEntity. Any reflective failure,
            // including an exception thrown by that constructor, is logged and returns null.
            return realmClass.getConstructor(RealmEntity.class).newInstance(realmEntity);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | NoSuchMethodException | SecurityException e) {
            logger.error("could not instantiate connector for {}", realmEntity, e);
            return null;
        }
    }

}
