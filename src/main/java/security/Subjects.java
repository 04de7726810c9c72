package security;

import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.types.AppPermission;

import java.util.HashSet;
import java.util.Objects;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.UnavailableSecurityManagerException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LogoutAware;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class holds static methods for accessing information about current
 * Subject, roles, permissions or handling authentication.
 *
 */
public class Subjects {

    protected static final Logger logger = LoggerFactory.getLogger(Subjects.class);

    private static final String REALM_PARAMETER = "${realm}";

    /**
     * Puts a password into a session for future access.
     */
    public static void putPass(String user, String pass) {
        // The password is stored as given, with the user name as the attribute key.
        // clearSessionAttributes with a matching prefix removes it too.
        getCurrentSession().setAttribute(user, pass);
    }

    public static String getPass(String user) {
        // Returns null when nothing is stored under this user name.
        return (String) getCurrentSession().getAttribute(user);
    }

    /**
     * @return the current subject of the configured subject provider
     */
    public static Subject getSubject() {
        Subject subject = SubjectProviderFactory.getInstance().getSubject();
        // A null subject makes the log line throw. That is caught, so the caller then receives
        // null.
        try {
            logger.trace("getSubject: {}, {}", subject.isAuthenticated(), subject.getPrincipal());
        } catch (Exception ex) {
            logger.debug("getSubject", ex);
        }
        return subject;
    }

    /**
     * @return the currently logged-in user. If no user logged-in, it returns null
     */
    public static SelsavelUser getCurrentUser() {
        Subject sub = getSubject();
        if (sub == null || sub.getPrincipal() == null) {
            return null;
        }
        return SubjectProviderFactory.getInstance().getUserBySubject(sub);
    }

    /**
     * @return the currently logged-in user. If no user logged-in, it returns null
     */
    public static SelsavelUser getCurrentUser(UserDAO uDao) {
        Subject sub = getSubject();
        if (sub == null || sub.getPrincipal() == null) {
            return null;
        }
       return uDao.findByLogin(sub.getPrincipal().toString());
    }

    /**
     * Check whether the current subject is logged in as the guest user.
     * @return true if the subject is authenticated as guest, otherwise false
     */
    public static boolean userIsGuest() {
        return userIsGuest(getSubject());
    }

    public static boolean userIsGuest(Subject subject) {
        // An authenticated subject must have a non-null principal here.
        return subject.isAuthenticated()
                && SelsavelRealm.GUEST_USERNAME.equals(subject.getPrincipal().toString());
    }

    /**
     * The user must not be null.
     */
    public static boolean userIsGuest(SelsavelUser user) {
        return SelsavelRealm.GUEST_USERNAME.equals(user.getLogin());
    }

    public static boolean userIsPermitted(final AppPermission permission) {
        return getSubject().isPermitted(permission.getPermission());
    }

    /**
     * @return the session of the current subject
     */
    public static Session getCurrentSession() {
        return getSubject().getSession();
    }

    /**
     * Runs the given code as the specified user, then switches back to the previous user.
     * If the subject is currently anonymous, it is logged in as guest for the run.
     * @param userId the login of the user to run as
     * @param run the code that should run as the user.
     */
    public static void runAsUser(String userId, Runnable run) {
        Objects.requireNonNull(userId);
        Objects.requireNonNull(run);

        PrincipalCollection oldPrincipals = getSubject().getPrincipals();
        // Shiro refuses runAs for a subject without principals, so an anonymous subject first logs
        // in as guest.
        if (oldPrincipals == null) {
            getSubject().login(SelsavelRealm.getGuestToken());
        }

        getSubject().runAs(new SimplePrincipalCollection(userId, SelsavelRealm.REALM_NAME));

        try {
            run.run();
        } finally {
            // The run-as identity is released before the guest logout, so logout acts on the guest
            // login made above.
            getSubject().releaseRunAs();
            if (oldPrincipals == null) {
                getSubject().logout();
            }
        }
    }

    /**
     * Clears all attributes from the session which start with {@code prefix}.
     */
    public static void clearSessionAttributes(String prefix) {
        if (getSubject().getSession() != null) {
            Session s = getSubject().getSession();

            // The keys are copied first, so removing attributes does not change the collection
            // being streamed.
            new HashSet<Object>(s.getAttributeKeys()).stream()
            .filter(o -> o != null && o instanceof String)
            .filter(k -> k.toString().startsWith(prefix))
            .forEach(key -> s.removeAttribute(key));
        }
    }

    public static void login(Subject subject, AuthenticationToken token) {
        Objects.requireNonNull(subject);
        Objects.requireNonNull(token);

        logger.info("login subject: {}", token);
        subject.login(token);

        // clear caches
        Subjects.invalidateAuthorizationCache();
    }

    public static void login(AuthenticationToken token) {
        login(Subjects.getSubject(), token);
    }

    public static void invalidateAuthorizationCache() {
        try {
            Subject subject = getSubject();
            // The manager the subject logged in with holds its cached authorization: for the UI that
            // is the web security manager, where SecurityUtils may give the one of shiro.ini.
            org.apache.shiro.mgt.SecurityManager securityManager = subject instanceof DelegatingSubject
                    ? ((DelegatingSubject) subject).getSecurityManager() : SecurityUtils.getSecurityManager();
            // Only a RealmSecurityManager exposes its realms; with any other manager nothing is
            // cleared.
            if (securityManager instanceof RealmSecurityManager) {
                RealmSecurityManager manager = (RealmSecurityManager) securityManager;
                if (manager.getRealms() != null) {
                    manager.getRealms().forEach(realm -> {
                        if (realm instanceof CachedInfoRealm) {
                            CachedInfoRealm authorizingRealm = (CachedInfoRealm) realm;
                            authorizingRealm.clearAuthorizationInfoCache();
                        } else if (realm instanceof LogoutAware) {
                            // a realm that is no CachedInfoRealm (SelsavelOAuth2Realm) forgets them as at log-out
                            ((LogoutAware) realm).onLogout(subject.getPrincipals());
                        }
                    });
                }
            }
        } catch (UnavailableSecurityManagerException e) {
            // no security manager - then there's no cache to worry about.
            logger.debug("No security manager available, can't clear cache!");
        }
    }

}
