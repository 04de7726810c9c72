package de.selsavel.server.data.realms;

import de.selsavel.server.data.mass.jpa.entities.RealmEntity;
import de.selsavel.tools.FileTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import security.ADConfig;
import security.Subjects;

/**
 * Connector to an Active Directory realm over LDAP (JNDI). The settings are the realm's JSON
 * configuration in the form of {@link ADConfig}; a realm without configuration falls back to
 * {@code ADConfig.json} (working directory, then classpath).
 * <p>
 * Users are the directory's person entries below the search base, named by their
 * {@code sAMAccountName}; their roles come from their {@code memberOf} groups through the config's
 * group-to-roles map. Queries bind with the configured system account or, without one, with the
 * current user's login and the password kept in the session at login. Every call opens its own
 * connection and reads all results before returning.
 */
public class ADConnector extends AbstractRealmConnector {

	private static final Logger logger = LoggerFactory.getLogger(ADConnector.class);

	private static final String AD_CONFIG_FILE = "ADConfig.json";

	/**
	 * Both conditions are needed to select people's user accounts, because computer accounts in
	 * Active Directory also have objectClass=user.
	 */
	private static final String PERSON_FILTER = "(objectCategory=person)(objectClass=user)";
	private static final String USERS_FILTER = "(&" + PERSON_FILTER + ")";
	/**
	 * {0} is the account name and {1} the user principal name. Both are passed as filter
	 * arguments, so JNDI escapes them.
	 */
	private static final String USER_BY_NAME_FILTER = "(&" + PERSON_FILTER
			+ "(|(sAMAccountName={0})(userPrincipalName={1})))";

	private static final String ATTR_ACCOUNT_NAME = "sAMAccountName";
	private static final String ATTR_MEMBER_OF = "memberOf";

	private static final String ROLE_NAMES_DELIMITER = ",";
	/**
	 * query keeps requesting pages of this size until the server returns no cookie.
	 */
	private static final int PAGE_SIZE = 500;
	/**
	 * A value of 10 seconds, used for both the connect and the read timeout. It is kept as a
	 * string because the JNDI environment reads these properties as strings.
	 */
	private static final String TIMEOUT_MS = "10000";

	private final ADConfig config;

	public ADConnector(RealmEntity realm) {
		super(realm);
		// The realm's JSON takes precedence over the file; a blank string counts as no
		// configuration.
		final String json = realm.getJsonConfiguration();
		ADConfig adConfig;
		if (json != null && !json.isBlank()) {
			adConfig = FileTools.gson().fromJson(json, ADConfig.class);
		} else {
			logger.info("realm {} has no configuration, reading {}", realm.getName(), AD_CONFIG_FILE);
			adConfig = FileTools.loadConfig(AD_CONFIG_FILE, ADConfig.class);
		}
		// Construction fails when the URL or search base is missing, so the first query never
		// reaches that point without them.
		if (adConfig == null || adConfig.getURL() == null || adConfig.getSearchBase() == null) {
			throw new IllegalStateException(
					String.format("no Active Directory url and search base configured for realm %s", realm.getName()));
		}
		this.config = adConfig;
	}

	@Override
	public Stream<UserSummary> listUsers() throws ConnectorException {
		// Only the account name is requested. Entries without it map to null and are dropped.
		return query(USERS_FILTER, new Object[0], ATTR_ACCOUNT_NAME).stream()
				.map(this::toUserSummary)
				.filter(summary -> summary != null);
	}

	/**
	 * Lists the direct members of every group that the group map gives the role.
	 */
	@Override
	public Stream<UserSummary> listUsersWithRole(String role) throws ConnectorException {
		// Map values are comma-separated role lists, so a group mapped to "admin, viewer" is
		// chosen for the role viewer.
		final List<String> groups = config.getGroupRolesMap().entrySet().stream()
				.filter(entry -> splitRoles(entry.getValue()).contains(role))
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
		if (groups.isEmpty()) {
			logger.debug("no group of realm {} is mapped to role {}", getRealm().getName(), role);
			return Stream.empty();
		}

		// The group names go in as filter arguments, so JNDI escapes them.
		final StringBuilder filter = new StringBuilder("(&").append(PERSON_FILTER).append("(|");
		// For two groups the filter becomes
		// (&(objectCategory=person)(objectClass=user)(|(memberOf={0})(memberOf={1}))).
		for (int i = 0; i < groups.size(); i++) {
			filter.append("(" + ATTR_MEMBER_OF + "={").append(i).append("})");
		}
		filter.append("))");

		return query(filter.toString(), groups.toArray(), ATTR_ACCOUNT_NAME).stream()
				.map(this::toUserSummary)
				.filter(summary -> summary != null)
				.distinct();
	}

