/*
 * Gives access to every stored customer project: streamAllProjects narrows the realm DAO held by
 * the base service to a customer project DAO and returns its stream of all CustomerProject
 * entities.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;

import java.util.stream.Stream;

public class CustomerProjectService extends AbstractEntityService {

    protected CustomerProjectService(AbstractRealmDAO<?> realmDAO) {
        super(realmDAO);
    }

    public Stream<CustomerProject> streamAllProjects() {
        CustomerProjectDAO customerProjectDAO = realmDAO.as(CustomerProjectDAO.class);
        return customerProjectDAO.streamAll(CustomerProject.class);
    }
}
