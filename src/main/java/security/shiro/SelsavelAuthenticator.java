/*
 * Extends Shiro's realm authenticator. When the default web security and session managers are in
 * use, a successful login also ends the same user's other active sessions. In any other setup it
 * logs a warning and authenticates normally.
 */
package security.shiro;

import java.util.Collection;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows one session per user: after authenticating, every active session whose primary principal
 * equals the token's principal is removed.
 */
public class SelsavelAuthenticator extends ModularRealmAuthenticator {
	
	private static final Logger logger = LoggerFactory.getLogger(SelsavelAuthenticator.class);

	@Override
	protected AuthenticationInfo doAuthenticate(AuthenticationToken authenticationToken) {
		org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
		// The session DAO is only reachable through these concrete manager types, so in any other
		// setup the login still works but no session is ended.
		if (!(securityManager instanceof DefaultWebSecurityManager)) {
			logger.warn("session tracking is not supported in this environment! Security manager is not of type DefaultWebSecurityManager");
			return super.doAuthenticate(authenticationToken);
		}
		
		SessionManager sessionManager = ((DefaultWebSecurityManager)securityManager).getSessionManager();
		if (!(sessionManager instanceof DefaultWebSessionManager)) {
			logger.warn("session tracking is not supported in this environment! Session manager is not of type DefaultWebSessionManager");
			return super.doAuthenticate(authenticationToken);
		}
		
		DefaultWebSessionManager manager = (DefaultWebSessionManager)sessionManager;

		// Credentials are checked first and the result is held; a failed check throws here before
		// any session is inspected.
		AuthenticationInfo info = super.doAuthenticate(authenticationToken);

		Collection<Session> sessions = manager.getSessionDAO().getActiveSessions();
		for (Session session : sessions) {
			// Sessions of subjects that never logged in carry no principals attribute and are
			// skipped by the null check below.
			SimplePrincipalCollection principalCollection =
					(SimplePrincipalCollection) session.getAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY);
			// The token's principal is compared with equals against each session's primary
			// principal, so both must be equal objects of a compatible type for a match.
			if (principalCollection != null && authenticationToken.getPrincipal().equals(principalCollection.getPrimaryPrincipal())) {
				logger.info("Invalidated session {} because the same user was logged in again!", session.getId());
				// The session is deleted from the DAO so it is no longer listed as active, then
				// stopped to end it.
				manager.getSessionDAO().delete(session);
				session.stop();
			}
		}

		// Old sessions end only after this authentication has succeeded.
		return info;
	}
}
