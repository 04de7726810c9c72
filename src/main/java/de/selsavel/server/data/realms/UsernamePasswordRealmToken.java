/*
 * Shiro username/password token that also carries a realm name, which is "master" when none is
 * given.
 */
package de.selsavel.server.data.realms;

import org.apache.shiro.authc.UsernamePasswordToken;

public class UsernamePasswordRealmToken extends UsernamePasswordToken{

	private static final long serialVersionUID = -5644086205375227420L;
	private final String realm;

	public UsernamePasswordRealmToken(String username, String password, String realm) {
		super(username, password);
		this.realm = realm;
	}

	public UsernamePasswordRealmToken(String username, String password) {
		this(username, password, "master");
	}

	public String getRealm() {
		return realm;
	}

	@Override
	public String getUsername() {
		// Qualifies the name with the realm, e.g. admin with realm master gives admin@master.
		return String.format("%s@%s", super.getUsername(), realm);
	}

}
