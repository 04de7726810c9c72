/*
 * Authenticates Shiro users either against a locally stored password hash or against Active
 * Directory, then builds their roles and permissions from the database. queryForAuthenticationInfo
 * looks the login up locally; users who are unknown or have no stored password go through
 * queryForAuthentication, which binds to the directory, reads memberOf groups, maps them to role
 * names and synchronizes those roles into the database, creating the user and its CustomerManager
 * when needed. assertCredentialsMatch compares credentials only for SimpleAccount results, so
 * directory results skip the hash comparison. doGetAuthorizationInfo reads roles and permissions
 * from the database and fills "${realm}" with a realm id.
 */
package security;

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
import de.selsavel.server.data.realms.UserSummary;
import de.selsavel.server.data.services.EntityServiceFactory;
import de.selsavel.server.data.services.RoleService;
import de.selsavel.tools.FileTools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.activedirectory.ActiveDirectoryRealm;
import org.apache.shiro.realm.ldap.DefaultLdapContextFactory;
import org.apache.shiro.realm.ldap.LdapContextFactory;
import org.apache.shiro.realm.ldap.LdapUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is implemented based on the org.apache.shiro.realm.activedirectory.ActiveDirectoryRealm
 */
public class SelsavelActiveDirectoryRealm extends ActiveDirectoryRealm implements CachedInfoRealm {

  private static final Logger logger = LoggerFactory.getLogger(SelsavelActiveDirectoryRealm.class);
  /**
   * Filled lazily by getAdConfig; it stays null when the file cannot be read, so every later call
   * tries the file again.
   */
  private ADConfig adConfig = null;


  @Override
  protected void onInit() {
    // The directory settings are replaced only when the system property forceUserADConfig is
    // exactly "true" and a config file loads; otherwise the realm keeps its configured URL, search
    // base and group-roles map.
    if ("true".equals(System.getProperty("forceUserADConfig", "false")) && getAdConfig() != null) {
      ADConfig config = getAdConfig();
      DefaultLdapContextFactory defaultLdapContextFactory = new DefaultLdapContextFactory();
      defaultLdapContextFactory.setUrl(config.getURL());
      defaultLdapContextFactory.setSearchBase(config.getSearchBase());
      defaultLdapContextFactory.setAuthentication("simple");
      //set Shiro configs
      setSearchBase(config.getSearchBase());
      setUrl(config.getURL());
      setGroupRolesMap(config.getGroupRolesMap());
      // The factory is installed before super.onInit runs, so later binds, including those in
      // queryForAuthentication, use the configured URL.
      setLdapContextFactory(defaultLdapContextFactory);
    }
    // This runs on both branches, after any override.
    super.onInit();
  }


