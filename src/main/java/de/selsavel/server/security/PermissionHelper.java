/*
 * Static helpers that give users owner or tool roles and turn template permissions into concrete
 * ones. Role names and permission strings come from PermissionCreator, built from a realm, project
 * or tool. A role is looked up through UserDAO and, if missing, created with a single ANY
 * permission before being added to the user. When that user equals Subjects.getCurrentUser(), the
 * authorization cache is invalidated. makeOwner opens its own DAO and transactions, while the
 * NonTransactional variants work on the caller's entity manager and leave committing to the
 * caller.
 */
package de.selsavel.server.security;

import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.ProjectPermissionTemplateEntity;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.security.types.RoleType;

import java.util.Objects;
import java.util.Optional;

import org.apache.shiro.subject.Subject;

import security.Subjects;

public class PermissionHelper {

    /**
     * Throwing here keeps the class static-only, so even reflective instantiation fails.
     */
    private PermissionHelper() {
        throw new IllegalStateException("PermissionHelper can't be instantiated!");
    }

    /**
     * A null realm yields 0, and that 0 is then passed into the PermissionCreator calls below
     * instead of a real id.
     */
    public static long getRealmId(CustomerManager realm) {
        if (realm != null) {
            return realm.getId();
        }
        return 0L;
    }

    /**
     * Give {@code tool} the tool role granting any permission on {@code realm}.
     *
     * @param realm the realm the permission is granted for
     * @param tool  the tool user receiving the role
     * @param uDao  UserDAO for database access
     */
    public static void grantWritePermissionToToolNonTransactional(CustomerManager realm, SelsavelUser tool, UserDAO uDao) {
        // The role name is derived from the realm with RoleType.TOOL. Because orElseGet is used, a
        // new role with the realm's ANY permission is built and persisted only when getRole
        // returns null. Persisting goes through the DAO's entity manager without a transaction of
        // its own.
        String roleName = PermissionCreator.createForRealm(PermissionCreator.PermissionIntermediate.using(realm)).toRoleString(RoleType.TOOL);
        SelsavelRole role = Optional.ofNullable(uDao.getRole(roleName)).orElseGet(() -> {
            SelsavelRole r = new SelsavelRole(roleName);
            r.addPermission(PermissionCreator.createForRealm(PermissionCreator.PermissionIntermediate.using(realm)).toPermissionString(PermissionType.ANY));
            uDao.getEm().persist(r);
            return r;
        });

        if (Objects.equals(Subjects.getCurrentUser(), tool)) {
            Subjects.invalidateAuthorizationCache();
        }
        tool.addRole(role);
    }

    /**
     * Create the permission creator needed to create the role or a permission for the owner of the provided permittable!
     *
     * @param permittable The permittable for which the owner is contained in the permission!
     * @param owner       Required to ensure that only owner can be used for this method.
     * @param realm       The realm that the permittable is bound to!
     * @return A permission creator fulfilling the above description.
     */
    private static PermissionCreator getOwnerPermissionCreator(Permittable permittable, SelsavelUser owner, CustomerManager realm) {
        // owner is only null-checked here, so a null owner fails with NullPointerException before
        // the permittable type is inspected.
        Objects.requireNonNull(owner);
        PermissionCreator creator;
        // For a realm permittable, the realm argument's id is used, not the permittable itself. A
        // tool permission uses any() for its middle segment. Types other than the three handled
        // here throw IllegalStateException.
        if (permittable instanceof CustomerManager) {
            creator = PermissionCreator.createForRealm(PermissionCreator.PermissionIntermediate.using(getRealmId(realm)));
        } else if (permittable instanceof CustomerProject) {
            CustomerProject project = (CustomerProject) permittable;
            creator = PermissionCreator.createForProject(PermissionCreator.PermissionIntermediate.using(getRealmId(realm)), PermissionCreator.PermissionIntermediate.using(project));
        } else if (permittable instanceof SelsavelTool) {
            SelsavelTool tool = (SelsavelTool) permittable;
            creator = PermissionCreator.createForTool(PermissionCreator.PermissionIntermediate.using(getRealmId(realm)), PermissionCreator.PermissionIntermediate.any(), PermissionCreator.PermissionIntermediate.using(tool));
        } else {
            throw new IllegalStateException("Can not create an owner for this permittable!");
        }
        return creator;
    }

