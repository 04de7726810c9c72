package security;

import java.util.Collections;
import java.util.Map;

/**
 * Connection settings of an Active Directory, read with Gson from {@code ADConfig.json} or from the
 * JSON configuration of an AD realm, e.g.
 *
 * <pre>
 * {
 *   "url": "ldap://ad.example.com:389",
 *   "searchBase": "DC=example,DC=com",
 *   "groupRolesMap": { "CN=Selsavel Users,OU=Groups,DC=example,DC=com": "user,viewer" },
 *   "principalSuffix": "@example.com",
 *   "systemUsername": "svc-selsavel@example.com",
 *   "systemPassword": "..."
 * }
 * </pre>
 *
 * The group map takes a group's distinguished name to a comma separated list of role names, as
 * Shiro's ActiveDirectoryRealm expects. The system account is optional; without it a connector binds
 * with the credentials of the current user.
 */
public class ADConfig {

	/**
	 * Gson leaves a field null when its key is absent from the JSON.
	 */
	private String url;
	private String searchBase;
	/**
	 * Null when the JSON has no groupRolesMap; read it through getGroupRolesMap, which substitutes
	 * an empty map.
	 */
	private Map<String, String> groupRolesMap;
	private String principalSuffix;
	private String systemUsername;
	private String systemPassword;

	/**
	 * @return the LDAP URL of the directory, e.g. {@code ldap://ad.example.com:389}
	 */
	public String getURL() {
		return url;
	}

	/**
	 * @return the distinguished name below which users and groups are searched
	 */
	public String getSearchBase() {
		return searchBase;
	}

	/**
	 * @return group DN to comma separated role names; never null
	 */
	public Map<String, String> getGroupRolesMap() {
		return groupRolesMap == null ? Collections.emptyMap() : groupRolesMap;
	}

	/**
	 * @return the suffix appended to user names to form the user principal name, or null
	 */
	public String getPrincipalSuffix() {
		return principalSuffix;
	}

	/**
	 * @return the principal of the account used for directory queries, or null to use the current
	 *         user
	 */
	public String getSystemUsername() {
		return systemUsername;
	}

	/**
	 * Read together with getSystemUsername; both are null when no system account is configured.
	 */
	public String getSystemPassword() {
		return systemPassword;
	}
}