  private ADConfig getAdConfig() {
    if (adConfig == null) {
      try {
        String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        logger.debug("ADRealm - path : {}", path);
        String decodedPath = URLDecoder.decode(path, "UTF-8");
        logger.debug("ADRealm - decodedPath : {}", decodedPath);
        // Trimming happens only when "/BOOT-INF" occurs after index 0. Example:
        // "xxxxxx/a/b/app.jar/BOOT-INF/classes/" drops its first six characters and everything
        // from "/BOOT-INF" to give "/a/b/app.jar", and the next line cuts that after the last
        // slash to "/a/b/".
        if (decodedPath.lastIndexOf("/BOOT-INF") > 0) {
          decodedPath = decodedPath.substring(6, decodedPath.lastIndexOf("/BOOT-INF"));
          decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf("/") + 1);
        }
        logger.debug("ADRealm - decoded and trimmed Path : {}", decodedPath);
        // Without a "/BOOT-INF" segment, the decoded code-source path is used unchanged as the
        // directory prefix.
        String name = String.format("%sADConfig.json", decodedPath);
        logger.info("ADRealm - Realm config file : {}", name);
        FileInputStream fis = new FileInputStream(name);
        // Only a missing file or an unsupported encoding is caught below; a parse error from Gson
        // reaches the caller.
        this.adConfig = FileTools.gson().fromJson(new InputStreamReader(fis), ADConfig.class);
      } catch (FileNotFoundException | UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return adConfig;
  }

  public List<String> getGroupNames() {
    Field field = null;
    try {
      // Reads the groupRolesMap field declared by the direct superclass through reflection,
      // because it is not exposed here; the result is an unmodifiable copy of the map's group
      // keys, or null if reflection fails.
      field = this.getClass().getSuperclass().getDeclaredField("groupRolesMap");
      field.setAccessible(true);
      Map<String, String> groupToRolesMap = (Map) field.get(this);
      Set<String> strings = groupToRolesMap.keySet();
      return List.copyOf(strings);
    } catch (NoSuchFieldException | IllegalAccessException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  protected AuthenticationInfo queryForAuthenticationInfo(AuthenticationToken token, LdapContextFactory ldapContextFactory) throws NamingException {
    logger.info("start authentication <{}>", token.getPrincipal());

    // Every later cast to UsernamePasswordToken, here and in queryForAuthentication, relies on
    // this check.
    if (!(token instanceof UsernamePasswordToken)) {
      throw new IllegalStateException("Token has to be instance of UsernamePasswordToken class");
    }

    UsernamePasswordToken userPassToken = (UsernamePasswordToken) token;

    // Null username is invalid
    if (userPassToken.getUsername() == null) {
      throw new AccountException("Null usernames are not allowed by this realm.");
    }

    // getLogin and getRealmName of this summary provide the local lookup key and the realm used by
    // queryForAuthentication.
    UserSummary userInfo = new UserSummary(userPassToken.getUsername());
    SelsavelUser user = DAOs.with(UserDAO.class, udao -> udao.findByLogin(userInfo.getLogin()));
    AuthenticationInfo account = null;

    logger.info("...authenticating user <{}>", user);

    // Only users without a local password, or unknown locally, are sent to the directory; a local
    // password always wins.
    if (user == null || user.getPassword() == null) {
      account = queryForAuthentication(token, ldapContextFactory, userInfo, user);
    }

    // An unknown user whose directory login gave no result fails here with null.
    if (user == null && account == null) {
      logger.info("...authentication failure for <{}>", token.getPrincipal());
      return null;
    }

    if (user != null) {
      // Done for every known user, with the plain password taken from the token.
      Subjects.putPass(user.getLogin(), new String(userPassToken.getPassword()));
    }
    logger.info("SHIRO SESSION: {}", Subjects.getCurrentSession());
    logger.info("...authentication successful for <{}>", token.getPrincipal());

    if (account != null) {
      return account;
    }

    // A local account carries the stored hash and salt, so assertCredentialsMatch compares them
    // with the token through the configured matcher. A known user without a password whose
    // directory login returned null falls through to the null below.
    if (user != null && user.getPassword() != null) {
      return new SimpleAccount(user.getLogin(), user.getPassword(), ByteSource.Util.bytes(user.getSalt()), "SelsavelRealm");
    }

    logger.info("...authentication failure for <{}>", token.getPrincipal());
    return null;
  }


  /**
   * Directory login for users with no local password. The realm named by the login must exist as a
   * RealmEntity. Existing users are bound, their roles read and synchronized; a failure is
   * rethrown as AuthenticationException. New users also need at least one mapped role, are created
   * with their CustomerManager, and any failure returns null.
   */
  protected AuthenticationInfo queryForAuthentication(AuthenticationToken token, LdapContextFactory ldapContextFactory, UserSummary userInfo, SelsavelUser existingUser) throws NamingException {

    logger.info("start authentication for <{}>", userInfo.getLogin());
    try (CustomerManagerDAO realmDao = new CustomerManagerDAO();
    ) {
      // Without a matching RealmEntity the directory is never contacted and the result is null.
      Optional<RealmEntity> optRealm = realmDao.getRealm(userInfo.getRealmName());

      if (optRealm.isPresent()) {

        if (existingUser != null) {
          logger.info("try login existing user <{}>", userInfo.getLogin());

          try {
            // The superclass bind throws a NamingException for wrong credentials; the catch below
            // turns it into an AuthenticationException, whereas for a new user the same failure
            // yields null.
            SimpleAuthenticationInfo authenticationInfo = (SimpleAuthenticationInfo) super.queryForAuthenticationInfo(token, ldapContextFactory);

            logger.info("....success for user <{}>", userInfo.getLogin());

            // Store the password for the user
            Subjects.putPass(existingUser.getLogin(), new String(((UsernamePasswordToken) token).getPassword()));

            logger.info("SHIRO SESSION: {}", Subjects.getCurrentSession());

            // Get role names from the directory
            LdapContext ldapContext = null;
            Set<String> roleNames;

            //retrieves user authorization info.
            try {
              // A second context, bound with the user's own credentials, is used only for the
              // group search; the finally block closes it even when the search throws.
              ldapContext = ldapContextFactory.getLdapContext(userInfo.getLogin(), ((UsernamePasswordToken) token).getPassword());
              roleNames = getRoleNamesForUser(userInfo.getLogin(), ldapContext);
              logger.info("got roles for <{}>: {}", userInfo.getLogin(), roleNames);
            } finally {
              LdapUtils.closeContext(ldapContext);
            }

            // Synchronize roles
            UserDAO uDao = new UserDAO(realmDao.getEm());

            CustomerManager realm = uDao.getInTransaction(em -> {

              return realmDao.getByName(optRealm.get().getName());
            });

            RoleService roleService = EntityServiceFactory.create(RoleService.class, new CustomerProjectDAO(realm, uDao.getEm()));
            // The stored roles are brought in line with the role names mapped from the user's
            // current directory groups.
            roleService.synchronizeUserRoles(existingUser, roleNames);

            uDao.close();

            return authenticationInfo;
          } catch (Exception ex) {
            logger.error("failed for user <{}>", userInfo.getLogin(), ex);
            throw new AuthenticationException(ex);
          }

        } else {
          logger.info("try login new user <{}>", userInfo.getLogin());

          // Validate user against ActiveDirectory
          UserDAO uDao = new UserDAO(realmDao.getEm());
          try {

            SimpleAuthenticationInfo authenticationInfo = (SimpleAuthenticationInfo) super.queryForAuthenticationInfo(token, ldapContextFactory);
            authenticationInfo.getPrincipals();

            // Get synchronized roles
            LdapContext ldapContext = null;
            Set<String> roleNames;
            try {
              ldapContext = ldapContextFactory.getLdapContext(userInfo.getLogin(), ((UsernamePasswordToken) token).getPassword());
              roleNames = getRoleNamesForUser(userInfo.getLogin(), ldapContext);
              logger.info("got roles for <{}>: {}", userInfo.getLogin(), roleNames);
            } finally {
              LdapUtils.closeContext(ldapContext);
            }

            // Do not login if there are no required roles
            if (roleNames.isEmpty()) return null;

            // Created in the transaction that sets its realm, so the hooks' setup is stored with it
            SelsavelUser newUser = uDao.getInTransaction(em -> {
              // The user row, and the realm below if needed, are created in one transaction, so
              // the user is never stored without its default CustomerManager.
              SelsavelUser created = uDao.createUserFromUserSession(userInfo);

              // An existing CustomerManager with the realm's name is reused; otherwise one is
              // persisted in the same transaction.
              CustomerManager userRealm = realmDao.getByName(optRealm.get().getName());
              if (userRealm == null) {
                userRealm = new CustomerManager(optRealm.get().getName());
                em.persist(userRealm);
              }

              created.setDefaultCustomerManager(userRealm);
              created.setScreenName(userInfo.getUserNameInRealm());
              return created;
            });
            // Read back from the new user, so the role service works on the same realm entity that
            // was just linked.
            CustomerManager realm = newUser.getDefaultCustomerManager();

            // Synchronize user
            RoleService roleService = EntityServiceFactory.create(RoleService.class, new CustomerProjectDAO(realm, uDao.getEm()));
            roleService.synchronizeUserRoles(newUser, roleNames);

            // Store the password for the user
            Subjects.putPass(newUser.getLogin(), new String(((UsernamePasswordToken) token).getPassword()));

            logger.info("SHIRO SESSION: {}", Subjects.getCurrentSession());

            return authenticationInfo;
          } catch (Exception ex) {
            // Every failure for a new user, including wrong credentials, is logged at info level
            // and returns null, which the caller treats as failure.
            logger.info("....failed for user <{}>", userInfo.getLogin(), ex);
            return null;
          }
        }
      } else {
        logger.error("realm not found for user <{}>", userInfo.getLogin());
        return null;
      }
    }
  }


  /**
   * Logs the token and the info; local accounts are checked against their stored password,
   * directory accounts have already been verified by the directory bind.
   */
  protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {
    logger.info("Assert credentials match token {} - info {}", token, info);
    // Directory results come back as SimpleAuthenticationInfo, which is not a SimpleAccount, so
    // only local accounts reach the matcher.
    if (info instanceof SimpleAccount) {
      super.assertCredentialsMatch(token, info);
    }
  }


  /**
   * Wraps the name and role set into a one-element list.
   */
  private List<UserPrincipal> getCustomPrincipals(String userPrincipalName, Set<String> roleNames) {

    UserPrincipal userPrincipal = new UserPrincipal();
    userPrincipal.setPrincipalName(userPrincipalName);
    userPrincipal.setRoleNames(roleNames);
    List<UserPrincipal> customPrincipals = new ArrayList<UserPrincipal>();
    customPrincipals.add(userPrincipal);
    return customPrincipals;
  }


  /**
   * @param principals principal collection - used to retrieve user principal
   * @return authorization info
   */
  protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

    // Roles and permissions come from the database. Each permission string has "${realm}" replaced
    // by the id of the user's default CustomerManager, or "" without one; with id 42,
    // "report:${realm}:view" becomes "report:42:view". Passwordless users with a default
    // CustomerManager are then synchronized, reloaded and rebuilt; an unknown realm returns null.
    logger.debug("start authorization for <{}>", principals);
    UserSummary userInfo = new UserSummary(principals.getPrimaryPrincipal().toString());

    SimpleAuthorizationInfo result = new SimpleAuthorizationInfo();

    try (UserDAO uDao = new UserDAO()) {
      SelsavelUser user = uDao.findByLogin(userInfo.getLogin());
      if (user == null) {
        logger.error("user <{}> not found", userInfo.getLogin());
        // An unknown login gets empty authorization info, not null, so every check fails.
        return result;
      }

      logger.debug("subject: {}", user);

      for (SelsavelRole role : user.getRoles()) {
        logger.debug("\trole: {}", role);
        result.addRole(role.getRoleName());

        for (SelsavelPermission perm : role.getPermissions()) {
          String realmId = user.getDefaultCustomerManager() != null ? Long.toString(user.getDefaultCustomerManager().getId()) : "";
          result.addStringPermission(perm.getPerm().replace("${realm}", realmId));
        }
      }

      // Synchronize roles of users without a local password
      if (user.getDefaultCustomerManager() != null && user.getPassword() == null) {
        CustomerManagerDAO realmDao = new CustomerManagerDAO(uDao.getEm());
        Optional<RealmEntity> optRealm = realmDao.getRealm(userInfo.getRealmName());

        if (optRealm.isPresent()) {
          CustomerManager customerManager = realmDao.getByName(userInfo.getRealmName());
          // This id comes from the CustomerManager named after the login's realm, not from the
          // default one used in the first pass.
          String realmId = customerManager != null ? Long.toString(customerManager.getId()) : "";

          RoleService roleService = EntityServiceFactory.create(RoleService.class, new AttributeDAO(customerManager, uDao.getEm()));

          roleService.synchronizeCurrentUserRoles();

          // Load roles again
          user = uDao.findByLogin(userInfo.getLogin());
          // Clearing both sets first makes the rebuilt info hold only the reloaded roles; addRole
          // and addStringPermission create new sets when they are null.
          result.setRoles(null);
          result.setStringPermissions(null);

          user.getRoles().forEach(cr -> {
            result.addRole(cr.getRoleName());
            for (SelsavelPermission perm : cr.getPermissions()) {
              logger.debug("\tperm: {}", perm);
              result.addStringPermission(perm.getPerm().replace("${realm}", realmId));
            }
          });
        } else {
          // A null result makes isPermitted deny every permission.
          return null;
        }

      }

    } catch (Exception ex) {
      // Any exception is only logged, and whatever roles were added before it are still returned.
      logger.error("error", ex);
    }

    return result;
  }

  @Override
  protected boolean isPermitted(Permission permission, AuthorizationInfo info) {
    boolean result = super.isPermitted(permission, info);
    // a user of no known realm has no authorization info here (null)
    if (info != null) {
      logger.trace("isPermitted: {} - permission: {}\n\tperm: {}\n\troles: {}", result, permission, info.getStringPermissions(), info.getRoles());
    }
    return result;
  }


  @Override
  public boolean isPermitted(PrincipalCollection principals, String permission) {

    // A primary principal whose string form is "selsavel" is granted every permission without
    // loading authorization info.
    if (principals.getPrimaryPrincipal().toString().equals("selsavel")) {
      return true;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("is permitted {} / {}?", principals, permission);
    }
    return super.isPermitted(principals, permission);
  }

  /**
   * Retrieves roles via the userPrincipalName and, if no entry is found, via the sAMAccountName.
   *
   * @param username    the username to use to search Searching LDAP
   * @param ldapContext the context to use
   * @return return roles
   * @throws NamingException in case of error
   */
  protected Set<String> getRoleNamesForUser(String username, LdapContext ldapContext) throws NamingException {
    // The LinkedHashSet keeps roles in the order found and drops a role mapped from several
    // groups.
    Set<String> roleNames = new LinkedHashSet<String>();
    SearchControls searchCtls = new SearchControls();

    searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    String userPrincipalName = username;
    if (principalSuffix != null) {
      // With username "u" and suffix "@s", the search looks for userPrincipalName "u@s".
      userPrincipalName += principalSuffix;
    }
    String searchFilter = "(&(objectClass=*)(userPrincipalName={0}))";
    Object[] searchArguments = new Object[]{userPrincipalName};
    NamingEnumeration answer = ldapContext.search(searchBase, searchFilter, searchArguments, searchCtls);

    // attrs stays null only when the first search returns no entry with attributes, which is the
    // trigger for the fallback below.
    Attributes attrs = null;
    while (answer.hasMoreElements()) {
      SearchResult sr = (SearchResult) answer.next();
      logger.info("Retrieving group names for user [" + sr.getName() + "]");
      attrs = sr.getAttributes();
      if (attrs != null) {
        NamingEnumeration ae = attrs.getAll();
        while (ae.hasMore()) {
          Attribute attr = (Attribute) ae.next();

          // Only memberOf values are mapped; other attributes of the entry are ignored.
          if (attr.getID().equals("memberOf")) {

            Collection<String> groupNames = LdapUtils.getAllAttributeValues(attr);
            logger.info("Groups found for user [" + username + "]: " + groupNames);

            Collection<String> rolesForGroups = getRoleNamesForGroups(groupNames);
            roleNames.addAll(rolesForGroups);
          }

        }
      }
    }

    // search sAMAccount if none found
    if (attrs == null) {
      // The part before the first "@" is used, so "u@s" becomes "u"; a name without "@" is used
      // whole.
      String username2 = username.split("@")[0];
      searchArguments = new Object[]{username2};
      final String sAM_USER_SEARCH_FILTER = "(&(objectClass=*)(sAMAccountName={0}))";

      // Another search
      NamingEnumeration sAMAanswer = ldapContext.search(searchBase, sAM_USER_SEARCH_FILTER, searchArguments, searchCtls);

      while (sAMAanswer.hasMoreElements()) {
        logger.info("Retrieving group names for sAMA user [" + username2 + "]");
        SearchResult sr = (SearchResult) sAMAanswer.next();
        attrs = sr.getAttributes();
        if (attrs != null) {
          NamingEnumeration ae = attrs.getAll();
          while (ae.hasMore()) {
            Attribute attr = (Attribute) ae.next();

            if (attr.getID().equals("memberOf")) {

              Collection<String> groupNames = LdapUtils.getAllAttributeValues(attr);
              logger.info("Groups found for sAMA user [" + username2 + "]: " + groupNames);

              Collection<String> rolesForGroups = getRoleNamesForGroups(groupNames);
              roleNames.addAll(rolesForGroups);
            }

          }
        }
      }
    }
    // Empty when neither search finds an entry or no group maps to a role.
    return roleNames;
  }

  @Override
  public Collection<String> getRoleNamesForGroups(Collection<String> groupNames) {
    // The superclass maps each group through the group-roles map; groups without an entry add no
    // roles.
    return super.getRoleNamesForGroups(groupNames);
  }


  private String getUserPrincipalName(AuthenticationToken token) {
    // The suffix is appended exactly as in getRoleNamesForUser.
    String userPrincipalName = String.valueOf(token.getPrincipal());
    if (principalSuffix != null) {
      userPrincipalName += principalSuffix;
    }
    return userPrincipalName;
  }

  @Override
  public void clearAuthenticationCache() {
    // Clears only the cached authentication info of the current subject.
    clearCachedAuthenticationInfo(Subjects.getSubject().getPrincipals());
  }


  @Override
  public void clearAuthorizationInfoCache() {
    clearCachedAuthorizationInfo(Subjects.getSubject().getPrincipals());
  }

  @Override
  public boolean supports(AuthenticationToken token) {
    // Matches the cast checks in queryForAuthenticationInfo, which reject every other token type.
    return (token instanceof UsernamePasswordToken);
  }

}
