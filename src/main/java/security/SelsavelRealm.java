/*
 * Shiro realm that authenticates username/password tokens against user records loaded through
 * UserDAO. It authorizes a user by collecting the names of the user's roles and each role's
 * permission strings. The static checkDefaultRealmUsers seeds the admin, tool, tool-developer and
 * developer roles and the KING_SELSAVEL and guest accounts in one transaction. A shared flag makes
 * this seeding run once until reset() clears it. getGuestToken and getSystemAuth build login
 * tokens whose credentials match the two seeded accounts.
 */
package security;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelPermission;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.security.PermissionCreator;
import de.selsavel.server.security.types.PermissionType;
import de.selsavel.server.types.AppPermission;
import de.selsavel.tools.DebugTools;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelsavelRealm extends AuthorizingRealm {

    /**
     * Stamped on every account built by doGetAuthenticationInfo, so principals from this realm
     * carry this name.
     */
    public static final String REALM_NAME = "SelsavelRealm";

    public static final String GUEST_PASSWORD = "selsavel";
    public static final String GUEST_USERNAME = "guest";

    /**
     * Login of the account that checkDefaultRealmUsers creates and gives the admin role.
     */
    public static final String KING_SELSAVEL = "selsavel";

    /**
     * Used both when the KING_SELSAVEL account is created and in the token from getSystemAuth, so
     * the two must stay equal for that login to succeed.
     */
    private static final String SYSTEM_PASSWORD = "<SYSTEM_PASSWORD>";

    private static final Logger logger = LoggerFactory.getLogger(SelsavelRealm.class);

    /**
     * Static, so it is shared by all realm instances and threads in the process.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // The primary principal's string form is the login key; the DAO is closed only after
        // getDefaultAuthorizationInfo has walked the user's roles.
        UserDAO uDao = new UserDAO();
        SelsavelUser user = uDao.findByLogin(principals.getPrimaryPrincipal().toString());
        AuthorizationInfo result = getDefaultAuthorizationInfo(user);
        uDao.close();
        return result;
    }

    /**
     * Builds the authorization info from the roles of the user and their permissions.
     */
    public static AuthorizationInfo getDefaultAuthorizationInfo(SelsavelUser user) {
        logger.debug("subject: {}", user);
        SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

        // An unknown login gives a null user, which yields an info with no roles and no
        // permissions, so every role or permission check then fails.
        if (user != null) {
            for (SelsavelRole role : user.getRoles()) {
                logger.debug("\trole: {}", role);
                result.addRole(role.getRoleName());

                for (SelsavelPermission perm : role.getPermissions()) {
                    logger.debug("\tperm: {}", perm);
                    // Permission strings are stored as given; Shiro resolves them into wildcard
                    // permissions at check time, so "*" on a role grants everything.
                    result.addStringPermission(perm.getPerm());
                }
            }
        }

        return result;
    }

    @Override
    protected boolean isPermitted(Permission permission, AuthorizationInfo info) {
        // The decision is Shiro's own; the override only adds trace output of the result, the
        // info's string permissions and its roles.
        boolean result = super.isPermitted(permission, info);
        logger.trace("isPermitted: " + result + " - permission: " + permission + "\n\tperm: "
                + info.getStringPermissions() + "\n\troles: " + info.getRoles());
        return result;
    }

    @Override
    protected Collection<Permission> getPermissions(AuthorizationInfo info) {
        // Plain pass-through to the inherited behaviour.
        return super.getPermissions(info);
    }

    /**
     * Looks up the account of the user in the database.
     */
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token)
            throws AuthenticationException {

        // Any other token type raises an unchecked IllegalStateException rather than an
        // AuthenticationException.
        if (!(token instanceof UsernamePasswordToken)) {
            throw new IllegalStateException("Token has to be instance of UsernamePasswordToken class");
        }

        UsernamePasswordToken userPassToken = (UsernamePasswordToken) token;

        /*
         * Null usernames are invalid
         */
        if (userPassToken.getUsername() == null) {
            throw new AccountException("Null usernames are not allowed by this realm.");
        }

        // DAOs.with hands a UserDAO to the lambda and returns the user it finds for the submitted
        // login.
        SelsavelUser user = DAOs.with(UserDAO.class, udao -> {
            return udao.findByLogin(userPassToken.getUsername());
        });

        // Returning null tells Shiro this realm holds no such account, so the login fails.
        if (user == null) {
            return null;
        }

        /*
         * IMPORTANT: Keep in mind that the Salt form the UserDao is in plain text form
         * and needs to be converted in a byte form.
         * The ByteSource is just a wrapper for "normalizing" the data's format.
         */
        SimpleAccount simpleAccount = new SimpleAccount(user.getLogin(),
                user.getPassword(),
                ByteSource.Util.bytes(user.getSalt()),
                REALM_NAME);

        return simpleAccount;
    }

    @Override
    protected void onInit() {
        // Only runs the inherited initialization.
        super.onInit();
    }

    public static void checkDefaultRealmUsers() {
        // The try-with-resources block closes the DAO once seeding has finished.
        try (UserDAO udao = new UserDAO()) {
            checkDefaultRealmUsers(udao);
        }
    }

    public static void checkDefaultRealmUsers(UserDAO udao) {
        Logger logger = LoggerFactory.getLogger(SelsavelRealm.class);
        logger.debug(DebugTools.entry());

        // getAndSet returns the old value: the first caller sees false and seeds, while later
        // callers return at once until reset() sets it back to false.
        if (initialized.getAndSet(true)) {
            logger.debug(DebugTools.exit());
            return;
        }

        logger.debug("created UserDAO");

        // All role and user checks below run inside one transaction that uses the given
        // EntityManager.
        udao.inTransaction(em -> {
            // check admin role
            SelsavelRole adminRole = udao.getRole("admin");

            // The admin role is created and given the wildcard "*" only when it is not stored yet.
            if (adminRole == null) {
                adminRole = new SelsavelRole("admin");
                adminRole.addPermission("*");
                em.persist(adminRole);
            }

            SelsavelRole toolRole = udao.getRole("tool");

            if (toolRole == null) {
                toolRole = new SelsavelRole("tool");
                em.persist(toolRole);
            }

            SelsavelRole toolDevRole = udao.getRole("tool-developer");

            if (toolDevRole == null) {
                toolDevRole = new SelsavelRole("tool-developer");
                em.persist(toolDevRole);
            }

            // Unlike admin, this role and developer get their permissions added on every seeding
            // run, whether the role was just created or already existed.
            toolDevRole.addPermission("perspective:ToolConsolePerspective");

            SelsavelRole developer = udao.getRole("developer");

            if (developer == null) {
                developer = new SelsavelRole("developer");
                em.persist(developer);
            }

            developer.addPermission(AppPermission.ConfigureDiagnosis.getPermission());
            developer.addPermission(AppPermission.ReferenceHypotheses.getPermission());
            developer.addPermission("realms:switch");

            // PermissionCreator builds permission strings with any() in every slot: read access to
            // all realms and all projects, and every permission type on all tools.
            developer.addPermission(PermissionCreator.createForRealm(PermissionCreator.PermissionIntermediate.any())
                    .toPermissionString(PermissionType.READ));

            developer.addPermission(PermissionCreator.createForProject(
                    PermissionCreator.PermissionIntermediate.any(),
                    PermissionCreator.PermissionIntermediate.any())
                    .toPermissionString(PermissionType.READ));

            developer.addPermission(PermissionCreator.createForTool(
                    PermissionCreator.PermissionIntermediate.any(),
                    PermissionCreator.PermissionIntermediate.any(),
                    PermissionCreator.PermissionIntermediate.any())
                    .toPermissionString(PermissionType.ANY));

            // check king selsavel
            if (udao.findByLogin(KING_SELSAVEL) == null) {
                udao.createPlainUser(null, KING_SELSAVEL, SYSTEM_PASSWORD);
            }

            if (udao.findByLogin(GUEST_USERNAME) == null) {
                logger.info("guest login not found - create user");
                udao.createPlainUser(null, GUEST_USERNAME, GUEST_PASSWORD);
            }

            // The account is loaded again so the admin role can be attached even when it was
            // created just above; the flush writes the changes before the transaction ends.
            SelsavelUser kingSelsavel = udao.findByLogin(KING_SELSAVEL);
            kingSelsavel.addRole(adminRole);

            em.flush();
        });

        logger.debug(DebugTools.exit());
    }

    public static AuthenticationToken getGuestToken() {
        // Carries the same login and password that checkDefaultRealmUsers uses to create the guest
        // account.
        return new UsernamePasswordToken(GUEST_USERNAME, GUEST_PASSWORD);
    }

    public static AuthenticationToken getSystemAuth() {
        return new UsernamePasswordToken(SelsavelRealm.KING_SELSAVEL, SYSTEM_PASSWORD);
    }

    /**
     * Resets the flag that marks the default roles and users as already checked.
     */
    public static void reset() {
        // The next checkDefaultRealmUsers call will check and seed the defaults again.
        initialized.set(false);
    }

}