	/**
	 * @param username the user name in the realm, matched against the account name and the user
	 *                 principal name
	 */
	@Override
	public Stream<String> listUserRoles(String username) {
		// An entry matching either name counts; when several entries match, their roles are
		// merged.
		final Object[] args = { username, getUserPrincipalName(username) };
		// Keeps the first-seen order and drops roles that several groups share.
		final Set<String> roles = new LinkedHashSet<>();
		for (SearchResult result : query(USER_BY_NAME_FILTER, args, ATTR_ACCOUNT_NAME, ATTR_MEMBER_OF)) {
			roles.addAll(getRolesForGroups(getValues(result.getAttributes(), ATTR_MEMBER_OF)));
		}
		logger.debug("roles of {} in realm {}: {}", username, getRealm().getName(), roles);
		return roles.stream();
	}

	@Override
	public Stream<String> listCurrentUserRoles() {
		final Subject subject = Subjects.getSubject();
		if (subject == null || subject.getPrincipal() == null) {
			// The flag is true here as in connect, where a failure concerns the current user's
			// credentials.
			throw new ConnectorException(new IllegalStateException("no current user"), true);
		}
		// The principal holds the realm-qualified login; only the name within the realm is looked
		// up.
		return listUserRoles(new UserSummary(subject.getPrincipal().toString()).getUserNameInRealm());
	}

	/**
	 * With a principal suffix the user name plus suffix, else the name qualified with this realm's
	 * name ({@code user@realm}).
	 */
	private String getUserPrincipalName(String username) {
		if (config.getPrincipalSuffix() != null) {
			// The suffix is appended directly with no separator, so it has to bring its own "@" if
			// one is wanted.
			return username + config.getPrincipalSuffix();
		}
		return new UserSummary(username, getRealm().getName()).getLogin();
	}

	private UserSummary toUserSummary(SearchResult result) {
		final List<String> names = getValues(result.getAttributes(), ATTR_ACCOUNT_NAME);
		if (names.isEmpty()) {
			logger.debug("skipping entry without account name: {}", result.getNameInNamespace());
			return null;
		}
		// Only the first account name is used when the attribute has several values.
		return new UserSummary(names.get(0), getRealm().getName());
	}

	/**
	 * Maps group DNs to role names; DNs are compared without regard to case, as LDAP does.
	 */
	private Set<String> getRolesForGroups(List<String> groupNames) {
		final Set<String> roles = new LinkedHashSet<>();
		for (String group : groupNames) {
			// Every map entry is checked, so keys that differ only in case all contribute roles.
			config.getGroupRolesMap().entrySet().stream()
					.filter(entry -> entry.getKey().equalsIgnoreCase(group))
					.forEach(entry -> roles.addAll(splitRoles(entry.getValue())));
		}
		return roles;
	}

	private static List<String> splitRoles(String roleNames) {
		final List<String> roles = new ArrayList<>();
		if (roleNames == null) {
			return roles;
		}
		// For example, "admin, ,viewer" gives [admin, viewer].
		for (String role : roleNames.split(ROLE_NAMES_DELIMITER)) {
			if (!role.isBlank()) {
				roles.add(role.trim());
			}
		}
		return roles;
	}

	private static List<String> getValues(Attributes attributes, String attributeId) {
		final List<String> values = new ArrayList<>();
		if (attributes == null) {
			return values;
		}
		final Attribute attribute = attributes.get(attributeId);
		if (attribute == null) {
			return values;
		}
		try {
			final NamingEnumeration<?> all = attribute.getAll();
			while (all.hasMore()) {
				values.add(String.valueOf(all.next()));
			}
		} catch (NamingException e) {
			// Reading failures become the unchecked ConnectorException.
			throw new ConnectorException(e);
		}
		return values;
	}

