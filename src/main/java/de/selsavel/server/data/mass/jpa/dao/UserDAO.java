/*
 * Persists and looks up users, roles, per-user settings, project view trees and asset-tree filter
 * configurations through the inherited entity manager em. User creation comes in transactional and
 * non-transactional pairs. The non-transactional methods persist directly into the current
 * persistence context, while the others wrap their work in getInTransaction or inTransaction from
 * AbstractGlobalDataDAO, sometimes nesting one inside another. The doCreateUserWithHooks variants
 * first create the user, then run every configured UserCreationHook inside a separate Spring
 * TransactionTemplate. Project-scoped roles are SelsavelRole rows named
 * project:realmId:projectId:roleName, and the lookup, creation and listing methods all build that
 * key the same way.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.SelsavelPersistence;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.connect.SelsavelTool;
import de.selsavel.server.controller.tools.ToolAssignmentController;
import de.selsavel.server.data.UserCreationHook;
import de.selsavel.server.data.filter.FilterCriteria;
import de.selsavel.server.data.mass.jpa.SelsavelEntityManager;
import de.selsavel.server.data.mass.jpa.entities.AssetTreeFilterConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.FilterConfigurationEntity;
import de.selsavel.server.data.mass.jpa.entities.ProjectPermissionTemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.ProjectRoleTemplateEntity;
import de.selsavel.server.data.mass.jpa.entities.ProjectViewLeaf;
import de.selsavel.server.data.mass.jpa.entities.ProjectViewNode;
import de.selsavel.server.data.mass.jpa.entities.UserSettings;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.security.PermissionChecker;
import de.selsavel.server.security.PermissionHelper;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.tools.DemoTools;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionTemplate;

import security.Subjects;
import security.UserCreateException;

public class UserDAO extends AbstractGlobalDataDAO<SelsavelUser> {
    private static final Logger logger = LoggerFactory.getLogger(UserDAO.class);

    public UserDAO() {
        super();
    }

    public UserDAO(EntityManagerFactory emf) {
        super(emf);
    }

    public UserDAO(SelsavelEntityManager em) {
        super(em);
    }

    /**
     * Returns the first user matched by the named query userByLogin, or null when the login is
     * unknown.
     */
    public SelsavelUser findByLogin(String username) {
        if (logger.isTraceEnabled()) {
            logger.trace("findByLogin: {}", username);
        }
        final TypedQuery<SelsavelUser> q = em.createNamedQuery("userByLogin", SelsavelUser.class);
        q.setParameter("login", username);
        final List<SelsavelUser> res = q.getResultList();
        if (res.isEmpty()) {
            if (logger.isTraceEnabled()) {
                logger.trace("findByLogin=null - unknown user name");
            }
            return null;
        }
        return res.get(0);
    }

    /**
     * Runs the same query as findByLogin but never returns null, so creation methods use it as
     * their existence check.
     */
    public Optional<SelsavelUser> getByLogin(String username) {
        logger.trace("findByLogin: {}", username);
        final TypedQuery<SelsavelUser> q = em.createNamedQuery("userByLogin", SelsavelUser.class);
        q.setParameter("login", username);
        return q.getResultStream().findAny();
    }

    /**
     * Returns false without persisting when the login already exists. Otherwise it builds the user
     * from the realm, login and plain-text password and persists it inside getInTransaction. An
     * exception raised by the persist call itself is logged and turned into false rather than
     * propagated.
     */
    public boolean createPlainUser(CustomerManager defaultRealm, String username, String plainTextPassword) {
        logger.debug("Create user <{}>", username);
        if (getByLogin(username).isPresent()) {
            return false; // user already exists
        }
        return getInTransaction((em) -> {
            SelsavelUser user = new SelsavelUser(defaultRealm, username, plainTextPassword);
            try {
                em.persist(user);
            } catch (Exception ex) {
                logger.error("error creating user", ex);
                return false;
            }
            return true;
        });
    }

    /**
     * Persists without a duplicate-login check and without opening a transaction, so the caller
     * must check first and supply the transaction context; createCustomerUserNonTransactional does
     * the check.
     */
    public SelsavelUser createPlainUserNonTransactional(CustomerManager defaultRealm, String username, String plainTextPassword) {
            SelsavelUser user = new SelsavelUser(defaultRealm, username, plainTextPassword);
            em.persist(user);
            return user;
    }

    /**
     * Rejects a null realm up front. Inside one getInTransaction block it delegates creation to
     * createPlainUser and reloads the new user by login. When DemoTools supplies a demo viewer
     * role, it merges that role into the persistence context and grants it. Returns false when
     * createPlainUser reports the login as taken or the persist as failed.
     */
    public boolean createCustomerUser(String username, String plainTextPassword, CustomerManager defaultRealm) {
        if (defaultRealm == null)
            throw new IllegalArgumentException("null realm!");
        return getInTransaction((em) -> {
            final boolean success = createPlainUser(defaultRealm, username, plainTextPassword);
            if (!success)
                return false;

            final SelsavelUser customer = findByLogin(username);
            final SelsavelRole viewRole = DemoTools.getDemoViewerRole();
            if (viewRole != null) {
                em.merge(viewRole);
                customer.addRole(viewRole);
            }
            return true;
        });
    }

    /**
     * Creates the user with no default realm, then creates a dedicated realm for it after the user
     * transaction has finished. Example: login "alice" yields realm id "alice-realm", created
     * through CustomerManagerDAO.createRealm with the new user as its customer.
     */
    public boolean createCustomerUser(String username, String plainTextPassword) {
        if (getByLogin(username).isPresent()) {
            return false; // user already exists
        }

        final SelsavelUser customer = getInTransaction((em) -> {
            if (!createPlainUser(null, username, plainTextPassword))
                return null;
            // Flushes the newly persisted user so the login query below finds it; the demo viewer
            // role is added only when GlobalConfig enables demo data.
            em.flush();
            final SelsavelUser user = findByLogin(username);
            if (GlobalConfig.get().addDemo)
                user.addRole(DemoTools.getDemoViewerRole());
            return user;
        });

        // Null here means createPlainUser refused or failed, so no realm is created.
        if (customer == null)
            return false;

        final String realmId = username + "-realm";
        DAOs.with(CustomerManagerDAO.class, (dao) -> dao.createRealm(realmId, customer));
        return true;
    }

    /**
     * Returns null when the login exists; otherwise persists the user in the caller's context and
     * adds the demo viewer role when demo data is enabled.
     */
    public SelsavelUser createCustomerUserNonTransactional(String username, String plainTextPassword) {
        if (getByLogin(username).isPresent()) {
            return null; // user already exists
        }

        final SelsavelUser user = createPlainUserNonTransactional(null, username, plainTextPassword);
        if (user == null)
            return null;

        if (GlobalConfig.get().addDemo)
            user.addRole(DemoTools.getDemoViewerRole());
        return user;
    }

    /**
     * Creates the user in the current context, then runs every configured creation hook in its own
     * TransactionTemplate, passing the user, the summary and this DAO. A UserCreateException only
     * marks that hook transaction rollback-only. Later hooks still run, and the user is returned
     * either way. Null comes back when the login is already taken.
     */
    private SelsavelUser doCreateUserWithHooks(UserSummary userSummary) {
        final SelsavelUser user = createCustomerUserNonTransactional(userSummary.getLogin(), null);
        if (user == null)
            return null;

        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());

        template.executeWithoutResult((status) -> {
            for (UserCreationHook<?> hook : GlobalConfig.get().getUserCreationHooks()) {
                try {
                    hook.run(user, userSummary, this);
                } catch (UserCreateException e) {
                    status.setRollbackOnly();
                }
            }
        });

        return user;
    }

    /**
     * Works like the UserSummary variant but passes no summary to the hooks. It also stops at the
     * first hook that throws UserCreateException, logging it before marking the hook transaction
     * rollback-only; the user is still returned.
     */
    private SelsavelUser doCreateUserWithHooks(String username) {
        logger.debug("doCreateUserWithHooks {}", username);
        final SelsavelUser user = createCustomerUserNonTransactional(username, null);
        if (user == null) {
            logger.error("...project could not be created.");
            return null;
        }
        final var success = new AtomicBoolean(false);
        logger.debug("...running hooks");
        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());
        template.executeWithoutResult((status) -> {
            for (UserCreationHook<?> hook : GlobalConfig.get().getUserCreationHooks()) {
                try {
                    //noinspection unchecked
                    hook.run(user, null, this);
                } catch (UserCreateException e) {
                    logger.error("exception running hook", e);
                    status.setRollbackOnly();
                    break;
                }
            }
        });
        return user;
    }

    /**
     * Wraps the hook-running creation in getInTransaction and turns any exception into a logged
     * null, so callers see null both for a taken login and for a failure.
     */
    public SelsavelUser createUserFromUserSession(String username) {
        Objects.requireNonNull(username);
        logger.info("createUserFromUserSession: {}", username);
        logger.info("start doCreateUserWithHooks: {}", username);
        final SelsavelUser result = getInTransaction((em) -> {
            try {
                return doCreateUserWithHooks(username);
            } catch (Exception e) {
                logger.error("error creating user <{}>", username, e);
                logger.error("sonething went wrong");
                return null;
            }
        });
        logger.info("didit: {}", result);
        return result;
    }

    /**
     * Opens no outer transaction: the user is persisted in whatever context the caller provides,
     * and only the hooks get a TransactionTemplate.
     */
    public SelsavelUser createUserFromUserSession(UserSummary userSummary) {
        Objects.requireNonNull(userSummary);
        return doCreateUserWithHooks(userSummary);
    }

    /**
     * Runs the creation on a fresh single-thread executor and blocks until it finishes.
     * Interruption restores the thread's interrupt flag and an ExecutionException is logged; both
     * yield null. The finally block shuts the executor down so its thread does not outlive the
     * call.
     */
    public SelsavelUser createUserFromUserSession(String username, String plainTextPassword) {
        Objects.requireNonNull(username);
        final ExecutorService ex = Executors.newSingleThreadExecutor();
        var fut = ex.submit(() -> getInTransaction((em) -> doCreateUserWithHooks(username, plainTextPassword)));
        try {
            return fut.get();
        } catch (InterruptedException e) {
            logger.error("could not complete user creation", e);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.error("could not complete user creation", e);
        } finally {
            ex.shutdownNow();
        }
        return null;
    }

    /**
     * Works like the UserSummary variant but also sets the plain-text password and passes no
     * summary. Every hook runs even after one throws UserCreateException, which only marks the
     * hook transaction rollback-only and is not logged.
     */
    private SelsavelUser doCreateUserWithHooks(String username, String plainTextPassword) {
        final SelsavelUser user = createCustomerUserNonTransactional(username, plainTextPassword);
        if (user == null)
            return null;

        final TransactionTemplate template = new TransactionTemplate(SelsavelPersistence.getTransactionManager());

        template.executeWithoutResult((status) -> {
            for (UserCreationHook<?> hook : GlobalConfig.get().getUserCreationHooks()) {
                try {
                    //noinspection unchecked
                    hook.run(user, null, this);
                } catch (UserCreateException e) {
                    status.setRollbackOnly();
                }
            }
        });

        return user;
    }

    /**
     * Matches roleName exactly; returns the first result, or null when no role has that name.
     */
    public SelsavelRole getRole(String name) {
        final TypedQuery<SelsavelRole> q = em
                .createQuery("SELECT role FROM SelsavelRole role where role.roleName=:name", SelsavelRole.class);
        q.setParameter("name", name);
        final List<SelsavelRole> res = q.getResultList();
        if (res.isEmpty()) {
            return null;
        }
        return res.get(0);
    }

    /**
     * Returns Optional.empty when no template has that name, and any one match when several do.
     */
    public Optional<ProjectRoleTemplateEntity> getProjectRole(String name) {
        final TypedQuery<ProjectRoleTemplateEntity> q = em
                .createQuery("SELECT role FROM ProjectRoleTemplateEntity role where role.name=:name", ProjectRoleTemplateEntity.class);
        q.setParameter("name", name);
        return q.getResultStream().findAny();
    }

    /**
     * Reads first and persists a new role, in its own transaction, only when the name is not
     * found.
     */
    public SelsavelRole getOrCreateRole(String roleName) {
        SelsavelRole role = getRole(roleName);
        if (role != null) {
            return role;
        }
        return getInTransaction((em) -> {
            SelsavelRole newRole = new SelsavelRole(roleName);
            em.persist(newRole);
            return newRole;
        });
    }

    /**
     * Persists the tool as a plain user and grants it the "tool" role in one getInTransaction
     * block. Returns false when the login is taken. Throws IllegalStateException when the tool
     * role does not exist yet, which happens after createPlainUser has already run.
     */
    public boolean createTool(CustomerManager defaultCustMan, String toolId, String password) {
        return getInTransaction((em) -> {
            if (!createPlainUser(defaultCustMan, toolId, password))
                return false;
            final SelsavelRole toolRole = getRole("tool");
            if (toolRole == null) {
                throw new IllegalStateException("no 'tool' role available - Realm not ready?!");
            }
            // Flushing makes the freshly persisted tool visible to the login query; requireNonNull
            // turns a missing row into a NullPointerException with a message.
            em.flush();
            final SelsavelUser tool = findByLogin(toolId);
            Objects.requireNonNull(tool, "tool couldn't be found");
            tool.addRole(toolRole);
            return true;
        });
    }

    public Stream<SelsavelTool> streamUsersByRole(SelsavelRole role) {
        TypedQuery<SelsavelUser> q = em
                .createQuery("SELECT tool FROM SelsavelUser tool where :role MEMBER OF tool.roles", SelsavelUser.class);
        q.setParameter("role", role);
        // Each matching user is wrapped as a SelsavelTool lazily as the stream is consumed; the
        // stream must be consumed while the entity manager is open.
        return q.getResultStream().map(SelsavelTool::new);
    }

    /**
     * Requires a realm; returns users whose default customer manager is that realm, ordered by
     * screen name, as a lazily consumed result stream.
     */
    public Stream<SelsavelUser> streamCustomersByRealm(CustomerManager realm) {
        Objects.requireNonNull(realm);
        TypedQuery<SelsavelUser> q = em
                .createQuery(
                        "SELECT user FROM SelsavelUser user where user.defaultCustomerManager=:realm ORDER by user.screenName",
                        SelsavelUser.class);
        q.setParameter("realm", realm);
        return q.getResultStream();
    }

    /**
     * Keeps only tools linked to a project on which the current Shiro subject holds READ
     * permission; tools without a linked project are dropped. Collecting into a set collapses
     * tools that compare equal.
     */
    public Collection<SelsavelTool> listSubjectTools() {
        final SelsavelRole toolRole = getRole("tool");
        return streamUsersByRole(toolRole)
                .filter(tool -> {
                    CustomerProject linkedProject = ToolAssignmentController.getLinkedProject(tool);
                    if (linkedProject == null)
                        return false;
                    return PermissionChecker
                            .check().forTool(tool).with(linkedProject).hasPermission(Subjects.getSubject(), PermissionType.READ);
                }).collect(Collectors.toSet());
    }

    /**
     * Wraps the user with that login as a SelsavelTool, or returns null when the login is unknown;
     * it does not check for the tool role.
     */
    public SelsavelTool findToolById(String toolId) {
        final SelsavelUser agent = findByLogin(toolId);
        if (agent == null) {
            return null;
        }
        return new SelsavelTool(agent);
    }

    /**
     * Throws when no Shiro subject is bound and returns null for an unauthenticated subject.
     * Otherwise it loads the user whose login equals the principal's string form. Any exception
     * while reading the principal, such as a null principal, is logged at debug level and yields
     * null.
     */
    public SelsavelUser getCurrentUser() {
        final Subject subject = Subjects.getSubject();
        if (subject == null) {
            throw new IllegalStateException("Bad security config!");
        }
        if (!subject.isAuthenticated()) {
            if (logger.isTraceEnabled())
                logger.trace("getCurrentUser returns null because not authenticated");
            return null;
        }
        String princ = null;
        try {
            princ = subject.getPrincipal().toString();
        } catch (Exception ex) {
            logger.debug("could not get principal.", ex);
            return null;
        }
        return findByLogin(princ);
    }

    /**
     * Guests get null, and a user not managed by em causes IllegalArgumentException. Missing
     * settings are created in a transaction with the flag false. Pending changes are then flushed,
     * and a merged copy is refreshed from the database before the user's settings instance is
     * returned.
     */
    public UserSettings getOrCreateUserSettings(SelsavelUser user) {
        if (Subjects.userIsGuest(user))
            return null;
        if (!em.contains(user)) {
            throw new IllegalArgumentException("em does not contain user");
        }

        if (user.getUserSettings() == null) {
            inTransaction((em) -> user.setUserSettings(new UserSettings(user, false)));
        }

        final UserSettings userSettings = user.getUserSettings();
        em.flush();
        em.refresh(em.merge(userSettings));
        return userSettings;
    }

    @Deprecated
    public UserSettings getOrCreateUserSettingsNonTransactional(SelsavelUser user) {
        return getOrCreateUserSettings(user);
    }

    public void detach(Object entity) {
        em.detach(entity);
    }

    /**
     * Uses contains on the user's roles against the role named "tool", so the result follows
     * SelsavelRole equality; it is false when the user lacks that role.
     */
    public boolean isToolAgent(SelsavelUser user) {
        final SelsavelRole toolRole = getRole("tool");
        return user.getRoles().contains(toolRole);
    }

    /**
     * Returns every project view node owned by the user from getCurrentUser.
     */
    public Collection<ProjectViewNode> getAllProjectViewNodes() {
        final TypedQuery<ProjectViewNode> q = em
                .createQuery("SELECT n FROM ProjectViewNode n where n.user=:user", ProjectViewNode.class);
        q.setParameter("user", getCurrentUser());
        return q.getResultList();
    }

    public Collection<ProjectViewLeaf> getAllProjectViewLeafs() {
        final TypedQuery<ProjectViewLeaf> q = em
                .createQuery("SELECT l FROM ProjectViewLeaf l where l.user=:user", ProjectViewLeaf.class);
        q.setParameter("user", getCurrentUser());
        return q.getResultList();
    }

    /**
     * Matches the current user's leaf on both the project id and the project's realm id; returns
     * the first match or null.
     */
    public ProjectViewLeaf getProjectViewLeaf(CustomerProject project) {
        final TypedQuery<ProjectViewLeaf> q = em
                .createQuery("SELECT l FROM ProjectViewLeaf l where " + "l.user=:user AND "
                         + "l.projectWrapper.projectId=:projectId and " + "l.projectWrapper.projectRealmId=:realmId",
                                ProjectViewLeaf.class);
        q.setParameter("user", getCurrentUser());
        q.setParameter("projectId", project.getId());
        q.setParameter("realmId", project.getRealm().getId());
        final List<ProjectViewLeaf> list = q.getResultList();
        if (!list.isEmpty()) {
            return list.iterator().next();
        }
        return null;
    }

    /**
     * Creates a node under the given parent for the current user, persists it in its own
     * transaction and returns true in every case that does not throw.
     */
    public boolean saveProjectViewNode(String name, ProjectViewNode parentNode) {
        //TODO we need to check if the user is allowd to add a node to this parent node
        final ProjectViewNode node = new ProjectViewNode(name, getCurrentUser(), parentNode);
        inTransaction((em) -> em.persist(node));
        return true;
    }

    /**
     * When the current user has no leaf for the project, a new leaf is created under parentNode.
     * Otherwise the existing leaf is re-parented inside a transaction, so the project moves rather
     * than being duplicated.
     */
    public void saveProjectViewLeaf(CustomerProject project, ProjectViewNode parentNode) {
        if (getProjectViewLeaf(project) == null) {
            final ProjectViewLeaf leaf = new ProjectViewLeaf(getCurrentUser(), parentNode);
            leaf.setProject(project);
            inTransaction((em) -> em.persist(leaf));
        } else {
            final ProjectViewLeaf leaf = getProjectViewLeaf(project);
            inTransaction((em) -> leaf.setParent(parentNode));
        }
    }

    /**
     * Returns false without touching anything when the entity manager is read-only. Otherwise it
     * hands the current user's settings, created if absent, to the setter inside a transaction.
     */
    public boolean saveSettings(Consumer<UserSettings> setter) {
        if (getEm().isReadOnly())
            return false;
        inTransaction(en -> setter.accept(getOrCreateUserSettingsNonTransactional()));
        return true;
    }

    /**
     * Works like the single-argument form for the given owner, who is merged first because
     * getOrCreateUserSettings rejects users not managed by em.
     */
    public boolean saveSettings(Consumer<UserSettings> settingsSetter, SelsavelUser settingsOwner) {
        if (getEm().isReadOnly())
            return false;
        inTransaction((em) -> {
            settingsSetter.accept(getOrCreateUserSettingsNonTransactional(em.merge(settingsOwner)));
        });
        return true;
    }

    /**
     * Delegates to the user-level variant for the user from getCurrentUser, inside one
     * getInTransaction call.
     */
    public UserSettings getOrCreateUserSettings() {
        return getInTransaction((em) -> {
            return getOrCreateUserSettings(getCurrentUser());
        });
    }

    @Deprecated
    public UserSettings getOrCreateUserSettingsNonTransactional() {
        return getOrCreateUserSettings();
    }

    /**
     * Guests and users without stored settings get a fresh, unsaved UserSettings; otherwise the
     * method returns what setReadOnly yields for the stored settings.
     */
    public UserSettings getReadOnlySettings() {
        if (Subjects.userIsGuest()) {
            return new UserSettings();
        }
        final UserSettings settings = Subjects.getCurrentUser().getUserSettings();
        if (settings == null) {
            return new UserSettings();
        }
        return settings.setReadOnly();
    }

    /**
     * Borrows a UserDAO through DAOs.consumeWith. Inside one transaction it loads the current
     * user, gets or creates the settings, and applies the update only when the entity manager is
     * writable.
     */
    public static void updateSettings(Consumer<UserSettings> update) {
        DAOs.consumeWith(UserDAO.class, (uDao) -> {
            uDao.inTransaction((em) -> {
            final SelsavelUser user = Subjects.getCurrentUser(uDao);
            final UserSettings userSettings = uDao.getOrCreateUserSettings(user);
            if (!uDao.getEm().isReadOnly()) {
                update.accept(userSettings);
            }
            });
        });
    }

    /**
     * Resolves the role by key and checks membership; a key with no stored role counts as not held
     * rather than as an error.
     */
    public boolean userHasRole(SelsavelUser user, String roleKey) {
        final SelsavelRole projectRole = getRole(roleKey);
        if (projectRole == null) {
            return false;
        }
        return user.getRoles().contains(projectRole);
    }

    /**
     * Builds the project role key from realm id, project id and the role's name, then checks it by
     * key. Example: realm 3, project 17 and role "editor" give "project:3:17:editor".
     */
    public boolean userHasRole(SelsavelUser user, CustomerProject project, SelsavelRole role) {
        final String roleKey = String.format("project:%d:%d:%s",
                project.getRealm().getId(),
                project.getId(),
                role.getRoleName());
        return userHasRole(user, roleKey);
    }

    /**
     * Inside one transaction it merges the user, then finds the project role by key or creates it
     * from the template. A new role gets one permission per template permission, each resolved
     * against this project and realm by PermissionHelper. Both sides of the user-role link are set
     * before the role is returned, whether it was new or already existed.
     */
    public SelsavelRole addUserRole(SelsavelUser user, CustomerProject project, ProjectRoleTemplateEntity roleTemplate) {
        return getInTransaction((em) -> {
            // Get the role
            final String roleKey = String.format("project:%d:%d:%s",
                    project.getRealm().getId(),
                    project.getId(),
                    roleTemplate.getName());
            final SelsavelUser result = merge(user);
            SelsavelRole projectRole = getRole(roleKey);
            // create role if needed
            if (projectRole == null) {
                projectRole = new SelsavelRole(roleKey, roleTemplate);
                em.persist(projectRole);
                for (ProjectPermissionTemplateEntity pTemplate : roleTemplate.getPermissions()) {
                    String permission =
                            PermissionHelper.templatePermissionToPermission(
                                    pTemplate,
                                    project.getRealm(),
                                    project);
                    projectRole.addPermission(permission);
                }
            }
            result.addRole(projectRole);
            projectRole.getUsers().add(result);
            return projectRole;
        });
    }

    /**
     * Uses the same key scheme, taking the last segment from the template name, so it matches
     * roles that addUserRole created from that template.
     */
    public boolean userHasRole(SelsavelUser user, CustomerProject project, ProjectRoleTemplateEntity role) {
        final String roleKey = String.format("project:%d:%d:%s",
                project.getRealm().getId(),
                project.getId(),
                role.getName());
        return userHasRole(user, roleKey);
    }

    /**
     * Returns the existing template by name; a new one is persisted in its own transaction only
     * when none exists.
     */
    public ProjectRoleTemplateEntity getOrCreateProjectRole(String roleName) {
        final ProjectRoleTemplateEntity role = getProjectRole(roleName).orElseGet(() -> getInTransaction((em) -> {
            ProjectRoleTemplateEntity newRole;
            newRole = new ProjectRoleTemplateEntity(roleName);
            em.persist(newRole);
            return newRole;
        }));
        return role;
    }

    /**
     * Works on a merged copy because the passed user may be detached, and merges again after
     * removing the role.
     */
    public void removeUserRole(SelsavelUser user, SelsavelRole role) {
        inTransaction((em) -> {
            final SelsavelUser managedUser = merge(user);
            managedUser.removeRole(role);
            merge(managedUser);
        });
    }

    /**
     * Filters the user's loaded roles by the prefix project:realmId:projectId:. The trailing colon
     * means that, for project 17 in realm 3, "project:3:17:" does not also match roles of project
     * 170.
     */
    public Stream<SelsavelRole> getUserProjectRoles(SelsavelUser user, CustomerProject project) {
        final String key = String.format("project:%d:%d:",
                project.getRealm().getId(),
                project.getId());
        return user.getRoles().stream().filter((r) -> r.getRoleName().startsWith(key));
    }

    /**
     * Keeps one filter configuration item per user and configuration set. An existing item has its
     * filter configuration merged and its criteria replaced. Otherwise a new
     * FilterConfigurationEntity is persisted and linked to the user and the merged configuration
     * set through a new item. It opens no transaction itself, so its writes rely on the caller's.
     */
    public void persistFilterConfig(SelsavelUser user, ConfigurationSet configSet, Set<FilterCriteria> criteriaSet) {
        Objects.requireNonNull(user);
        Objects.requireNonNull(configSet);

        final Optional<AssetTreeFilterConfigurationItem> optConfigItem = getFilterConfigurationItemForUser(user, configSet);
        if (optConfigItem.isPresent()) {
            final AssetTreeFilterConfigurationItem configItem = getEm().merge(optConfigItem.get());
            final FilterConfigurationEntity fce = getEm().merge(configItem.getFilterConfig());
            fce.setCriteriaSet(criteriaSet);
        } else {
            final FilterConfigurationEntity filterConfig = new FilterConfigurationEntity(criteriaSet);
            getEm().persist(filterConfig);
            final AssetTreeFilterConfigurationItem configItem = new AssetTreeFilterConfigurationItem(user, filterConfig, getEm().merge(configSet));
            getEm().persist(configItem);
        }
    }

    /**
     * Returns the stored filter configuration for this user and set, or empty when none has been
     * saved.
     */
    public Optional<FilterConfigurationEntity> getFilterConfig(SelsavelUser user, ConfigurationSet configSet) {
        Objects.requireNonNull(user);
        Objects.requireNonNull(configSet);

        return getFilterConfigurationItemForUser(user, configSet).map(AssetTreeFilterConfigurationItem::getFilterConfig);
    }

    /**
     * When several items match the user and set, any one of them is returned.
     */
    private Optional<AssetTreeFilterConfigurationItem> getFilterConfigurationItemForUser(SelsavelUser user, ConfigurationSet configSet) {
        Objects.requireNonNull(user);
        Objects.requireNonNull(configSet);

        final TypedQuery<AssetTreeFilterConfigurationItem> q = em
                .createQuery("SELECT atfci FROM AssetTreeFilterConfigurationItem atfci WHERE atfci.user=:user AND atfci.configSet=:configSet",
                        AssetTreeFilterConfigurationItem.class);
        q.setParameter("user", user);
        q.setParameter("configSet", configSet);
        return q.getResultStream().findAny();
    }
}
