package de.selsavel.server.data.mass.jpa.entities;

import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.joda.time.DateTime;

/**
 * A versioned set of configuration items (asset relations, parameters, attributes) of a project
 * and its realm, identified by a key and a version, e.g. key "demo.asset.config" version "1.0".
 * The UTC date orders sets of the same key, newest first.
 */
@Entity
public class ConfigurationSet extends AbstractEntity {

	@ManyToOne
	private CustomerManager realm;

	@ManyToOne
	private CustomerProject project;

	private String key;

	private String version;

	/**
	 * Creation date of the set (UTC), stored like the recording dates.
	 */
	private Timestamp utcDate;

	/**
	 * For JPA only.
	 */
	public ConfigurationSet() {
		super();
	}

	/**
	 * A set of the project and its realm, dated now.
	 */
	public ConfigurationSet(CustomerProject project, String key, String version) {
		this(project, DateTime.now(), key, version);
	}

	/**
	 * A set of the project and its realm with the given date.
	 */
	public ConfigurationSet(CustomerProject project, DateTime date, String key, String version) {
		super();
		Objects.requireNonNull(date);
		Objects.requireNonNull(key);
		// Also copies the project's realm, so realm and project match when set this way.
		setProject(project);
		// Only the instant is kept and the zone is dropped; 12:00+02:00 is stored as the same
		// instant as 10:00 UTC.
		this.utcDate = new Timestamp(date.getMillis());
		this.key = key;
		// The version is not checked and may be null.
		this.version = version;
	}

	public CustomerProject getProject() {
		return project;
	}

	/**
	 * Moves the set to the project and to the project's realm.
	 */
	public void setProject(CustomerProject project) {
		Objects.requireNonNull(project);
		this.project = project;
		// The realm is copied, not followed; if the project later changes realm, call setProject
		// again to update it.
		this.realm = project.getRealm();
	}

	public String getKey() {
		return key;
	}

	public String getVersion() {
		return version;
	}

}
