/*
 * Authenticates Shiro logins against per-customer Keycloak realms and builds each user's roles and
 * permissions from the local user store. doGetAuthenticationInfo parses the login into a
 * UserSummary and loads the local user. A user with a stored password gets a SimpleAccount that
 * Shiro's own matcher checks. Any other user goes through getAuthentication, which requests a
 * Keycloak access token with the submitted password and, for an unknown user, creates the local
 * user and syncs its roles from the token; that token is kept per realm inside the principal
 * collection. doGetAuthorizationInfo turns roles into permissions, replacing ${realm} with a
 * customer manager id, and first resyncs roles for users without a local password.
 */
package security;

import com.google.gson.JsonObject;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerManagerDAO;
import de.selsavel.server.data.mass.jpa.dao.CustomerProjectDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelPermission;
import de.selsavel.server.data.mass.jpa.entities.SelsavelRole;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.server.data.realms.KeycloakConnector;
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.RoleService;
import de.selsavel.tools.FileTools;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.keycloak.TokenVerifier;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelsavelKeycloakRealm extends AuthorizingRealm implements CachedInfoRealm {
	private final Logger logger = LoggerFactory.getLogger(SelsavelKeycloakRealm.class);
	/**
	 * One pooled REST client (20 connections) handed to every Keycloak client built in
	 * getKeycloak, so all realms share its connections.
	 */
	private final ResteasyClient restEasy = new ResteasyClientBuilder().connectionPoolSize(20).build();

	@Override
	public void clearAuthenticationCache() {
		// Cached info is keyed by principals, so this clears only the entry of the subject bound
		// to the current thread.
		clearCachedAuthenticationInfo(Subjects.getSubject().getPrincipals());
	}

	@Override
	public void clearAuthorizationInfoCache() {
		clearCachedAuthorizationInfo(Subjects.getSubject().getPrincipals());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		logger.debug("start authorization for <{}>", principals);
		// The primary principal string is parsed into a UserSummary, which supplies both the local
		// login and the realm name used below.
		var userInfo = new UserSummary(principals.getPrimaryPrincipal().toString());
		var result = new SimpleAuthorizationInfo();
		try (UserDAO uDao = new UserDAO()) {
			var user = uDao.findByLogin(userInfo.getLogin());
			// An unknown user gets empty info rather than null, so every role and permission check
			// for it is denied.
			if (user == null) {
				logger.error( "user <{}> not found", userInfo.getLogin());
				return result;
			}
			logger.debug("subject: {}", user);
			for (SelsavelRole role : user.getRoles()) {
				logger.debug("	role: {}", role);
				result.addRole(role.getRoleName());
				for (SelsavelPermission perm : role.getPermissions()) {
					logger.debug("	perm: {}", perm);
					// Example: a default customer manager with id 42 turns "project:${realm}:read"
					// into "project:42:read"; without a default manager the placeholder is simply
					// removed.
					var realmId = user.getDefaultCustomerManager() != null ? Long.toString(user.getDefaultCustomerManager().getId()) : "";
					result.addStringPermission(perm.getPerm().replace("${realm}", realmId));
				}
			}
			// Only users that have a default customer manager but no local password are resynced;
			// users with a local password keep the info built above.
			if(user.getDefaultCustomerManager() != null && user.getPassword() == null) {
				var realmDao = new CustomerManagerDAO(uDao.getEm());
				// If the principal's realm is not found, null authorization info is returned (see
				// the else branch), which isPermitted tolerates.
				var optRealm = realmDao.getRealm(userInfo.getRealmName());
				if(optRealm.isPresent()) {
					// Unlike the loop above, the id here comes from the customer manager named by
					// the principal's realm, not from the user's default manager.
					var customerManager = realmDao.getByName(userInfo.getRealmName());
					var realmId = customerManager != null ? Long.toString(customerManager.getId()) : "";
					
					var roleService = EntityServiceFactory.create(RoleService.class, new AttributeDAO(customerManager, uDao.getEm()));
					roleService.synchronizeCurrentUserRoles();
					// The user is reloaded because the synchronization may have changed the roles;
					// its roles and permissions replace those collected above.
					user = uDao.findByLogin(userInfo.getLogin());
					// Setting both to null drops everything gathered in the first loop; the add
					// calls below start fresh collections.
					result.setRoles(null);
					result.setStringPermissions(null);
					user.getRoles().forEach(cr ->  {
						result.addRole(cr.getRoleName());
						for (SelsavelPermission perm : cr.getPermissions()) {
							logger.debug("	perm: {}", perm);
							result.addStringPermission(perm.getPerm().replace("${realm}", realmId));
						}
					});
				} else {
					return null;
				}
			}
			return result;
		} catch (Exception ex) {
			logger.error("error", ex);
			return result;
		}
	}	
 
	/**
	 * Carries Keycloak token responses next to the login, keyed by realm name; setToken for a
	 * realm already present replaces its token.
	 */
	public static class PrincipalCollectionWithToken extends SimplePrincipalCollection {
		private static final long serialVersionUID = 1L;
		private final Map<String, AccessTokenResponse> tokens = new HashMap<>();

		public PrincipalCollectionWithToken(String login, String realmName) {
			super(login, realmName);
		}
		public Optional<AccessTokenResponse> getTokenForRealm(String realm) {
			return Optional.ofNullable(tokens.get(realm));
		}
		public void setToken(String realm, AccessTokenResponse token) {
			tokens.put(realm, token);
		}
	}

	 
	@Override
	public boolean isPermitted(PrincipalCollection principals, String permission) {
		if(logger.isDebugEnabled()) {
			logger.debug("is permitted {} / {}?", principals, permission);
		}
		return super.isPermitted(principals, permission);
	}
	/**
	 * An account without stored credentials, whose principal collection can hold tokens; realmName
	 * is the key assertCredentialsMatch uses to find the token.
	 */
	private static class OAuthAccount extends SimpleAccount {
		private static final long serialVersionUID = -3193876751765232208L;
		private SimplePrincipalCollection principals;
		private String realmName;

		// own principal collection so that access tokens can be attached per realm
		public OAuthAccount(String login, String realmName) {
			super(login, null, null, "SelsavelRealm");
			this.principals = new PrincipalCollectionWithToken(login, "SelsavelRealm");			
			this.realmName = realmName;
		}

		@Override
		public PrincipalCollection getPrincipals() {
			return principals;
		}

		/**
		 * Returns this so the token can be attached in the same expression that creates the
		 * account.
		 */
		private OAuthAccount setAccessToken(String realmName, AccessTokenResponse tokenResponse) {
			((PrincipalCollectionWithToken) principals).setToken(realmName, tokenResponse);
			return this;
		}
	}
	 
	@Override
	protected boolean isPermitted(Permission permission, AuthorizationInfo info) {
		var result = super.isPermitted(permission, info);
		// a user of no known realm has no authorization info here (null)
		if (info != null) {
			logger.trace( "isPermitted: {} - permission: {}\n\tperm: {}\n\troles: {}", result, permission, info.getStringPermissions(), info.getRoles());
		}
		return result;
	}
 
	/**
	 * Asks the realm's Keycloak server for a token for this username and password; a rejected
	 * login surfaces as an exception from the Keycloak client.
	 */
	private AccessTokenResponse getAccessToken(RealmEntity realm, String username, String password) {
		return getKeycloak(realm, username, password).tokenManager().getAccessToken();
	}

	private Keycloak getKeycloak(RealmEntity realm, String username, String password) {
		// The realm's JSON configuration must contain auth-server-url, resource and
		// credentials.secret; a missing key makes the chained getAsString calls throw.
		var config = FileTools.gson().fromJson(realm.getJsonConfiguration(), JsonObject.class);
		
		return KeycloakBuilder.builder()
		        .serverUrl(config.get("auth-server-url").getAsString())
		        .realm(realm.getName())
		        .username(username)
		        .password(password)
		        .clientId(config.get("resource").getAsString())
		        .clientSecret(config.get("credentials").getAsJsonObject().get("secret").getAsString())
		        .resteasyClient(restEasy)
		        .build();
	}
	private OAuthAccount getAuthentication(UserSummary userInfo, String password, SelsavelUser existingUser) {
		logger.info("start authentication for <{}>", userInfo.getLogin());
		try (CustomerManagerDAO realmDao = new CustomerManagerDAO()) {
			// Realms whose connector class is not KeycloakConnector are treated as not found, so
			// their users cannot log in here.
			var optRealm = realmDao.getRealm(userInfo.getRealmName())
					.filter(realm -> KeycloakConnector.class.equals(realm.getConnectorClass()));
			if(!optRealm.isPresent()) {
				logger.error("realm not found for user <{}>", userInfo.getLogin());
				return null;
			}
			// For a known user a Keycloak failure aborts the login with an
			// AuthenticationException, while for a new user it only yields null.
			if(existingUser != null) {
				logger.info("try login existing user <{}>", userInfo.getLogin());
				try {
					var token = getAccessToken(optRealm.get(),  userInfo.getUserNameInRealm(), password);
					logger.info("....success for user <{}>", userInfo.getLogin());
					return new OAuthAccount(existingUser.getLogin(), userInfo.getRealmName()).setAccessToken(optRealm.get().getName(), token);
				} catch (Exception ex) {
					logger.error("failed for user <{}>", userInfo.getLogin(), ex);
					throw new AuthenticationException(ex);
				}
			} else {
				logger.info("try login new user <{}>", userInfo.getLogin());
				var uDao = new UserDAO(realmDao.getEm());
				try {
					var token = getAccessToken(optRealm.get(),  userInfo.getUserNameInRealm(), password);
					var decodedToken = TokenVerifier.create(token.getToken(), AccessToken.class).getToken();
					// User and customer manager creation run in one transaction; if the token's
					// preferred username differs from the name given for the realm, nothing is
					// created and null is returned.
					return uDao.getInTransaction(em -> {
						logger.info("got token for <{}>", userInfo.getLogin());
						if(decodedToken.getPreferredUsername().equals(userInfo.getUserNameInRealm())) {
							var newUser = uDao.createUserFromUserSession(userInfo);
							var realm = realmDao.getByName(optRealm.get().getName());
							// A customer manager named after the realm is created on first use, so
							// the new user always gets a default manager.
							if(realm == null) {
								realm = new CustomerManager(optRealm.get().getName());
								em.persist(realm);
							}
							newUser.setDefaultCustomerManager(realm);
							newUser.setScreenName(decodedToken.getPreferredUsername());
							// Flushing writes the new user and manager before the role service
							// works with them.
							em.flush();
							
							var roleService = EntityServiceFactory.create(RoleService.class, new CustomerProjectDAO(realm, uDao.getEm()));
							// The new user's roles are taken from the realm roles listed in the
							// Keycloak token.
							roleService.synchronizeUserRoles(newUser, decodedToken.getRealmAccess().getRoles());
							return new OAuthAccount(newUser.getLogin(), optRealm.get().getName()).setAccessToken(optRealm.get().getName(), token);
						}
						return null;
					});
				} catch(Exception ex) {
					// Any failure here, including a rejected password, yields null, which
					// doGetAuthenticationInfo reports as a failed login.
					logger.info("....failed for user <{}>", userInfo.getLogin(), ex);
					return null;
				}
			}
		}
	}
	private Optional<AccessToken> getDecodedAccessToken(PrincipalCollection principals, String realmName) {
		// If the token cannot be decoded, the lambda returns null and Optional.map yields an empty
		// Optional, so the token counts as missing.
		return ((PrincipalCollectionWithToken) principals).getTokenForRealm(realmName).map(tokenResponse -> {
			try {
				return TokenVerifier.create(tokenResponse.getToken(), AccessToken.class).getToken();
			} catch (VerificationException e) {
				logger.error("could not create token", e);
			}
			return null;
		});		
	}
	@Override
	protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
		// Accounts with a local password are checked by Shiro's credential matcher against the
		// stored hash and salt.
		if(!(info instanceof OAuthAccount)) {
			super.assertCredentialsMatch(token, info);
			return;
		}		
		var account = ((OAuthAccount) info);
		// The password was already checked by Keycloak when the token was obtained, so an
		// OAuthAccount only needs a decodable token for its realm.
		var optToken = getDecodedAccessToken(account.getPrincipals(), account.realmName);
		if(!optToken.isPresent()) {
			throw new AuthenticationException(String.format("no token found for <%s>", token.getPrincipal().toString()));				
		}
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
		logger.info("start authentication <{}>", token.getPrincipal());
		if (!(token instanceof UsernamePasswordToken)) {
			throw new IllegalStateException("Token has to be instance of UsernamePasswordToken class");
		}

		final UsernamePasswordToken userPassToken = (UsernamePasswordToken) token;
		final String login = userPassToken.getUsername();
		if (login == null) {
			throw new AccountException("Null usernames are not allowed by this realm.");
		}

		var userInfo = new UserSummary(userPassToken.getUsername());
		var user = DAOs.with(UserDAO.class, udao -> udao.findByLogin(userInfo.getLogin()));
		OAuthAccount account = null;
		logger.info("...authenticating user <{}>", user);
		// Users with a local password never reach Keycloak; an unknown user is passed as null so
		// getAuthentication takes the new-user path.
		if(user == null || user.getPassword() == null) {
			account = getAuthentication(userInfo,  String.copyValueOf(userPassToken.getPassword()), user);
		}
		
		if(user != null || account != null) {
			logger.info("...authentication successful for <{}>", token.getPrincipal());
			// A Keycloak account takes precedence; a known user without a password whose Keycloak
			// login returned null falls through to the failure result.
			if(account != null) {
				return account;
			}
			if(user != null && user.getPassword() != null) {
				return new SimpleAccount(user.getLogin(), user.getPassword(), ByteSource.Util.bytes(user.getSalt()), "SelsavelRealm");
			}
		}
		logger.info("...authentication failure for <{}>", token.getPrincipal());
		return null;
	}
}
