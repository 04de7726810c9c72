package de.selsavel.server.data.mass.jpa.entities;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.shiro.crypto.SecureRandomNumberGenerator;
import org.apache.shiro.crypto.hash.Sha256Hash;

/**
 * A user account: a login, optionally a local password, the roles that grant its permissions, the
 * default customer manager (its home realm) and its settings. Tools log in as users as well.
 * <p>
 * A local password is stored as a salted SHA-256 hash with {@value #HASH_ITERATIONS} iterations
 * in Base64, the salt as plain text (Base64 of random bytes). This is what the realms hand to
 * Shiro as {@code SimpleAccount(login, password, ByteSource.Util.bytes(salt), ...)} and what the
 * configured {@code Sha256CredentialsMatcher} (1024 iterations, Base64) checks. Users without a
 * local password (null) authenticate against an external realm.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "login"))
@NamedQuery(name = "userByLogin", query = "SELECT u FROM SelsavelUser u WHERE u.login=:login")
public class SelsavelUser extends AbstractEntity {

	/**
	 * Must match the hash iterations of the credentials matcher of the realms.
	 */
	public static final int HASH_ITERATIONS = 1024;

	/**
	 * Unique through the table constraint, which the userByLogin query relies on to find at most
	 * one user.
	 */
	private String login;

	/**
	 * Base64 of the salted hash; null for users without a local password.
	 */
	private String password;

	private String salt;

	private String screenName;

	@ManyToOne
	private CustomerManager defaultCustomerManager;

	/**
	 * Owning side of the user-role link. The roles are fetched eagerly, and their permissions are
	 * fetched eagerly as well, so both are loaded with the user.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	private Set<SelsavelRole> roles = new HashSet<>();

	/**
	 * Saved and removed with the user.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private UserSettings userSettings;

	/**
	 * For JPA only.
	 */
	public SelsavelUser() {
		super();
	}

	/**
	 * @param defaultCustomerManager the home realm; may be null (system users, guests)
	 * @param login                  the unique login, e.g. "anna" or "anna@realm"
	 * @param plainPassword          the password to hash; null for a user without local password
	 */
	public SelsavelUser(CustomerManager defaultCustomerManager, String login, String plainPassword) {
		super();
		// The login is required, and the screen name starts out equal to it.
		Objects.requireNonNull(login);
		this.defaultCustomerManager = defaultCustomerManager;
		this.login = login;
		this.screenName = login;
		// Without a password, both the password and the salt stay null, which marks a user with no
		// local password.
		if (plainPassword != null) {
			updatePassword(plainPassword);
		}
	}

	/**
	 * Sets a new local password: a fresh random salt and the salted hash of the plain password.
	 */
	public void updatePassword(String plainPassword) {
		Objects.requireNonNull(plainPassword);
		// A new salt is made on every change, so the same password gives a different hash. The
		// salt and the hash are always replaced together.
		this.salt = new SecureRandomNumberGenerator().nextBytes().toBase64();
		// The Base64 salt text itself is used as the salt, not its decoded bytes, matching how the
		// realms pass the salt to Shiro.
		this.password = new Sha256Hash(plainPassword, salt, HASH_ITERATIONS).toBase64();
	}

	public String getLogin() {
		return login;
	}

	/**
	 * @return the Base64 encoded password hash, or null without local password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the plain text salt of the password hash, or null without local password
	 */
	public String getSalt() {
		return salt;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public CustomerManager getDefaultCustomerManager() {
		return defaultCustomerManager;
	}

	public void setDefaultCustomerManager(CustomerManager defaultCustomerManager) {
		this.defaultCustomerManager = defaultCustomerManager;
	}

	/**
	 * The realm the user selected in the settings, else the default customer manager.
	 */
	@SuppressWarnings("deprecation")
	public CustomerManager getCurrentRealm() {
		// Users without settings, or without a selected realm, fall back to the default customer
		// manager.
		if (userSettings != null) {
			CustomerManager current = userSettings.getCurrentCustomerManager();
			if (current != null) {
				return current;
			}
		}
		return defaultCustomerManager;
	}

	/**
	 * The live role set (the owning side of the user-role link); changes are written with the
	 * user.
	 */
	public Set<SelsavelRole> getRoles() {
		return roles;
	}

	public void addRole(SelsavelRole role) {
		Objects.requireNonNull(role);
		// The set ignores a role that is already present. The role's users set is not updated
		// here.
		roles.add(role);
	}

	public void removeRole(SelsavelRole role) {
		// Matched by id as well, so a detached copy of an assigned role is removed too.
		roles.removeIf(r -> r.equals(role) || r.equalsIgnoreState(role));
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public void setUserSettings(UserSettings userSettings) {
		this.userSettings = userSettings;
	}

}
