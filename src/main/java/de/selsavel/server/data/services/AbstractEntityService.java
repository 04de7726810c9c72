/*
 * Deprecated base class that keeps a realm DAO for subclasses, which narrow it to specific DAOs.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;

@Deprecated(forRemoval = true, since = "2022-01")
public abstract class AbstractEntityService {
    protected final AbstractRealmDAO<?> realmDAO;

    protected AbstractEntityService(final AbstractRealmDAO<?> realmDAO) {
        this.realmDAO = realmDAO;
    }

}
