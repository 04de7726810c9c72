/*
 * Read-only queries over global role data: they list all roles sorted by roleName, list all
 * project role templates sorted by name, and look up a single role by its exact name.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;

import java.util.Optional;
import java.util.stream.Stream;

import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleDAO extends AbstractGlobalDataDAO<SelsavelRole> {

    private static final Logger logger = LoggerFactory.getLogger(RoleDAO.class);

    public RoleDAO() {}

    public RoleDAO(EntityManagerFactory emf) {
        super(emf);
    }

    public RoleDAO(SelsavelEntityManager em) {
        super(em);
    }

    public Stream<SelsavelRole> streamRoles() {
        TypedQuery<SelsavelRole> q = em.createQuery("SELECT role FROM SelsavelRole role  ORDER by role.roleName", SelsavelRole.class);
        return q.getResultStream();
    }

    public Stream<ProjectRoleTemplateEntity> streamProjectRoleTemplates() {
        // Templates are sorted by their name field, whereas roles are sorted by roleName.
        TypedQuery<ProjectRoleTemplateEntity> q = em.createQuery("SELECT role FROM ProjectRoleTemplateEntity role  ORDER by role.name", ProjectRoleTemplateEntity.class);
        return q.getResultStream();
    }

    public Optional<SelsavelRole> getRole(String roleName) {
        TypedQuery<SelsavelRole> q = em.createQuery("SELECT r FROM SelsavelRole r WHERE r.roleName=:roleName", SelsavelRole.class);
        q.setParameter("roleName", roleName);
        // The query has no ORDER BY, so if two roles shared a name, which one findFirst returns is
        // undefined. No match gives an empty Optional.
        return q.getResultStream().findFirst();
    }
}
