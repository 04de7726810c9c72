package security;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A directory user as principal: the user principal name together with the role names derived from
 * the user's groups.
 */
public class UserPrincipal implements Serializable {

	private static final long serialVersionUID = -2017651622340880172L;

	private String principalName;
	private Set<String> roleNames = new LinkedHashSet<>();

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public void setRoleNames(Set<String> roleNames) {
		// A copy is stored, so later changes to the caller's set do not reach this principal; null
		// becomes an empty set.
		this.roleNames = roleNames == null ? new LinkedHashSet<>() : new LinkedHashSet<>(roleNames);
	}

	/**
	 * Equality and hash use only the principal name, so two instances with different role names
	 * still count as the same user.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(principalName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserPrincipal)) {
			return false;
		}
		return Objects.equals(principalName, ((UserPrincipal) obj).principalName);
	}

	// Shiro and the realms use the principal's string form as the login.
	@Override
	public String toString() {
		return principalName;
	}
}