	/**
	 * Runs a paged subtree search below the search base and returns all results; the connection is
	 * closed before returning.
	 */
	private List<SearchResult> query(String filter, Object[] args, String... attributes) throws ConnectorException {
		final SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningAttributes(attributes);

		final List<SearchResult> results = new ArrayList<>();
		// Connecting happens before the try because a failed connect leaves no context to close.
		final LdapContext context = connect();
		try {
			byte[] cookie = null;
			// The first page has no cookie and is marked non-critical, so a server that ignores
			// paging still returns its results in one answer.
			context.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, Control.NONCRITICAL) });
			do {
				// Every page repeats the same search; only the cookie in the request control moves
				// it forward.
				final NamingEnumeration<SearchResult> answer = context.search(config.getSearchBase(), filter, args, controls);
				try {
					while (answer.hasMore()) {
						results.add(answer.next());
					}
				} catch (PartialResultException e) {
					// AD answers searches from a domain root with referrals to other partitions,
					// which are not followed.
					logger.debug("referral not followed: {}", e.getMessage());
				} finally {
					answer.close();
				}
				// Response controls are read after the enumeration is drained, because they
				// describe the page just read.
				cookie = getPagingCookie(context.getResponseControls());
				if (cookie != null) {
					// Follow-up pages are marked critical, so a server that cannot continue the
					// paging fails the search instead of ignoring the control.
					context.setRequestControls(new Control[] { new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL) });
				}
			} while (cookie != null);
		} catch (NamingException | IOException e) {
			// Results collected from earlier pages are discarded.
			logger.error("directory query on realm {} failed", getRealm().getName(), e);
			throw new ConnectorException(e);
		} finally {
			try {
				context.close();
			} catch (NamingException e) {
				logger.debug("could not close directory connection", e);
			}
		}
		// All pages are held in memory before returning.
		return results;
	}

	// Returns null when the server has no further page.
	private static byte[] getPagingCookie(Control[] responseControls) {
		if (responseControls == null) {
			return null;
		}
		for (Control control : responseControls) {
			if (control instanceof PagedResultsResponseControl) {
				final byte[] cookie = ((PagedResultsResponseControl) control).getCookie();
				// An empty cookie marks the last page, the same as no cookie.
				return cookie == null || cookie.length == 0 ? null : cookie;
			}
		}
		return null;
	}

	/**
	 * Binds with the system account if configured, else with the current user. A user whose
	 * password is not in the session, or is rejected, must log in again.
	 */
	private LdapContext connect() throws ConnectorException {
		final String principal;
		final String password;
		// A configured system user name takes precedence. userCredentials records whether a
		// failure concerns the current user.
		final boolean userCredentials = config.getSystemUsername() == null;
		if (!userCredentials) {
			principal = config.getSystemUsername();
			password = config.getSystemPassword();
		} else {
			final Subject subject = Subjects.getSubject();
			if (subject == null || !subject.isAuthenticated() || subject.getPrincipal() == null) {
				throw new ConnectorException(new IllegalStateException("no authenticated user to query the directory"), true);
			}
			final String login = subject.getPrincipal().toString();
			final UserSummary summary = new UserSummary(login);
			// With a suffix, the bind name is the name within the realm plus the suffix; without
			// one, it is the login as stored in the principal.
			principal = config.getPrincipalSuffix() != null ? summary.getUserNameInRealm() + config.getPrincipalSuffix() : login;
			password = Subjects.getPass(login);
		}
		// An empty password would make an anonymous bind that the directory accepts.
		if (password == null || password.isEmpty()) {
			throw new ConnectorException(
					new IllegalStateException(String.format("no password to query the directory as %s", principal)),
					userCredentials);
		}

		final Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, config.getURL());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, principal);
		env.put(Context.SECURITY_CREDENTIALS, password);
		// Referrals are ignored here; query then handles the PartialResultException that follows.
		env.put(Context.REFERRAL, "ignore");
		env.put("com.sun.jndi.ldap.connect.timeout", TIMEOUT_MS);
		env.put("com.sun.jndi.ldap.read.timeout", TIMEOUT_MS);
		try {
			return new InitialLdapContext(env, null);
		} catch (AuthenticationException e) {
			logger.warn("directory of realm {} rejected {}", getRealm().getName(), principal);
			// The flag is only true for the current user's own login, so a rejected system account
			// does not ask the user to log in again.
			throw new ConnectorException(e, userCredentials);
		} catch (NamingException e) {
			logger.error("could not connect to directory {} of realm {}", config.getURL(), getRealm().getName(), e);
			throw new ConnectorException(e);
		}
	}
}
