/*
 * Builds entity services by reflection around a given realm DAO.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;

import java.lang.reflect.InvocationTargetException;

public class EntityServiceFactory {

    private EntityServiceFactory() {

    }

    public static <T extends AbstractEntityService> T create(Class<T> serviceClass, AbstractRealmDAO<?> realmDAO) {
        try {
            // The service must declare a constructor whose parameter type is exactly
            // AbstractRealmDAO; any reflection failure is rethrown as IllegalStateException.
            return serviceClass.getDeclaredConstructor(AbstractRealmDAO.class)
                    .newInstance(realmDAO);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

}
