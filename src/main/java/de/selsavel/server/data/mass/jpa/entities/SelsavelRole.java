package de.selsavel.server.data.mass.jpa.entities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A named role holding a set of {@link SelsavelPermission}s; users get their Shiro roles and
 * permissions from it. Counterpart of {@link ProjectRoleTemplateEntity}: project roles are named
 * {@code project:<realmId>:<projectId>:<templateName>} and refer to the template they were made
 * from.
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = "roleName"))
public class SelsavelRole extends AbstractEntity {

	/**
	 * Unique across all roles through the table constraint, so saving a second role with the same
	 * name fails.
	 */
	private String roleName;

	/**
	 * The template a project role was created from; null for other roles.
	 */
	@ManyToOne
	private ProjectRoleTemplateEntity template;

	/**
	 * The associated permissions of this role
	 */
	@OneToMany(mappedBy = "role", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private final Set<SelsavelPermission> permissions = new HashSet<>();

	/**
	 * The users holding this role; the link is owned by {@link SelsavelUser#getRoles()}.
	 */
	@ManyToMany(mappedBy = "roles")
	private final Set<SelsavelUser> users = new HashSet<>();

	public SelsavelRole() {}

	public SelsavelRole(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Only roles built with this constructor carry a template; the other constructors leave it
	 * null.
	 */
	public SelsavelRole(String roleName, ProjectRoleTemplateEntity template) {
		this(roleName);
		this.template = template;
	}

	public String getRoleName() {
		return roleName;
	}

	public ProjectRoleTemplateEntity getTemplate() {
		return template;
	}

	/**
	 * Returns a immutable view of the associated selsavel permissions.
	 *
	 * @return Permission set
	 */
	public Set<SelsavelPermission> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}

	/**
	 * The inverse side of the user-role link; callers add the user here after
	 * {@link SelsavelUser#addRole(SelsavelRole)} to keep both sides in step.
	 */
	public Set<SelsavelUser> getUsers() {
		// This is the live set, not a view. Because it is the inverse side, changes here are not
		// written on their own.
		return users;
	}

	/**
	 * Duplicates are detected by permission text, so equal text is added only once.
	 */
	public void addPermission(String permission) {
		// The scan over all permissions compares only the text, so one role never holds two
		// permissions with the same text.
		Objects.requireNonNull(permission);
		// only add new permission if not already present
		if (permissions.stream().noneMatch(testPermission -> permission.equals(testPermission.getPerm()))) {
			// The back reference is set here, because the mapping is owned by the role side of the
			// permission.
			permissions.add(new SelsavelPermission(this, permission));
		}
	}

}
