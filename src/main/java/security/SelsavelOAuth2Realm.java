/*
 * Authenticates Shiro logins against one Keycloak server through the authorization client, which
 * onInit creates only when the OAuth feature is enabled. doGetAuthenticationInfo loads the local
 * user by login; an unknown user or one without a local password goes through getAuthorization.
 * That method obtains a token with the submitted password, asks Keycloak to authorize the client,
 * and returns the existing user or a newly created one. The resulting OAuthAccount wraps the user,
 * and assertCredentialsMatch runs Shiro's password matcher only for users with a local password.
 * Authorization info is taken from SelsavelRealm's default.
 */
package security;

import de.selsavel.server.config.AppFeature;
import de.selsavel.server.config.GlobalConfig;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelPermission;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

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
import org.keycloak.authorization.client.AuthorizationDeniedException;
import org.keycloak.authorization.client.AuthzClient;
import org.keycloak.authorization.client.resource.AuthorizationResource;
import org.keycloak.representations.AccessTokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelsavelOAuth2Realm extends AuthorizingRealm {
	private Logger logger = 
			LoggerFactory.getLogger(getClass().getName());

	/**
	 * Stays null when the OAuth feature is off or creation failed; getAuthorization then rejects
	 * every user who needs Keycloak.
	 */
	private AuthzClient authzClient;
	
	/**
	 * Adds the wrapped user to SimpleAccount's equality and hash; the user field is transient and
	 * so not part of the serialized account.
	 */
	private static class OAuthAccount extends SimpleAccount {
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((user == null) ? 0 : user.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			OAuthAccount other = (OAuthAccount) obj;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equals(other.user))
				return false;
			return true;
		}

		private static final long serialVersionUID = -3193876751765232208L;
		private transient SelsavelUser user;
		
		public OAuthAccount(SelsavelUser user) {
			// A user without local password has no salt either
			super(user.getLogin(), user.getPassword(), user.getSalt() == null ? null : ByteSource.Util.bytes(user.getSalt()), "SelsavelRealm");
			this.user =  user;
		}

		
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		final UserDAO uDao = new UserDAO(); 
		final SelsavelUser user = uDao.findByLogin(principals.getPrimaryPrincipal().toString());
		// The default authorization comes from SelsavelRealm, not from the static method in this
		// class.
		final AuthorizationInfo result = SelsavelRealm.getDefaultAuthorizationInfo(user);
		uDao.close();
		return result;
	}	

	/**
	 * A null user yields empty info; permission strings are added verbatim, with no ${realm}
	 * substitution.
	 */
	public static AuthorizationInfo getDefaultAuthorizationInfo(final SelsavelUser user) {
		final SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();
		if (user != null) {
			for (SelsavelRole role : user.getRoles()) {
				result.addRole(role.getRoleName());
				for (SelsavelPermission perm : role.getPermissions()) {
					result.addStringPermission(perm.getPerm());
				}
			}
		}
		return result;
	}
	@Override
	protected boolean isPermitted(Permission permission, AuthorizationInfo info) {
		final boolean result = super.isPermitted(permission, info);
		logger.trace( "isPermitted: {} - permission: {}\n\tperm: {}\n\troles: {}", result, permission, info.getStringPermissions(), info.getRoles());
		return result; 
	}
	
	@Override
	protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
		if(!(info instanceof OAuthAccount)) {
			throw new AuthenticationException("wrong account type!");
		}
		final OAuthAccount account = (OAuthAccount)info;
		// Without a local password the submitted password was already accepted by Keycloak in
		// getAuthorization, so the matcher is skipped.
		if(account.user.getPassword() != null) {
			super.assertCredentialsMatch(token, info);
		}
	}

	private SelsavelUser getAuthorization(UsernamePasswordToken userPassToken, SelsavelUser existingUser) {
		logger.info("start authorization for <{}>", userPassToken.getPrincipal());        	
    	
        if (authzClient != null) {
            AccessTokenResponse response = null;
            try {
                // An HTTP error response from Keycloak yields null, a plain login failure, while
                // any other exception aborts the login with an AuthenticationException.
                response = authzClient.obtainAccessToken(userPassToken.getUsername(), String.copyValueOf(userPassToken.getPassword()));
            } catch (org.keycloak.authorization.client.util.HttpResponseException e) {
            	logger.debug("idm response exception", e);
            	return null;
            } catch( Exception e) {
            	logger.error("could not authenticate user over keycloak", e);
            	throw new AuthenticationException();
            }

            if(response != null) {                
                // get authorization resource associated with the used client
                AuthorizationResource authorizationResource = authzClient.authorization(response.getToken());
                try {
                    // Throws AuthorizationDeniedException when Keycloak refuses this user for the
                    // configured client, which aborts the login.
                    authorizationResource.authorize();
                    if(existingUser != null) {
                    	return existingUser;
                    } else {
                    	// A user unknown locally is created on the first successful Keycloak
                    	// login.
                    	return DAOs.with(UserDAO.class, uDao -> uDao.createUserFromUserSession(userPassToken.getUsername()));
                    }
                } catch (AuthorizationDeniedException ex) {
                	logger.error("user {} is not authorized for this client: {}!", userPassToken.getPrincipal(), authzClient.getConfiguration().getResource());
                	throw new AuthenticationException();
                }
            }
        } else {
        	logger.error("the user needs to use oauth which is not configured: {}", userPassToken.getPrincipal());
        	throw new AuthenticationException("the user needs to use oauth which is not configured: "+userPassToken.getPrincipal());
        }
        // Reached only if Keycloak returned no token response.
        return null;
	}
	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
		logger.info("start authentication <{}>", token.getPrincipal());        	
        if(!(token instanceof UsernamePasswordToken)) {
            throw new IllegalStateException("Token has to be instance of UsernamePasswordToken class");
        }

        final UsernamePasswordToken userPassToken = (UsernamePasswordToken)token;
        final String login = userPassToken.getUsername();
        if (login == null) {
            throw new AccountException("Null usernames are not allowed by this realm.");
        }


        			
        var user = DAOs.with(UserDAO.class, udao -> udao.findByLogin(userPassToken.getUsername()));
        logger.info("...authenticating user <{}>", user);
        // Users with a local password skip Keycloak here; their password is checked later in
        // assertCredentialsMatch.
        if(user == null || user.getPassword() == null) {
        	user = getAuthorization(userPassToken, user);
        }
        
        if(user != null) {
    		logger.info("...authentication successful for <{}>", token.getPrincipal());
        	return new OAuthAccount(user);
        }
		logger.info("...authentication failure for <{}>", token.getPrincipal());
    	return null;
	}
	@Override
	protected void onInit() {
		super.onInit();
		logger.info("init OAuth: {}", GlobalConfig.get().hasFeature(AppFeature.OAuth));
		if(GlobalConfig.get().hasFeature(AppFeature.OAuth)) {
	    	try {
				authzClient = org.keycloak.authorization.client.AuthzClient.create();
	    	} catch( Exception e) {
	    		// Initialization continues with a null client, so OAuth logins fail at
	    		// authentication time instead.
	    		logger.error("error initializing security - fatal", e);
	    	}
		}
	}
}