    /**
     * Make {@code owner} owner of {@code permittable}.
     *
     * @param permittable the permittable to be owned
     * @param owner       the user becoming owner
     * @param realm       the realm that the permittable is bound to
     * @return the merged owner
     */
    public static SelsavelUser makeOwner(Permittable permittable, SelsavelUser owner, CustomerManager realm) {

        PermissionCreator creator = getOwnerPermissionCreator(permittable, owner, realm);
        String roleName = creator.toRoleString(RoleType.OWNER);

        // try-with-resources closes the DAO even on the return path and on exceptions.
        try (UserDAO uDao = new UserDAO()) {

            // The owner is merged in its own transaction so that the later role change applies to
            // the managed copy returned by merge.
            SelsavelUser mergedOwner = uDao.getInTransaction(em -> uDao.merge(owner));

            // The lookup runs outside a transaction, and a missing role is created and persisted
            // in a separate transaction before being assigned.
            SelsavelRole role = uDao.getRole(roleName);
            if (role == null) {
                role = uDao.getInTransaction(em -> {
                    SelsavelRole r = new SelsavelRole(roleName);
                    r.addPermission(creator.toPermissionString(PermissionType.ANY));
                    em.persist(r);
                    return r;
                });
            }

            final SelsavelRole r = role;
            // The third transaction adds the role to the managed owner, merges it and flushes so
            // the change is written before returning.
            uDao.inTransaction(em -> {
                mergedOwner.addRole(r);
                em.merge(mergedOwner);
                em.flush();
            });

            // Compared against the passed owner, not the merged one, so this relies on SelsavelUser
            // equality matching across both.
            if (Objects.equals(Subjects.getCurrentUser(), owner)) {
                Subjects.invalidateAuthorizationCache();
            }

            return mergedOwner;
        }
    }

    public static String templatePermissionToPermission(ProjectPermissionTemplateEntity templatePermission, CustomerManager realm, CustomerProject project) {
        return templatePermissionToPermission(templatePermission.getTemplatePermission(), realm, project);
    }

    /**
     * The caller's entity manager is used for lookup, persist and merge; no transaction is opened,
     * so the caller must commit. The role is added to the instance returned by em.merge.
     */
    public static void makeOwnerNonTransactional(Permittable permittable, SelsavelUser owner, CustomerManager realm, SelsavelEntityManager em) {
        PermissionCreator creator = getOwnerPermissionCreator(permittable, owner, realm);
        String roleName = creator.toRoleString(RoleType.OWNER);

        UserDAO uDao = new UserDAO(em);
        SelsavelRole role = uDao.getRole(roleName);
        if (role == null) {
            role = new SelsavelRole(roleName);
            role.addPermission(creator.toPermissionString(PermissionType.ANY));
            em.persist(role);
        }
        em.merge(owner).addRole(role);

        if (Objects.equals(Subjects.getCurrentUser(), owner)) {
            Subjects.invalidateAuthorizationCache();
        }
    }

    /**
     * Each placeholder is checked separately, and replace swaps every occurrence. For example,
     * "x:${realm}:${project}" with realm id 3 and project id 7 becomes "x:3:7". A null realm or
     * project throws only when its placeholder is present. A null templatePermission fails on
     * contains.
     */
    public static String templatePermissionToPermission(String templatePermission, CustomerManager realm, CustomerProject project) {
        String permission = templatePermission;
        if (permission.contains(PermissionIntermediateTemplate.REALM.getTemplate())) {
            if (realm == null) {
                throw new IllegalArgumentException("Realm is null, but exists as a template!");
            }
            permission = permission.replace(PermissionIntermediateTemplate.REALM.getTemplate(), String.valueOf(realm.getId()));
        }

        if (permission.contains(PermissionIntermediateTemplate.PROJECT.getTemplate())) {
            if (project == null) {
                throw new IllegalArgumentException("Project is null, but exists as a template!");
            }
            permission = permission.replace(PermissionIntermediateTemplate.PROJECT.getTemplate(), String.valueOf(project.getId()));
        }

        return permission;
    }

    /**
     * Returns false when there is no authenticated subject, and true for a null template, meaning
     * no requirement. The realm is the current user's default CustomerManager. A project from
     * another realm is dropped, so templates needing ${project} or ${realm} return false instead
     * of throwing in templatePermissionToPermission. The substituted string is then checked with
     * Subject.isPermitted.
     */
    public static boolean subjectIsPermittedByProject(String templatePermission, CustomerProject project) {
        final Subject subject = Subjects.getSubject();

        if (subject == null || !subject.isAuthenticated()) {
            return false;
        }

        if (templatePermission == null) {
            return true;
        }

        CustomerManager realm = Subjects.getCurrentUser().getDefaultCustomerManager();
        CustomerProject useProject = project;
        if (project != null) {
            if (!project.getRealm().equals(realm)) {
                useProject = null;
            }
        }

        if (useProject == null && templatePermission.contains(PermissionIntermediateTemplate.PROJECT.getTemplate())) {
            return false;
        }

        if (realm == null && templatePermission.contains(PermissionIntermediateTemplate.REALM.getTemplate())) {
            return false;
        }

        final String permissionToCheck = templatePermissionToPermission(templatePermission, realm, useProject);
        return subject.isPermitted(permissionToCheck);
    }

}
