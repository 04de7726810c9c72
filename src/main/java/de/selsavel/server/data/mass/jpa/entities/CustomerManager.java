package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.security.Permittable;
import de.selsavel.server.security.types.PermittablePrefix;

import java.util.Objects;

import javax.persistence.Entity;

/**
 * A customer manager is the realm that owns projects, assets, users and their data. Permissions
 * on it use the prefix {@code customermanager}, e.g. {@code customermanager:7:write}. Its name is
 * also the name of the {@link RealmEntity} that configures how its users log in.
 */
@Entity
public class CustomerManager extends AbstractEntity implements Permittable {

	/**
	 * There is no setter, so the name is fixed after construction; RealmEntity.getName returns it.
	 */
	private String name;

	/**
	 * Name of the project shown when a user of this realm has no project selected; may be null.
	 */
	private String defaultProject;

	/**
	 * For JPA only.
	 */
	public CustomerManager() {
		super();
	}

	public CustomerManager(String name) {
		super();
		Objects.requireNonNull(name);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDefaultProject() {
		return defaultProject;
	}

	/**
	 * Null means no default project.
	 */
	public void setDefaultProject(String defaultProject) {
		this.defaultProject = defaultProject;
	}

	@Override
	public PermittablePrefix getPrefix() {
		return PermittablePrefix.customermanager;
	}

}
