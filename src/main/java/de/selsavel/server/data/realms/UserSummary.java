package de.selsavel.server.data.realms;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user (or tool) as known to an identity realm. The login joins the user's name in the realm and
 * the realm's name as {@code user@realm}; a login without "@" has no realm. Two summaries are equal
 * when their logins are equal.
 */
public class UserSummary implements Serializable {

	private static final long serialVersionUID = 1571432520183016203L;

	private static final String REALM_SEPARATOR = "@";

	private final String login;
	private final String userNameInRealm;
	private final String realmName;

	/**
	 * Splits the login at its last "@", e.g. "alice@corp.example" gives user "alice" in realm
	 * "corp.example".
	 */
	public UserSummary(String login) {
		this.login = Objects.requireNonNull(login);
		// Splitting at the last "@" lets the user name itself contain "@": "a@b@c" gives user
		// "a@b" in realm "c". A trailing "@" gives an empty realm name, not null.
		final int separator = login.lastIndexOf(REALM_SEPARATOR);
		if (separator < 0) {
			this.userNameInRealm = login;
			this.realmName = null;
		} else {
			this.userNameInRealm = login.substring(0, separator);
			this.realmName = login.substring(separator + 1);
		}
	}

	/**
	 * Builds the login {@code username@realm} from a user name in the given realm.
	 */
	public UserSummary(String username, String realm) {
		this.userNameInRealm = Objects.requireNonNull(username);
		this.realmName = Objects.requireNonNull(realm);
		// A login built here and parsed again by the one-argument constructor gives the same
		// parts, as long as the realm contains no "@".
		this.login = username + REALM_SEPARATOR + realm;
	}

	/**
	 * @return the full login, {@code user@realm}
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * @return the realm part of the login, or null if the login names no realm
	 */
	public String getRealmName() {
		return realmName;
	}

	/**
	 * @return the user name without the realm
	 */
	public String getUserNameInRealm() {
		return userNameInRealm;
	}

	/**
	 * @return the name to show for the user: the user name in the realm
	 */
	public String getPreferredScreenname() {
		return userNameInRealm;
	}

	@Override
	public int hashCode() {
		// Only the login is hashed, which matches equals.
		return login.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserSummary)) {
			return false;
		}
		return login.equals(((UserSummary) obj).login);
	}
}
